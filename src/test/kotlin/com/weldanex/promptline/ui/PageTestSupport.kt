package com.weldanex.promptline.ui

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.weldanex.promptline.MainActivity
import com.weldanex.promptline.TestApp
import com.weldanex.promptline.data.JobInput
import com.weldanex.promptline.data.JobRecord
import com.weldanex.promptline.service.PromptlineService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared steps of the page tests: MainActivity over the real service, driven like a user drives it. */
internal class Pages(val compose: ComposeTestRule, val service: PromptlineService, intent: Intent? = null) : AutoCloseable {
    val scenario: ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)

    init {
        waitFor("Your queue", "Shared draft")
    }

    /** Waits (the service works on other threads) until one of [texts] is shown. */
    fun waitFor(vararg texts: String) = try {
        compose.waitUntil(10_000) { texts.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("None of ${texts.toList()} shown in:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    /** Clicks a text where it is drawn, as a finger would (a card's click lands on its title, not its centre). */
    fun click(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

    /** A text field by its label. */
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** A filter chip (the navigation and status chips are selectable, cards are not). */
    fun chip(label: String) = compose.onNode(isSelectable() and hasText(label))

    /** Scrolls a chip row to the chip and taps it. */
    fun pick(label: String) = chip(label).performScrollTo().performClick()

    /** Scrolls the page's list to the node, which may not be composed yet. */
    fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return compose.onNode(matcher)
    }

    fun scrollTo(text: String) = scrollTo(hasText(text))

    /** Writes the window as drawn to target/page-[name].png (needs GraphicsMode NATIVE). */
    fun shot(name: String) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/page-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Adds a job through the queue and gives it [change], as a finished run would. */
    fun job(title: String, change: (JobRecord) -> JobRecord = { it }): JobRecord {
        val id = runBlocking { service.queue.add(JobInput(provider = "chatgpt", prompt = "Prompt of $title", title = title)) }.id
        service.queue.update(id, change)
        return service.queue.get(id)!!
    }

    override fun close() = scenario.close()
}

/** Runs [block] on MainActivity bound to a fresh service; the queue is paused so no job takes a tab. */
internal fun ComposeTestRule.pages(intent: Intent? = null, block: Pages.() -> Unit) {
    // FileProvider caches its roots statically; Robolectric keeps statics across tests but gives each a new files dir.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    // Granted before, so MainActivity asks for no notification permission.
    shadowOf(TestApp.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val controller = TestApp.startService()
    controller.get().queue.pause(true)
    try {
        Pages(this, controller.get(), intent).use(block)
    } finally {
        controller.destroy()
    }
}
