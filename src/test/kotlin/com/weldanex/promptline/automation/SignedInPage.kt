/*
 * Answers the runner's page scripts under Robolectric. AnsweringWebView intercepts each
 * evaluateJavascript call, strips the wrapper and asks SignedInPage.current for a value, then
 * posts the JSON result to the callback on the main looper. SignedInPage keeps a little state,
 * namely whether the paste and the Send tap have happened and how many reply snapshots were taken,
 * and that state moves the reply from generating to finished. ImageServer serves a generated PNG
 * over local HTTPS and points HttpsURLConnection's default socket factory at a context built from
 * its own keystore until closed. CallbackServer queues each request to /done for the tests to
 * read.
 */
package com.weldanex.promptline.automation

import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * A signed-in ChatGPT composer as the Runner's scripts see it. Each script that EvalWithTimeout
 * wraps is recognised by what it asks and answered; anything else is recorded in [unknown] and
 * answered as a page error.
 */
class SignedInPage(
    private val reply: String,
    private val image: String,
    private val keepsDraft: Boolean = true,
    private val replyFails: Boolean = false,
    private val signedIn: Boolean = true,
    private var pageErrorOnce: Boolean = false,
) {
    /**
     * This holds the scripts that matched no branch, in arrival order, and the tests expect it to
     * stay empty.
     */
    val unknown = mutableListOf<String>()
    /**
     * typed turns true when the paste script runs and sent turns true when the Send tap runs;
     * neither is ever reset.
     */
    private var typed = false
    private var sent = false
    /**
     * This counts the reply snapshots after Send, so the first reports generating and later ones
     * report the full reply.
     */
    private var polls = 0

    /**
     * The branches are tried in order, so a body containing several of these substrings gets the
     * first match's answer. The error thrown by else becomes an error object in AnsweringWebView.
     */
    fun answer(body: String, view: ShadowWebView): JsonElement = when {
        "route:location.pathname" in body || "documentFocus:document.hasFocus()" in body -> JsonObject(emptyMap())
        "window.__promptlineTap;if(!state)" in body -> {
            // The trusted tap reached Send: the page posts the message and moves to its conversation.
            sent = true; view.pushEntryToHistory(CHAT); JsonPrimitive(true)
        }
        "k.mark(el); k.center(el)" in body -> JsonPrimitive(true)
        "document.querySelector('[data-kdp-target]')" in body -> buildJsonObject { put("x", 40); put("y", 20); put("hit", true) }
        "k.response(" in body -> snapshot()
        "pre button[aria-label=Code][aria-pressed=false]" in body -> JsonPrimitive(0)
        "pre[data-promptline-code-preview]" in body -> JsonPrimitive(true)
        "k.suppressKeyboard(" in body -> JsonPrimitive(true)
        "document.documentElement.lang" in body -> JsonPrimitive("en")
        // exists(): the composer is there when signed in, the login button when not.
        body.startsWith("return !!k.one(") -> JsonPrimitive(("ProseMirror" in body) == signedIn)
        "==='Work'" in body -> JsonPrimitive(false)
        listOf("Could not clear the composer", "Ambiguous editable composer", "Composer changed during focus").any { it in body } -> JsonPrimitive(true)
        "ClipboardEvent('paste'" in body -> { typed = true; JsonPrimitive(true) }
        // The double-quoted editor read returns typed, while the single-quoted read in the next
        // line also needs keepsDraft. With keepsDraft false only that second read fails, and
        // RunJobTest expects the prompt-changed error in that case.
        body.startsWith("return k.textOf(k.one(\"[data-promptline-editor]\"") -> JsonPrimitive(typed)
        body.startsWith("return k.textOf(k.one('[data-promptline-editor]'") -> JsonPrimitive(typed && keepsDraft)
        // This answers a count of 1 once sent and 0 before.
        body.startsWith("return k.all(") && body.endsWith(").length;") -> JsonPrimitive(if (sent) 1 else 0)
        "return !!b && !k.disabled(b)" in body -> JsonPrimitive(typed)
        "k.textOf(el).trim()===''" in body -> JsonPrimitive(sent)
        else -> { unknown += body; error("Unexpected script") }
    }

    // Before Send no reply; then, if asked, one page error; then one generating sample, then the finished reply with its image.
    private fun snapshot(): JsonObject {
        // Because of the short-circuit, the flag is only read and cleared once sent is true.
        // Snapshots before Send therefore leave it set, and the first one after Send reports the
        // error.
        val pageError = sent && pageErrorOnce.also { pageErrorOnce = false }
        val (count, text, generating) = when {
            pageError || !sent || replyFails -> Triple(0, "", false)
            // polls only counts snapshots that reach this branch. The first makes polls 1, which
            // is below 2, so it returns the first four characters with generating true; the second
            // makes it 2 and returns the full reply. A page-error snapshot does not count.
            ++polls < 2 -> Triple(1, reply.take(4), true)
            else -> Triple(1, reply, false)
        }
        return buildJsonObject {
            put("count", count); put("id", count); put("text", text); put("html", "<p>$text</p>"); put("content", text)
            // The fingerprint changes with count, text and generating, so the partial and finished
            // snapshots differ.
            put("fingerprint", "$count:$text:$generating")
            // The image URL appears only in the finished snapshot.
            putJsonArray("images") { if (count > 0 && !generating) add(JsonPrimitive(image)) }
            put("pendingImages", 0); put("generating", generating); put("done", !generating)
            // errors is 1 only after Send when replyFails is set.
            put("errors", if (sent && replyFails) 1 else 0); put("pageError", pageError)
        }
    }

    companion object {
        const val CHAT = "https://chatgpt.com/c/fake-conversation"
        /**
         * This is a companion field so the shadow can reach the page. RunJobTest.start sets it and
         * RunJobTest's close clears it.
         */
        var current: SignedInPage? = null
    }
}

/**
 * Answers evaluateJavascript as the page would, asynchronously on the main looper, in EvalWithTimeout's JSON form.
 * Like a real WebView's provider it keeps the view's frame (Robolectric's stand-in provider drops it, leaving the
 * view 0×0) and reports the page scale of an unzoomed page.
 */
@Implements(WebView::class)
class AnsweringWebView : ShadowWebView() {
    @ForType(View::class)
    interface ViewFrame { @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean }

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, realView).setFrame(left, top, right, bottom)

    @Implementation
    protected fun getScale(): Float = realView.resources.displayMetrics.density

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Calling super first keeps ShadowWebView's own handling of the script.
        super.evaluateJavascript(script, callback)
        // This cuts out the function body between the wrapper's prefix and its catch clause. A
        // script without that wrapper yields an empty body through the empty defaults, and answer
        // records it as unknown.
        val body = script.substringAfter("return {value: (() => {", "").substringBeforeLast("})()}; } catch(e)", "")
        val page = checkNotNull(SignedInPage.current)
        // A returned value becomes {"value": …} and a thrown error becomes {"error": message}.
        val outcome = runCatching { page.answer(body, this) }
            .fold({ buildJsonObject { put("value", it) } }, { buildJsonObject { put("error", it.message) } })
        // The JSON object is encoded again as a JSON string literal, the form a callback receives.
        // Posting it makes the answer arrive only when the main looper runs.
        Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(JsonPrimitive(outcome.toString()).toString()) }
    }
}

/** Serves one small PNG over HTTPS with a key made by keytool, trusted by HttpsURLConnection until closed. */
class ImageServer : Closeable {
    /**
     * This is a 240×240 black RGB image encoded as PNG once. It is both served and compared with
     * the file the job saves.
     */
    val png: ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * The default factory is kept so that close can restore it.
     */
    private val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val server: HttpsServer
    val url: String

    init {
        val store = File(Files.createTempDirectory("tls").toFile(), "local.p12")
        val password = "secret".toCharArray()
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "local", "-keyalg", "RSA",
            "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret", "-keypass", "secret",
        ).redirectErrorStream(true).start()
        // A non-zero exit fails with keytool's merged output as the message.
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        // serving gives the server its key. trusting builds client trust managers from the same
        // keystore, so the server's own certificate is accepted.
        val serving = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers, null, null)
        }
        val trusting = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(keys) }.trustManagers, null)
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serving)
            createContext("/reply.png") { exchange ->
                exchange.responseHeaders.add("Content-Type", "image/png")
                // The length is declared as the PNG size before the bytes are written.
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            start()
        }
        // This changes the default for every HttpsURLConnection in the JVM until close restores
        // it.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.socketFactory)
        url = "https://127.0.0.1:${server.address.port}/reply.png"
    }

    override fun close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        server.stop(0)
    }
}

/** Receives completion callbacks: method, content type and body of each request. */
class CallbackServer(status: Int) : Closeable {
    /**
     * Requests are queued in arrival order, and take blocks until one arrives.
     */
    val received = LinkedBlockingQueue<Triple<String, String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/done") { exchange ->
            received += Triple(exchange.requestMethod, exchange.requestHeaders.getFirst("Content-Type").orEmpty(), exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends no response body. The status is fixed at construction; for
            // example, 500 makes the job log a failed callback.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/done"

    override fun close() = server.stop(0)
}
