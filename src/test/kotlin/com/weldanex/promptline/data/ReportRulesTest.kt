package com.weldanex.promptline.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The step-0 pass rules and the screen-off clock, on their edges. */
class ReportRulesTest {
    private val sent = RunRecord("a", "chatgpt", "p", inputImages = 1, chooserDelivered = true, sendConfirmed = true)
    private val imaged = sent.copy(status = "Completed", images = listOf("x.png"))

    @Test
    fun runRecordPassRules() {
        assertTrue(sent.sendPassed)
        assertFalse(sent.copy(inputImages = 0).sendPassed)
        assertFalse(sent.copy(chooserDelivered = false).sendPassed)
        assertFalse(sent.copy(sendConfirmed = false).sendPassed)

        assertTrue(imaged.imagePassed)
        assertFalse(imaged.copy(status = "Interrupted").imagePassed)
        assertFalse(imaged.copy(images = emptyList()).imagePassed)
        assertFalse(imaged.copy(inputImages = 0).imagePassed)

        assertFalse(imaged.copy(longestScreenOffMs = 299_999).backgroundPassed)
        assertTrue(imaged.copy(longestScreenOffMs = 300_000).backgroundPassed)
        assertFalse(imaged.copy(longestScreenOffMs = 300_000, images = emptyList()).backgroundPassed)
    }

    @Test
    fun reportPassesOnThreeLoginsAndChatGptRuns() {
        val login = LoginCheck(true, "ok", 0)
        val logins = mapOf("chatgpt" to login, "gemini:0" to login, "gemini:1" to login)
        // Each check may pass in a different ChatGPT run.
        val runs = listOf(sent, imaged.copy(id = "b"), imaged.copy(id = "c", longestScreenOffMs = 300_000))
        assertTrue(SpikeReport(logins = logins, runs = runs).passed)
        assertFalse(SpikeReport(logins = logins + ("gemini:1" to login.copy(verified = false)), runs = runs).loginPassed)
        assertFalse(SpikeReport(logins = logins - "gemini:1", runs = runs).passed)
        val gemini = SpikeReport(logins = logins, runs = runs.map { it.copy(provider = "gemini") })
        assertFalse(gemini.sendPassed || gemini.imagePassed || gemini.backgroundPassed || gemini.passed)
        assertFalse(SpikeReport().passed)
    }

    @Test
    fun screenOffTrackerKeepsTheLongestStretch() {
        val screen = ScreenOffTracker()
        screen.begin(0, screenOff = false)
        screen.screenOff(1_000)
        screen.screenOff(2_000) // a repeated off event keeps the earlier start
        assertEquals(3_000, screen.tick(4_000))
        screen.screenOn(5_000)
        assertEquals(4_000, screen.tick(60_000)) // the screen is on: nothing grows
        screen.screenOff(70_000)
        assertEquals(4_000, screen.tick(71_000)) // a shorter stretch keeps the longest
        assertEquals(4_000, screen.tick(69_000)) // a clock going backwards counts as 0
        // A new run starts from zero, timing at once when the screen is already off.
        screen.begin(100_000, screenOff = true)
        assertEquals(500, screen.tick(100_500))
        screen.begin(200_000, screenOff = false)
        assertEquals(0, screen.tick(900_000))
    }
}
