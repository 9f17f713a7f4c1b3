package com.weldanex.promptline

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.weldanex.promptline.service.PromptlineService
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Test support: the real service as MainActivity binds it, and calls to its local API. */
object TestApp {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val pool = Executors.newCachedThreadPool()

    fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Writes the shipped settings with [edit] applied and the API on a free port, creates the
     * service and registers its binder, so bindService hands it to the activity.
     */
    fun startService(edit: (JsonObject) -> JsonObject = { it }): ServiceController<PromptlineService> {
        val shipped = Json.parseToJsonElement(app.assets.open("settings.json").bufferedReader().readText()).jsonObject
        val settings = edit(JsonObject(shipped + ("server" to JsonObject(mapOf("host" to JsonPrimitive("127.0.0.1"), "port" to JsonPrimitive(freePort()))))))
        File(app.filesDir, "settings.json").writeText(settings.toString())
        val controller = Robolectric.buildService(PromptlineService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PromptlineService::class.java), controller.get().onBind(Intent()),
        )
        idleUntil { controller.get().queue.ready.value }
        return controller
    }

    /** Runs the main looper in short slices until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** One HTTP call from another thread while the main looper runs; returns status and JSON. */
    fun call(service: PromptlineService, method: String, path: String, body: String? = null): Pair<Int, JsonElement> {
        val url = service.apiStatus.value + path
        val reply = pool.submit<Pair<Int, String>> {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.readTimeout = 20_000
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            status to ((if (status < 400) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() })
        }
        idleUntil(30_000) { reply.isDone }
        return reply.get().let { it.first to Json.parseToJsonElement(it.second) }
    }
}
