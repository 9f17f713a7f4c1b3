/*
 * Launches MainActivity under Robolectric in two cases: with the real service registered for
 * binding, and with binding to it made impossible. ComposeIdleRule resets the shared UI dispatcher
 * before the empty Compose rule attaches to the launched activity. The first test checks the queue
 * header, the zero counters and the notification permission request, and the second checks that
 * the connecting message survives a Reconnect.
 */
package com.weldanex.promptline

import android.Manifest
import android.content.ComponentName
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.weldanex.promptline.service.PromptlineService
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeIdleRule()).around(compose)

    @Test
    fun mainActivityBindsTheServiceAndShowsTheQueue() {
        val service = TestApp.startService()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Your queue").assertExists()
            compose.onNodeWithText("0 running · 0 queued").assertExists()
            // The permission request recorded last by the activity's shadow must be exactly
            // POST_NOTIFICATIONS, with no other permission beside it.
            it.onActivity { activity -> assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions) }
        }
        // Destroyed only after the scenario has closed the activity that was bound to it.
        service.destroy()
    }

    @Test
    fun withoutTheServiceItOffersReconnect() {
        // With the component unbindable, bindService fails, so the activity never receives the
        // service.
        shadowOf(TestApp.app).declareComponentUnbindable(ComponentName(TestApp.app, PromptlineService::class.java))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Connecting to browser service…").assertExists()
            // Reconnect tries to bind again, fails the same way, and leaves the connecting message
            // in place.
            compose.onNodeWithText("Reconnect").performClick()
            compose.onNodeWithText("Connecting to browser service…").assertExists()
        }
    }
}
