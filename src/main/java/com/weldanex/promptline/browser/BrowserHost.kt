/*
 * Hosts WebView tabs for chat providers and drives them with native input and injected scripts.
 * The `tabs` flow is the live tab list, and `create` builds each WebView, configures it and wires
 * its page callbacks. `mount` and `unmount` move a view between visible frames and an offscreen
 * 1280×900 layout, and `BackgroundPages` holds views while they collect or take input. Automation
 * calls (`key`, `insertText`, `tap`) first poll `awaitInput` until the view can take input, and
 * scripts run through `eval` or `evalCode` with the page kit bound as `k`. `beginInput` comes
 * before automation and `finishAutomation` after it, while `close`, `destroy` and a lost renderer
 * all end in `remove`.
 */
package com.weldanex.promptline.browser

import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.weldanex.promptline.data.UserAgents
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The default lambdas map provider names to a start URL and editor or plus-button selectors: any
 * provider other than "chatgpt" gets the Gemini URL, and unknown providers get empty selectors.
 * `action` receives the tab, a verb ("save", "open", "save-image" or "share-image"), a URL and a
 * file name, and by default ignores them.
 */
class BrowserHost(
    private val context: Context,
    internal val log: (String) -> Unit,
    private val userAgents: (String) -> UserAgents = { UserAgents() },
    internal val providerUrl: (String) -> String = {
        if (it == "chatgpt") "https://chatgpt.com/" else "https://gemini.google.com/app"
    },
    private val action: (BrowserTab, String, String, String) -> Unit = { _, _, _, _ -> },
    internal val inputSelector: (String) -> String = {
        when (it) {
            "chatgpt" -> ".ProseMirror[contenteditable=true], #prompt-textarea"
            "gemini" -> "rich-textarea [contenteditable=true], div.ql-editor[contenteditable=true]"
            else -> ""
        }
    },
    internal val plusSelector: (String) -> String = {
        when (it) {
            "chatgpt" -> "button[data-testid=composer-plus-btn],button[aria-label=\"Add files and more\"]"
            "gemini" -> "button[aria-label=\"Upload & tools\"],button[aria-label=\"Upload and tools\"]"
            else -> ""
        }
    }
) {
    // The list is replaced rather than mutated, so collectors see each change. It keeps creation
    // order, which `tab()` relies on when it picks the last match.
    val tabs = MutableStateFlow<List<BrowserTab>>(emptyList())
    // Ids of tabs whose views go back to the background pages when unmounted.
    private val collecting = mutableSetOf<String>()
    // Ids between `beginInput` and `finishInput`; while listed, `inputReady` accepts a view that
    // only the background pages own.
    private val preparing = mutableSetOf<String>()
    private val background = BackgroundPages(context, log)

    // Increments once per `newTab`, so ids stay distinct even for the same provider and account.
    private var tabSequence = 0
    internal var pickerSequence = 0
    internal var popupSequence = 0
    // Paired with `filePicker`: `supplyFiles` consumes it only when the caller's id matches the
    // published picker.
    internal var pendingPicker: PendingPicker? = null
    val filePicker = MutableStateFlow<BrowserFilePicker?>(null)

    // Both asset scripts are read once, at construction, on the constructing thread; `evalCode`
    // prepends them to every script it runs.
    internal val kit = listOf("page-kit.js", "attribute-kit.js")
        .joinToString("\n") { asset ->
            context.assets.open(asset).bufferedReader().use { it.readText() }
        }
    // A SupervisorJob keeps one failing page check from cancelling the others; `destroy` cancels
    // the whole scope.
    private val checks = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val json = Json
    // Used to defer a user-agent switch and reload until `shouldOverrideUrlLoading` has returned.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Reuses the most recently created top-level tab (no `parentId`) for this provider and
    // account, so popups never match; otherwise it creates a non-manual tab.
    fun tab(provider: String, account: Int = 0): BrowserTab {
        val existing = tabs.value.lastOrNull {
            it.provider == provider && it.account == account && it.parentId == null
        }
        return existing ?: newTab(provider, account, manual = false)
    }

    // The provider pattern excludes ':', which separates the parts of the id. For example,
    // `newTab("gemini", 2)` with `tabSequence` at 4 gives id "gemini:2:5" and title "Gemini /2".
    fun newTab(provider: String, account: Int = 0, manual: Boolean = true): BrowserTab {
        require(provider.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid browser provider" }
        require(account in 0..9) { "Google account must be 0–9" }
        val title = when(provider){
            "gemini" -> "Gemini /${account}"
            "chatgpt" -> "ChatGPT"
            else -> provider
        }
        return create("$provider:$account:${++tabSequence}", title, provider, account)
            .also { it.manual.value = manual }
    }

    /** Creates a tab whose WebView runs on the default display. */
    internal fun create(
        id: String,
        title: String,
        provider: String,
        account: Int,
        parentId: String? = null
    ): BrowserTab {
        // The WebView is built against the default display, the same display that `inputReady`
        // requires for visible input.
        val sourceDisplay = checkNotNull(
            context.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        )
        val displayContext = context.createDisplayContext(sourceDisplay)
        val webView = WebView(displayContext)
        // Read before any override, because chatgpt tabs build their agent on this native string.
        val defaultNativeAgent = webView.settings.userAgentString
        val tab = BrowserTab(id, title, webView, provider, defaultNativeAgent, account, parentId)
        // Initial scale; `tap` multiplies page CSS coordinates by `tab.scale` to get view pixels.
        tab.scale = webView.scale
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // An empty URL selects the agent to use before any page has loaded.
            userAgentString = agentFor(tab, "")
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            setSupportMultipleWindows(true)
            // Multiple windows are enabled so window requests reach the chrome client, but scripts
            // cannot open them without a user gesture.
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        // Keep the renderer important even while the view is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Returning true cancels the navigation, so only https and about URLs load in the
                // view.
                val scheme = request.url.scheme
                if (scheme != "https" && scheme != "about") return true
                // Only top-level GETs are reissued, because `loadUrl` can only repeat a GET. When
                // the target needs a different agent, this navigation is cancelled and reloaded
                // later with the new agent, unless the tab failed or was removed in the meantime.
                if (request.isForMainFrame && request.method == "GET") {
                    val target = request.url.toString()
                    val desired = agentFor(tab, target)
                    if (view.settings.userAgentString != desired) {
                        mainHandler.post {
                            if (tab.failed || tab !in tabs.value) return@post
                            view.settings.userAgentString = desired
                            view.loadUrl(target)
                        }
                        return true
                    }
                }
                // False lets the WebView continue the navigation itself.
                return false
            }

            // Clears per-page state so values from the previous page don't carry over.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                tab.url.value = url
                tab.loading.value = true
                tab.automationIssue.value = ""
                tab.pageLanguage.value = ""
            }

            // Flushing cookies persists sign-in state. The page check runs only for the two known
            // providers, in the `checks` scope.
            override fun onPageFinished(view: WebView, url: String) {
                tab.url.value = url; tab.loading.value = false
                capturePreview(tab)
                CookieManager.getInstance().flush()
                if (tab.provider in listOf("chatgpt", "gemini")) {
                    checks.launch { PageFinishedCheck(this@BrowserHost, tab).run() }
                }
            }

            override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
                tab.scale = newScale
            }

            // Subresource errors are ignored; only a main-frame failure ends the loading state and
            // is logged.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                if (request.isForMainFrame) {
                    tab.loading.value = false
                    log("$title page load failed (${error.errorCode})")
                }
            }

            // `failed` is set before removal so posted reloads, `mount` and `awaitInput` stop
            // using the tab. Returning true tells the platform the app handled the crash, so the
            // app process is not killed.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                tab.failed = true
                remove(tab)
                log("$title WebView renderer stopped. Open the browser to reconnect; the job will not be re-sent.")
                return true
            }
        }
        webView.webChromeClient = BrowserChromeClient(tab, this)
        // Downloads are handed to `action` as "save" with a file name guessed from the URL and
        // Content-Disposition.
        webView.setDownloadListener { url, _, contentDisposition, _, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, null)
            action(tab, "save", url, fileName)
        }
        // `extra` holds the link or image URL; when it is null, no menu items are added.
        webView.setOnCreateContextMenuListener { menu, _, _ ->
            val hit = webView.hitTestResult
            val url = hit.extra ?: return@setOnCreateContextMenuListener
            val isImage = hit.type == WebView.HitTestResult.IMAGE_TYPE ||
                hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
            menu.add("Open in new tab").setOnMenuItemClickListener {
                action(tab, "open", url, ""); true
            }
            menu.add("Copy link").setOnMenuItemClickListener {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Link", url)); true
            }
            if (isImage) {
                menu.add("Save image").setOnMenuItemClickListener {
                    // The file name is a timestamp with no extension.
                    action(tab, "save-image", url, "image-${System.currentTimeMillis()}"); true
                }
                menu.add("Share image").setOnMenuItemClickListener {
                    action(tab, "share-image", url, "image-${System.currentTimeMillis()}"); true
                }
            }
        }
        // Only image and anchor hits open the menu. Returning false otherwise leaves the normal
        // long-press behaviour, such as text selection, to the WebView.
        webView.setOnLongClickListener {
            val hit = webView.hitTestResult.type
            if (hit == WebView.HitTestResult.IMAGE_TYPE ||
                hit == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                hit == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
            ) {
                webView.showContextMenu(); true
            } else false
        }

        // An unattached view has no size, so it is laid out at 1280×900 to let pages render and
        // previews draw. `resumeTimers` is process-wide for all WebViews.
        webView.detachedLayout()
        webView.onResume()
        webView.resumeTimers()
        tabs.value = tabs.value + tab
        return tab
    }

    // Rejects non-HTTPS URLs, blank hosts and URLs with user info with an
    // IllegalArgumentException; a malformed URL makes `URI` throw first. The agent is set before
    // loading so the first request already carries it.
    fun open(tab: BrowserTab, url: String) {
        require(URI(url).let { it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null }) {
            "Enter a valid HTTPS page address"
        }
        tab.view.settings.userAgentString = agentFor(tab, url)
        tab.view.loadUrl(url)
    }

    // Waits until the view can take input, then sends a down and up pair for the key code to the
    // focused WebView.
    suspend fun key(tab: BrowserTab, code: Int) {
        awaitInput(tab)
        tab.view.requestFocus()
        tab.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        tab.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    // The 200 ms pause lets focus settle before the input connection is created. A connection that
    // is null, or a `commitText` that fails, throws. Cursor position 1 leaves the cursor after the
    // inserted text.
    suspend fun insertText(tab: BrowserTab, text: String) {
        awaitInput(tab)
        tab.view.requestFocus()
        delay(200)
        val connection = tab.view.onCreateInputConnection(EditorInfo())
        if (connection?.commitText(text, 1) != true) {
            throw IllegalStateException("Native typing is unavailable")
        }
    }

    fun hideKeyboard(tab: BrowserTab) {
        context
            .getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(tab.view.windowToken, 0)
    }

    // Assigns the agent only when it differs from the current one.
    fun refreshAgent(tab: BrowserTab) {
        val desired = agentFor(tab, tab.view.url.orEmpty())
        if (tab.view.settings.userAgentString != desired) tab.view.settings.userAgentString = desired
    }

    // chatgpt tabs start from the WebView's native agent and others from the tab's desktop agent;
    // `UserAgents.forUrl` chooses the final string for the URL.
    private fun agentFor(tab: BrowserTab, url: String) = userAgents(tab.provider)
        .forUrl(
            if (tab.provider == "chatgpt") tab.defaultNativeAgent else tab.defaultDesktopAgent,
            url
        )

    /** Moves an existing tab into the given frame. Never creates or destroys a WebView. */
    fun mount(tab: BrowserTab, frame: FrameLayout) {
        // A failed tab's WebView has been destroyed, so it is never remounted.
        if (tab.failed) return
        // Unmounting first gives the frame's previous tab a preview and, if it is collecting, a
        // place in the background pages.
        unmount(frame)
        background.detach(tab)
        (tab.view.parent as? ViewGroup)?.removeView(tab.view)
        frame.removeAllViews()
        frame.addView(tab.view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        tab.view.onResume()
        tab.view.resumeTimers()
    }

    // The preview is captured while the view is still laid out in the frame. The removed view is
    // then re-laid out offscreen and kept running, and it is parked only if its tab is collecting.
    fun unmount(frame: FrameLayout) {
        val current = frame.getChildAt(0) as? WebView ?: return
        tabs.value.firstOrNull { it.view == current }?.let(::capturePreview)
        frame.removeView(current)
        current.detachedLayout()
        current.onResume()
        current.resumeTimers()
        tabs.value.firstOrNull { it.view == current && it.id in collecting }
            ?.let(background::park)
    }

    /** Parks a detached tab in the background pages while it collects, or releases it again. */
    fun collectInBackground(tab: BrowserTab, active: Boolean) {
        // A view already shown in a frame stays there; only parentless views are parked.
        if (active) {
            collecting += tab.id
            if (tab.view.parent == null) background.park(tab)
        } else {
            // On release, a parentless view gets the offscreen layout again so it keeps a size for
            // previews.
            collecting -= tab.id
            capturePreview(tab)
            background.detach(tab)
            if (tab.view.parent == null && !tab.failed) {
                tab.view.detachedLayout()
            }
        }
    }

    // Pair with `finishAutomation`; until then the tab counts as preparing and stays parked for
    // input.
    fun beginInput(tab: BrowserTab) {
        preparing += tab.id
        collectInBackground(tab, true)
    }

    fun finishInput(tab: BrowserTab) { preparing -= tab.id }

    fun finishAutomation(tab: BrowserTab) {
        finishInput(tab)
        collectInBackground(tab, false)
    }

    // Two routes allow input: a preparing tab that the background pages own, or a view shown on
    // the default display while the screen is interactive and unlocked.
    fun inputReady(tab: BrowserTab): Boolean =
        !tab.failed && tab.view.isAttachedToWindow &&
        ((tab.id in preparing && background.owns(tab)) ||
            (tab.view.display?.displayId == Display.DEFAULT_DISPLAY &&
                tab.view.windowVisibility == View.VISIBLE &&
                tab.view.isShown &&
                context.getSystemService(PowerManager::class.java).isInteractive &&
                !context.getSystemService(KeyguardManager::class.java).isKeyguardLocked))

    // Polls every 100 ms with no time limit and returns only once input is ready. It throws if the
    // tab failed or was removed. A preparing tab that has lost its background slot is re-parked,
    // and the wait is logged once.
    suspend fun awaitInput(tab: BrowserTab) {
        var logged = false
        while (!inputReady(tab)) {
            if (tab.failed || tab !in tabs.value) {
                throw IllegalStateException("Tab closed or WebView renderer stopped")
            }
            if (tab.id in preparing && !background.owns(tab)) {
                capturePreview(tab)
                (tab.view.parent as? ViewGroup)?.removeView(tab.view)
                tab.view.detachedLayout()
                background.park(tab)
            }
            if (!logged && !inputReady(tab)) {
                log("Waiting for an automation window; the job remains pending")
                logged = true
            }
            delay(100)
        }
    }

    // Both axes scale by 480/width to keep the aspect ratio: a 1280×900 view scales by 0.375,
    // drawing 480×337.5 into the 480×360 bitmap. Failures are swallowed, leaving the previous
    // preview in place.
    fun capturePreview(tab: BrowserTab) {
        val view = tab.view
        if (tab.failed || view.width <= 0 || view.height <= 0) return
        runCatching {
            val target = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)
            Canvas(target).apply { scale(480f / view.width, 480f / view.width); view.draw(this) }
            tab.preview.value = target
        }
    }

    private fun View.detachedLayout() {
        measure(
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY)
        )
        layout(0, 0, 1280, 900)
    }

    // Does nothing for a tab no longer in the list, so repeated closes are harmless.
    fun close(tab: BrowserTab) { if (tab in tabs.value) remove(tab) }

    internal fun origin(url: String): String {
        val uri = Uri.parse(url); return "${uri.scheme}://${uri.host}:${uri.port}"
    }

    // A stale picker id is ignored. State is cleared before the callback runs. The callback gets
    // null when the tab is gone, its page origin changed since the picker opened, or no files were
    // chosen; single pickers keep only the first file.
    fun supplyFiles(id: Int, files: List<Uri>) {
        if (filePicker.value?.id != id) return
        val pending = pendingPicker
        pendingPicker = null; filePicker.value = null
        if (pending == null) return
        val callback = pending.callback
        val valid = pending.tab in tabs.value && pending.origin == origin(pending.tab.view.url.orEmpty())
        val selected = if (!valid || files.isEmpty()) null else {
            if (pending.multiple) files else files.take(1)
        }
        callback.onReceiveValue(selected?.toTypedArray())
    }

    // Any open picker for this tab is answered with null first. The tab leaves the list before its
    // view is destroyed, and background disposal runs even if `destroy` throws.
    internal fun remove(tab: BrowserTab) {
        if (pendingPicker?.tab == tab) filePicker.value?.let { supplyFiles(it.id, emptyList()) }
        tab.pendingFiles = null
        preparing -= tab.id
        collecting -= tab.id; background.detach(tab)
        (tab.view.parent as? ViewGroup)?.removeView(tab.view)
        tabs.value = tabs.value - tab
        try {
            tab.view.destroy()
        } finally {
            background.dispose(tab)
        }
    }

    // Page checks are cancelled before teardown. The loop iterates over a copy because `remove`
    // reassigns `tabs`.
    fun destroy() {
        checks.cancel()
        tabs.value.toList().forEach(::remove)
        CookieManager.getInstance().flush()
    }

    // WebView calls must run on the main thread; `EvalWithTimeout` performs the evaluation.
    suspend fun eval(tab: BrowserTab, body: String): JsonElement = withContext(Dispatchers.Main.immediate) {
        EvalWithTimeout(tab, this@BrowserHost, body).run()
    }

    // The first evaluation only echoes a JSON array of the two string literals. Parsing that array
    // recovers the code and the kit as strings, which are wrapped in an arrow function so the code
    // can `return`. The second result is JSON-decoded, with a null result read as "null"; failures
    // while parsing the first result resume with the exception.
    suspend fun evalCode(tab: BrowserTab, code: String): JsonElement = withContext(Dispatchers.Main.immediate) {
        suspendCoroutine { continuation ->
            val expression = "[${JsonPrimitive(code)},${JsonPrimitive(kit)}]"
            tab.view.evaluateJavascript(expression) { encodedArguments ->
                runCatching {
                    val arguments = json.parseToJsonElement(encodedArguments ?: "[]").jsonArray
                    val source = arguments[0].jsonPrimitive.content
                    val helpers = arguments[1].jsonPrimitive.content
                    val wrapped = "(()=>{$helpers\n${source.fenced()}\n})()"
                    tab.view.evaluateJavascript(wrapped) {
                        continuation.resume(json.decodeFromString(JsonElement.serializer(), it ?: "null"))
                    }
                }.onFailure(continuation::resumeWithException)
            }
        }
    }

    // Marks a matching element, waits for it to settle, sends a real touch at its centre, and with
    // `confirmClick` reports whether the page saw a trusted click.
    suspend fun tap(
        tab: BrowserTab,
        selector: String,
        text: String = "",
        confirmClick: Boolean = false
    ): Boolean {
        awaitInput(tab)
        // With text, exact label or first-line matches win, and substring matches are the
        // fallback: "Send" matches a label "send" exactly, while "Send message" only matches
        // through the substring rule. An empty quoted text is falsy in JS, so it skips filtering.
        // With `confirmClick`, capture-phase listeners record trusted pointer and click events
        // inside the target and replace any earlier listeners.
        val marked = eval(
            tab,
            "let els = k.all(${quote(selector)}, {visible:true}).filter(e=>!k.disabled(e)); " +
                "if (${quote(text)}) { const norm=e=>k.label(e).replace(/\\s+/g,' ').trim().toLowerCase(); " +
                "const wanted=${quote(text)}.toLowerCase(); " +
                "const exact=els.filter(e=>norm(e)===wanted || (e.innerText||'').split('\\n')[0].trim().toLowerCase()===wanted); " +
                "els=exact.length?exact:els.filter(e=>norm(e).includes(wanted)); } " +
                "const el=els[0]; if (!el) return null; k.mark(el); k.center(el); " +
                "if($confirmClick){window.__promptlineTap?.dispose?.();const state={target:el,clicked:false,down:false,up:false};const inside=e=>e.target===el||el.contains(e.target);const listener=e=>{if(!e.isTrusted||!inside(e))return;if(e.type==='pointerdown')state.down=true;if(e.type==='pointerup')state.up=true;if(e.type==='click')state.clicked=true;};for(const type of ['pointerdown','pointerup','click'])document.addEventListener(type,listener,true);state.dispose=()=>{for(const type of ['pointerdown','pointerup','click'])document.removeEventListener(type,listener,true);};window.__promptlineTap=state;} return true;"
        )
        if (marked == JsonNull) throw IllegalStateException("No enabled element: ${text.ifBlank { selector }}")

        // Wait until the marked element's centre stays put and receives hits for two samples in a row.
        var previous = Float.NaN; var previousY = Float.NaN; var stable = 0; var point: JsonObject? = null
        // Tracing the loop, the first sample compares against NaN and leaves `stable` at 0, so
        // three consecutive hit samples within 1 px are needed. A miss resets `stable` without
        // updating the previous position. With 36 tries of at least 60 ms each, it gives up after
        // roughly 2.2 s or more.
        for (attempt in 0 until 36) {
            delay(60)
            awaitInput(tab)
            // Reads the centre of the element carrying `data-kdp-target` and whether a hit test at
            // that point lands on it.
            val sample = eval(
                tab,
                "const el=document.querySelector('[data-kdp-target]'); if(!el||!k.visible(el))return null;const r=el.getBoundingClientRect();const x=r.left+r.width/2,y=r.top+r.height/2;return {x,y,hit:(()=>{const e=document.elementFromPoint(x,y);return e===el||el.contains(e);})()};"
            ) as? JsonObject
            val x = sample?.get("x")?.jsonPrimitive?.floatOrNull; val y = sample?.get("y")?.jsonPrimitive?.floatOrNull
            if (x == null || y == null || sample["hit"]?.jsonPrimitive?.boolean != true) { stable = 0; continue }
            stable = if (abs(x - previous) < 1f && abs(y - previousY) < 1f) stable + 1 else 0
            previous = x; previousY = y
            if (stable >= 2) {
                point = sample
                break
            }
        }
        val target = point ?: throw IllegalStateException("Tap target did not settle in the WebView")

        // Both events share one down time, and each event is recycled even if dispatch throws.
        fun dispatch(down: Long, x: Float, y: Float, action: Int) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            try { tab.view.dispatchTouchEvent(event) } finally { event.recycle() }
        }
        awaitInput(tab)
        // The readiness check repeats because the view may have moved while the target was
        // settling.
        withContext(Dispatchers.Main.immediate) {
            awaitInput(tab)
            tab.view.requestFocus()
            // CSS pixels times `tab.scale` gives view pixels; for example, x 200 at scale 2.625
            // becomes 525.
            val x = target.getValue("x").jsonPrimitive.float * tab.scale
            val y = target.getValue("y").jsonPrimitive.float * tab.scale
            // The negated form also rejects NaN coordinates.
            if (!(x >= 0f && y >= 0f && x < tab.view.width && y < tab.view.height))
                throw IllegalStateException("Tap target outside WebView viewport")
            val down = SystemClock.uptimeMillis()
            dispatch(down, x, y, MotionEvent.ACTION_DOWN)
            delay(60)
            dispatch(down, x, y, MotionEvent.ACTION_UP)
        }
        // Gives the page time to handle the click before the confirmation is read or the method
        // returns.
        delay(350)
        if (!confirmClick) return true
        // Removes the listeners and returns whether a trusted click reached the target, or false
        // when no state was installed.
        val result = eval(
            tab,
            "const state=window.__promptlineTap;if(!state)return false;state.dispose();delete window.__promptlineTap;return state.clicked;"
        )
        return result.jsonPrimitive.boolean
    }

    // A block keeps the caller's declarations apart from the helpers and binds the page kit as k.
    private fun String.fenced() = "{const k=window.__kdp;\n$this\n}"

    companion object {
        /**
         * A JSON string literal is also a valid JS string literal, so quotes and backslashes in
         * selectors and text are escaped.
         */
        fun quote(text: String): String = JsonPrimitive(text).toString()
    }

}
