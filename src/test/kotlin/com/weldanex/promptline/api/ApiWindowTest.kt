/*
 * Drives the service's HTTP routes through TestApp.call against a real MainActivity under
 * Robolectric, then checks what the window shows or does. Each test starts the service in start
 * and calls open when it needs a window. stop destroys the service controller afterwards. The
 * compose rule is empty, so it attaches to whatever activity ActivityScenario launches instead of
 * creating one.
 */
package com.weldanex.promptline.api

import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.weldanex.promptline.ComposeIdleRule
import com.weldanex.promptline.MainActivity
import com.weldanex.promptline.TestApp
import com.weldanex.promptline.service.PromptlineService
import java.io.File
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/** The routes that act on the app's window, with MainActivity open and bound to the service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApiWindowTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeIdleRule()).around(compose)

    private lateinit var controller: ServiceController<PromptlineService>
    /**
     * This reads through the controller on each access, so it is only valid after start has run.
     */
    private val service get() = controller.get()
    /**
     * The tests read the first element of the result as the HTTP status and the second as the JSON
     * reply.
     */
    private fun call(method: String, path: String, body: String? = null) = TestApp.call(service, method, path, body)

    /** Opens the window and returns its activity once it has bound the service. */
    private fun open(): MainActivity {
        lateinit var activity: MainActivity
        // onActivity runs its block before returning, so activity is set by the next line.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Routes that need the window are only called after this wait for captureWindow to be set.
        TestApp.idleUntil { service.captureWindow != null }
        return activity
    }

    @Before fun start() { controller = TestApp.startService() }

    @After fun stop() { controller.destroy() }

    @Test
    fun uiRequestsChangeThePageShown() {
        open()
        compose.onNodeWithText("Your queue").assertExists()
        // Switching the pane to browser replaces the queue page, as the two text checks that
        // follow show.
        assertEquals(200, call("POST", "/api/ui", """{"pane":"browser"}""").first)
        compose.onNodeWithText("Your tabs").assertExists()
        compose.onNodeWithText("Your queue").assertDoesNotExist()
        // An unknown job id answers 404, while an unknown tab id and an eval request both answer
        // 400.
        assertEquals(404, call("POST", "/api/ui", """{"openJob":"missing"}""").first)
        assertEquals(400, call("POST", "/api/ui", """{"focusTab":"missing"}""").first)
        assertEquals(400, call("POST", "/api/ui/eval", """{"code":"1"}""").first)
    }

    @Test
    fun screenshotCapturesTheOpenWindowOnly() {
        // Before open there is no window to capture, so the route answers 400.
        assertEquals(400, call("POST", "/api/screenshot").first)
        val activity = open()
        val (status, reply) = call("POST", "/api/screenshot")
        // The reply is the assertion message, so a failing status shows the error body.
        assertEquals(reply.toString(), 200, status)
        val shot = reply.jsonObject
        // The saved file is decoded so the reported size is checked against the real image, not
        // only against the JSON.
        val bitmap = File(shot.getValue("path").jsonPrimitive.content).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // A width equal to the decor view's width shows that the capture covers the whole window.
        assertEquals(activity.window.decorView.width, shot.getValue("width").jsonPrimitive.int)
        assertEquals(listOf(bitmap.width, bitmap.height), listOf("width", "height").map { shot.getValue(it).jsonPrimitive.int })
    }

    @Test
    fun windowCloseFinishesTheWindowAndKeepsTheService() {
        val activity = open()
        assertEquals(200, call("POST", "/api/window/close").first)
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
        // Closing the window must not stop the service, and health still answers 200 afterwards.
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals(200, call("GET", "/api/health").first)
    }

    @Test
    fun quitAnswersThenStopsTheServiceAndClosesTheWindow() {
        val activity = open()
        assertEquals(200, call("POST", "/api/quit").first)
        // The route replies first and the stop follows, so the test waits for stopSelf before it
        // checks the activity.
        TestApp.idleUntil { shadowOf(service).isStoppedBySelf }
        compose.waitForIdle()
        assertTrue(activity.isFinishing)
    }
}
