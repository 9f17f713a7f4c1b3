/*
 * Drives MainActivity on a fixed 411 by 891 dp screen through the pages helper, whose block
 * reaches the running service, and checks three flows: opening and closing provider tabs on the
 * Browser page, editing settings through the form and the JSON draft, and switching the interface
 * language to Arabic. Each step checks both what the screen shows and what the service holds, such
 * as the tab list, the URL each WebView last loaded and the saved settings file.
 */
package com.weldanex.promptline.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.weldanex.promptline.ComposeIdleRule
import com.weldanex.promptline.TestApp
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Browser and Settings pages, driven through MainActivity over the real service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class BrowserSettingsPagesTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeIdleRule()).around(compose)

    @Test
    fun aProviderTabOpensFullScreenAndClosesFromTheGridAndFromItsBar() = compose.pages {
        // The chip label carries the tab count, which reads 1 tabs once a tab is open.
        chip("Browser · 0 tabs").performClick()
        compose.onNodeWithText("Open ChatGPT or Gemini to start a tab.").assertExists()
        click("Open ChatGPT")
        compose.onNodeWithText("‹ Tabs").assertExists()
        val tab = service.browser.tabs.value.single()
        assertEquals("https://chatgpt.com/", shadowOf(tab.view).lastLoadedUrl)
        // isAttachedToWindow shows the WebView itself is in the layout, not only the bar above it.
        assertTrue("the tab's WebView is shown", tab.view.isAttachedToWindow)
        shot("browser-tab")

        click("‹ Tabs")
        compose.onNodeWithText("Your tabs").assertExists()
        chip("Browser · 1 tabs").assertExists()
        compose.onNodeWithText("Manual ↗").assertExists()
        shot("browser")
        // A queued job asking for this tab's input brings the tab itself into view, not just the grid.
        service.queue.requestInput(tab.id)
        waitFor("‹ Tabs")
        service.queue.requestInput(null)
        click("‹ Tabs")
        // Closed from the grid, the page falls back to the empty-state text.
        compose.onNodeWithContentDescription("Close tab").performClick()
        compose.onNodeWithText("Open ChatGPT or Gemini to start a tab.").assertExists()
        assertTrue(service.browser.tabs.value.isEmpty())

        click("Open Gemini /1")
        // The /1 in the button label matches the u/1 segment of the loaded URL.
        assertEquals("https://gemini.google.com/u/1/app", shadowOf(service.browser.tabs.value.single().view).lastLoadedUrl)
        compose.onNodeWithText("Gemini /1").assertExists()
        compose.onNodeWithContentDescription("Close tab").performClick()
        // Closed from the tab's own bar, the page lands on the grid heading rather than the
        // empty-state text.
        compose.onNodeWithText("Your tabs").assertExists()
        assertTrue(service.browser.tabs.value.isEmpty())
    }

    @Test
    fun aFormEditIsSavedAndABadJsonDraftIsRefused() = compose.pages {
        chip("Settings").performClick()
        // Editing a form field marks the draft unsaved; nothing is written until Apply and save.
        field("Minimum tab width").performTextReplacement("360")
        compose.onNodeWithText("Unsaved changes").assertExists()
        click("Apply and save")
        // The value reaches the service's settings under ui.tabMinWidth, and the file in filesDir
        // is then parsed to confirm it was saved.
        compose.waitUntil(10_000) { service.settings.value.raw["ui"]?.jsonObject?.get("tabMinWidth")?.jsonPrimitive?.content == "360" }
        val saved = Json.parseToJsonElement(File(TestApp.app.filesDir, "settings.json").readText()) as JsonObject
        assertEquals("360", saved["ui"]!!.jsonObject["tabMinWidth"]!!.jsonPrimitive.content)
        compose.onNodeWithText("Saved").assertExists()
        shot("settings")

        click("JSON")
        // The settings text before the bad draft, to prove that Reset leaves them unchanged.
        val before = service.settings.value.text()
        // An unclosed object: the draft cannot parse, so Apply and save is disabled while Reset
        // stays enabled.
        field("JSON").performTextReplacement("""{"providers": {}, "queue": """)
        compose.onNodeWithText("Check the settings before saving.").assertExists()
        compose.onNode(hasText("Apply and save")).assertIsNotEnabled()
        compose.onNode(hasText("Reset")).assertIsEnabled().performClick()
        compose.onNodeWithText("Check the settings before saving.").assertDoesNotExist()
        compose.onNodeWithText("Saved").assertExists()
        assertEquals(before, service.settings.value.text())
    }

    @Test
    fun switchingTheLanguageToArabicShowsArabicRightToLeft() = compose.pages {
        chip("Settings").performClick()
        click("Device language")
        // The language choice takes effect only on Apply and save, after which the Settings chip
        // shows the Arabic label waited for below.
        click("العربية")
        click("Apply and save")
        waitFor("الإعدادات")
        // The saved language code is ar.
        assertEquals("ar", service.settings.value.language())
        // Right to left: the first navigation chip (Queue) sits right of the last one (Settings).
        val queue = chip("قائمة الانتظار").getUnclippedBoundsInRoot()
        val settings = chip("الإعدادات").getUnclippedBoundsInRoot()
        assertTrue("$queue should be right of $settings", queue.left > settings.left)
        chip("قائمة الانتظار").performClick()
        compose.onNodeWithText("قائمة انتظارك").assertExists()
        compose.onNodeWithText("استئناف").assertExists()
        // The English heading is gone, so the Queue page text comes from the Arabic strings.
        compose.onNodeWithText("Your queue").assertDoesNotExist()
        shot("queue-ar")
    }
}
