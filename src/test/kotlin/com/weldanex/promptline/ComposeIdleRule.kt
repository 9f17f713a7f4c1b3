package com.weldanex.promptline

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import kotlin.coroutines.ContinuationInterceptor

/**
 * Lets several Compose tests run in one JVM under Robolectric. The static AndroidUiDispatcher.Main keeps the
 * Choreographer and the "frame scheduled" flags of the test that first used it, so a later test waits for a
 * frame that never comes ("Compose did not get idle", robolectric issues 9043 and 7055). Before each test
 * this rule points the dispatcher at the current Choreographer and clears its pending work.
 *
 * Put it before the Compose rule:
 *   @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeIdleRule()).around(composeRule)
 * or @get:Rule(order = 0) val idle = ComposeIdleRule() with the Compose rule at order 1.
 */
class ComposeIdleRule : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            reset()
            base.evaluate()
        }
    }

    private fun reset() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] ?: return
        fun field(name: String) = dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(dispatcher)) {
            field("choreographer").set(dispatcher, Choreographer.getInstance())
            field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field("scheduledFrameDispatch").setBoolean(dispatcher, false)
            (field("toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
            (field("toRunTrampolined").get(dispatcher) as MutableCollection<*>).clear()
        }
    }
}
