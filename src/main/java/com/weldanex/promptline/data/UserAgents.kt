package com.weldanex.promptline.data

import java.net.URI

/**
 * Browser identities of one provider. A blank value means none is configured. Each value must be
 * usable as an HTTP header, so settings with a broken agent are refused when they are parsed.
 */
class UserAgents(val userAgent: String = "", val googleLoginUserAgent: String = "") {
    init {
        listOf(userAgent, googleLoginUserAgent).forEach { value ->
            require(value.all { it == '\t' || it.code in 0x20..0x7e }) { "User agent must be a valid HTTP header value" }
        }
    }

    /** The configured agent wins; Google sign-in pages get the sign-in agent; otherwise fallback. */
    fun forUrl(fallback: String, url: String): String {
        if (userAgent.isNotBlank()) return userAgent
        val host = runCatching { URI(url).host }.getOrNull()
        if (host == "accounts.google.com" && googleLoginUserAgent.isNotBlank()) return googleLoginUserAgent
        return fallback
    }

    companion object {
        /** The WebView's mobile agent in desktop form, keeping its Chrome version. */
        fun desktop(nativeAgent: String): String {
            val chrome = Regex("Chrome/[\\d.]+").find(nativeAgent)?.value ?: return nativeAgent
            return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) $chrome Safari/537.36"
        }
    }
}
