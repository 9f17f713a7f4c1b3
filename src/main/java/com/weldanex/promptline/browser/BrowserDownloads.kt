/*
 * Downloads a URL into a file under the given directory and returns that file. It tries a direct
 * HTTPS request first, sending the WebView's cookies and user agent and following redirects by
 * hand. If that request fails, or the URL is not HTTPS, it runs JavaScript in the tab to fetch the
 * data and reads the result back as a data URL. Both paths return bytes plus a content type. save
 * then picks an extension from that type, or from the decoded image header in image mode, and
 * writes the file.
 */
package com.weldanex.promptline.browser

import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BrowserDownloads(
    private val host: BrowserHost,
    private val tab: BrowserTab,
    private val directory: File,
) {
    suspend fun save(url: String, name: String, image: Boolean = false): File {
        // Non-HTTPS URLs such as data: or blob: go straight to the page path. Any failure of the
        // direct request other than cancellation is retried through the page.
        val payload = if (!url.startsWith("https://")) page(url) else try {
            native(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            page(url)
        }
        // Parameters are dropped, so "image/png; charset=x" becomes "image/png".
        val contentType = payload.second.substringBefore(';')
        // In image mode only the header is decoded to sniff the real format, and the server's
        // content type is ignored.
        val extension = if (image) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(payload.first, 0, payload.first.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Downloaded data is not an image" }
            when (bounds.outMimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                else -> error("Unsupported image format")
            }
        } else MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType) ?: "bin"
        // Path parts and unsafe characters are stripped, so "a/b\\c d.txt" becomes "c_d.txt". A
        // name that ends up blank becomes "download".
        val baseName = name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^A-Za-z0-9._-]"), "_").take(100).ifBlank { "download" }
        return withContext(Dispatchers.IO) {
            directory.mkdirs()
            // A non-image name that already has a dot keeps its own extension. Image names always
            // get the sniffed one, so "x.jpeg" becomes "x.jpeg.jpg". An existing file with the
            // same name is overwritten.
            File(directory, if (!image && baseName.contains('.')) baseName else "$baseName.$extension")
                .also { it.writeBytes(payload.first) }
        }
    }

    private suspend fun native(original: String): Pair<ByteArray, String> {
        var current = original
        // Allows at most five requests, so at most four redirects can be followed before the error
        // below.
        repeat(5) {
            // This is checked on every hop, so a redirect to plain HTTP stops the direct path and
            // save falls back to the page.
            require(URI(current).scheme == "https") { "Only HTTPS downloads are supported" }
            // Cookies and user agent are read on the main thread because WebView objects are
            // accessed there. Cookies are read again for each redirected URL.
            val cookies = withContext(Dispatchers.Main) { CookieManager.getInstance().getCookie(current) }
            val agent = withContext(Dispatchers.Main) { tab.view.settings.userAgentString }
            val result = withContext(Dispatchers.IO) {
                val connection = URI(current).toURL().openConnection() as HttpURLConnection
                try {
                    // Redirects are handled by the loop so that each hop gets the scheme check and
                    // its own cookies.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 60_000
                    connection.setRequestProperty("User-Agent", agent)
                    if (!cookies.isNullOrBlank()) connection.setRequestProperty("Cookie", cookies)
                    if (connection.responseCode in 300..399) {
                        return@withContext Triple<ByteArray?, String, String?>(
                            null,
                            "",
                            connection.getHeaderField("Location"),
                        )
                    }
                    check(connection.responseCode in 200..299) {
                        "Download HTTP ${connection.responseCode}"
                    }
                    val output = ByteArrayOutputStream()
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Lets a cancelled coroutine stop between reads instead of finishing a
                            // large body.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Caps the body at 32 × 1024 × 1024 = 33,554,432 bytes.
                            require(output.size() + read <= 32 * 1024 * 1024) { "Download exceeds 32 MB" }
                            output.write(buffer, 0, read)
                        }
                    }
                    Triple<ByteArray?, String, String?>(
                        output.toByteArray(),
                        connection.contentType.orEmpty(),
                        null,
                    )
                } finally {
                    connection.disconnect()
                }
            }
            // A body ends the loop. A redirect instead resolves Location against the current URL,
            // which also handles relative locations.
            result.first?.let { return it to result.second }
            current = URI(current).resolve(result.third ?: error("Missing redirect location")).toString()
        }
        error("Too many download redirects")
    }

    // Fetches through the page's own JavaScript (with its credentials), falling back to drawing
    // an already loaded image onto a canvas; the resulting data URL is read back in chunks.
    private suspend fun page(url: String): Pair<ByteArray, String> {
        // A random global name keeps the state of separate calls apart in the same page.
        val slot = "window[${BrowserHost.quote("__promptline_download_${UUID.randomUUID()}")}]"
        try {
            // Starts an async job and returns at once. The job later stores pending,
            // done-with-data or an error message in the slot.
            pageEval("$slot={state:'pending'};(async()=>{try{let data;try{const r=await fetch(${BrowserHost.quote(url)},{credentials:'include'});if(!r.ok)throw new Error('Download HTTP '+r.status);const b=await r.blob();if(b.size>32*1024*1024)throw new Error('Download exceeds 32 MB');data=await new Promise((ok,no)=>{const f=new FileReader();f.onload=()=>ok(f.result);f.onerror=no;f.readAsDataURL(b);});}catch(e){const img=[...document.images].find(i=>(i.currentSrc||i.src)===${BrowserHost.quote(url)});if(!img||!img.complete||!img.naturalWidth)throw e;const c=document.createElement('canvas');c.width=img.naturalWidth;c.height=img.naturalHeight;c.getContext('2d').drawImage(img,0,0);data=c.toDataURL('image/png');}$slot={state:'done',data};}catch(e){$slot={state:'error',error:String(e.message||e)};}})();return true;")
            // Polls every 300 ms. If the job is not done after 120 s, withTimeout cancels with a
            // timeout exception.
            withTimeout(120_000) {
                while (true) {
                    // A missing slot means the page's window was replaced by navigation.
                    val result = pageEval("const s=$slot;if(!s)throw new Error('Page navigated during download');return {state:s.state,error:s.error};").jsonObject
                    if (result["state"]!!.jsonPrimitive.content == "error") {
                        error(result["error"]!!.jsonPrimitive.content)
                    }
                    if (result["state"]!!.jsonPrimitive.content == "done") break
                    delay(300)
                }
            }
            val length = pageEval("return $slot.data.length;").jsonPrimitive.int
            // 33,554,432 bytes in base64 is about 44.7 million characters, plus the
            // "data:…;base64," prefix, so this bound matches the 32 MB cap.
            require(length <= 45_000_000) { "Download exceeds 32 MB" }
            val value = StringBuilder(length)
            var offset = 0
            while (offset < length) {
                // Reads 65,536 characters per eval. For example, 150,000 becomes the slices
                // 0–65,536, 65,536–131,072 and 131,072–150,000.
                val next = minOf(length, offset + 65_536)
                value.append(pageEval("return $slot.data.slice($offset,$next);").jsonPrimitive.content)
                offset = next
            }
            // For "data:image/png;base64,AAA", the type is the text from index 5 up to the first
            // ';' ("image/png"). The bytes come from everything after the first comma.
            return withContext(Dispatchers.IO) {
                Base64.decode(
                    value.substring(value.indexOf(",") + 1),
                    Base64.DEFAULT,
                ) to value.substring(5, value.indexOf(';'))
            }
        } finally {
            // Runs even after cancellation or timeout. Failures are ignored, for example after the
            // page navigated away.
            withContext(NonCancellable) { runCatching { pageEval("delete $slot;return true;") } }
        }
    }

    /**
     * Every script runs in this downloader's tab and is evaluated by the host.
     */
    private suspend fun pageEval(script: String): JsonElement = host.eval(tab, script)
}
