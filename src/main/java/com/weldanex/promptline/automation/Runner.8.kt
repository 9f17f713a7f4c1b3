package com.weldanex.promptline.automation

import android.util.Base64
import android.webkit.MimeTypeMap
import com.weldanex.promptline.browser.BrowserTab
import com.weldanex.promptline.data.Provider
import com.weldanex.promptline.data.Repository
import com.weldanex.promptline.data.string
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.Locale

class Runner(
    private val tab: BrowserTab,
    private val provider: Provider,
    private val repository: Repository,
    private val log: (String) -> Unit,
    private val diagnostic: (JsonObject) -> Unit
) {
    private suspend fun attach(files: List<File>) {
        // Falls back to "fileInput" when there is no "images" object or it has no "method".
        val method = (provider.raw["images"] as? JsonObject)?.let { it.string("method", "fileInput") } ?: "fileInput"
        // An empty list counts as all images, which sends it down the paste/drop path with an
        // empty payload.
        val allImages = files.all { it.extension.lowercase(Locale.ROOT) in listOf("png", "jpg", "jpeg", "gif", "webp") }
        // Paste/drop only works for images; anything else goes through the file chooser.
        if ((method == "paste" || method == "drop") && allImages) {
            val payload = filePayload(files)
            // A blank "dropTarget" selector falls back to the input field.
            val target = provider.selector("dropTarget").ifBlank { provider.selector("input") }
            eval("const dt=new DataTransfer();for(const f of $payload)dt.items.add(k.b64ToFile(f));const el=k.one(${q(target)},{visible:true});k.caretToEnd(el);if(${q(method)}==='paste')el.dispatchEvent(new ClipboardEvent('paste',{clipboardData:dt,bubbles:true,cancelable:true}));else for(const type of ['dragenter','dragover','drop'])el.dispatchEvent(new DragEvent(type,{dataTransfer:dt,bubbles:true,cancelable:true}));return true;")
            log("Attached ${files.size} image(s) by $method")
            delay(1_500)
            return
        }
        // Cleared before the files are queued, so a delivery flag left over from an earlier upload
        // cannot satisfy the check below.
        tab.chooserDelivered = false
        tab.pendingFiles = files.map(repository::uri).toTypedArray()
        try {
            if (provider.uploadLabel.isNotBlank() && provider.selector("plusButton").isNotBlank()) {
                // The page's upload menu opens the native chooser, which receives the pending files.
                var opened = false
                var attempt = 1
                var label = provider.uploadLabel
                pickMenu(provider.selector("plusButton"), provider.selector("plusMenuItem"), label, "upload", true)
                delay(1_000)
                // Three delivery checks in all: the first menu pick plus up to two repeats, each
                // followed by a one-second wait.
                while (attempt < 4) {
                    diagnostic(buildJsonObject { put("stage", "upload_chooser"); put("attempt", attempt); put("requestedLabel", label.take(160)); put("delivered", tab.chooserDelivered); put("attachmentCount", files.size) })
                    if (tab.chooserDelivered) {
                        opened = true
                        break
                    }
                    log("Chooser did not open; retry $attempt/3")
                    attempt += 1
                    if (attempt >= 4) break
                    label = provider.uploadLabel
                    pickMenu(provider.selector("plusButton"), provider.selector("plusMenuItem"), label, "upload", true)
                    delay(1_000)
                }
                check(opened) { "Upload menu did not open the native file chooser" }
            } else {
                val payload = filePayload(files)
                eval("const input=k.one(${q(provider.selector("fileInput"))});if(!input)throw new Error('No file input found');const dt=new DataTransfer();for(const f of $payload)dt.items.add(k.b64ToFile(f));input.files=dt.files;input.dispatchEvent(new Event('input',{bubbles:true}));input.dispatchEvent(new Event('change',{bubbles:true}));return input.files.length;")
                log("Attached ${files.size} file(s) by file input")
            }
            delay(1_000)
        } finally {
            // Runs even when the check throws, so a chooser opened later never receives these
            // files.
            tab.pendingFiles = null
        }
    }

    /**
     * Reads whole files on the IO dispatcher to keep disk work off the caller's thread.
     */
    private suspend fun filePayload(files: List<File>): JsonArray = withContext(Dispatchers.IO) {
        buildJsonArray {
            for (file in files) {
                // A missing path or a directory aborts the whole batch, not just that entry.
                require(file.isFile) { "invalid attachment" }
                add(buildJsonObject {
                    put("name", file.name)
                    put(
                        "mime",
                        MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT))
                            ?: "application/octet-stream"
                    )
                    // Base64 grows data by 4/3, so a 3 MB image becomes a 4 MB string.
                    put("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                })
            }
        }
    }
}
