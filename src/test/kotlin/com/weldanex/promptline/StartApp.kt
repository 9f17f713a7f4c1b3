package com.weldanex.promptline

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.weldanex.promptline.service.PromptlineService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric and keeps it running; not a test (surefire's default includes skip it):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=60
 * The main looper is idled in short slices of wall time, so work posted to Dispatchers.Main runs and the
 * service's local HTTP server can be called with curl meanwhile. The window is written to
 * target/start-begin.png and target/start-end.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val idle = ComposeIdleRule()

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "60").toLong()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(PromptlineService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PromptlineService::class.java), service.get().onBind(Intent())
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        snapshot(activity.get(), "target/start-begin.png")
        println("StartApp: running for $seconds s")
        val end = System.nanoTime() + seconds * 1_000_000_000L
        var last = System.nanoTime()
        while (System.nanoTime() < end) {
            Thread.sleep(20)
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
        }
        snapshot(activity.get(), "target/start-end.png")
        activity.pause().stop().destroy()
        service.destroy()
        looper.idle()
    }

    private fun snapshot(activity: Activity, path: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp: wrote $path (${bitmap.width}x${bitmap.height})")
    }
}
