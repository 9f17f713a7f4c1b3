/*
 * Loads the settings file shipped in the app's assets through Settings.parse and checks that it
 * names exactly the chatgpt and gemini providers, that each has every selector name listed, and
 * the server's host and port. The path is resolved against the working directory, so the test must
 * run from the module folder.
 */
package com.weldanex.promptline.data

import java.io.File
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ShippedSettingsTest {
    @Test
    fun shippedSettingsParseWithBothProvidersAndEverySelectorTheCodeReads() {
        val settings = Settings.parse(File("src/main/assets/settings.json").readText())
        val names = listOf(
            "input", "submit", "stop", "response", "responseText", "responseTurn", "responseDone", "responseError",
            "userMessage", "loggedOut", "uploading", "plusButton", "plusMenuItem", "fileInput", "dropTarget",
            "pageError", "pageErrorRetry", "dismiss",
        )
        assertEquals(setOf("chatgpt", "gemini"), settings.providers.keys)
        // The provider key is the assertion message, and the list difference leaves exactly the
        // missing selector names, so a failure shows which provider lacks which keys.
        settings.providers.forEach { (key, provider) ->
            assertEquals(key, emptyList<String>(), names - provider.jsonObject.getValue("selectors").jsonObject.keys)
        }
        val server = settings.raw.getValue("server").jsonObject
        assertEquals(listOf("127.0.0.1", "7777"), listOf(server.string("host"), server.string("port")))
    }
}
