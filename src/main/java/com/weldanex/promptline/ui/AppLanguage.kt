/*
 * Picks a locale from the stored language setting, which can only be Arabic with Latin digits or
 * English. It then gives Compose content a context, configuration and layout direction built from
 * that locale, so resource lookups and right-to-left layout both follow it.
 */
package com.weldanex.promptline.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.weldanex.promptline.data.Settings
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun languageContext(context: Context, language: String): Context {
    // Read from the system resources rather than the passed context, whose configuration may
    // already carry an app-chosen locale.
    val systemLanguage = Resources.getSystem().configuration.locales[0].language
    // Arabic keeps Latin digits; anything not Arabic falls back to English
    val locale = Locale.forLanguageTag(
        when (language) {
            "ar" -> "ar-u-nu-latn"
            "system" -> if (systemLanguage == "ar") "ar-u-nu-latn" else "en"
            else -> "en"
        }
    )
    // Copy the configuration so changing the locale does not alter the caller's context.
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(locale)
    configuration.setLayoutDirection(locale)
    return context.createConfigurationContext(configuration)
}

@Composable
fun AppLanguage(language: String, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Rebuilt only when the context, configuration or language changes, for example after rotation
    // or after the setting is switched.
    val localized = remember(context, configuration, language) { languageContext(context, language) }
    // Checked on the resolved locale rather than on the language argument, so "system" on an
    // Arabic device also gives Rtl.
    val isArabic = localized.resources.configuration.locales[0].language == "ar"
    CompositionLocalProvider(
        LocalContext provides localized,
        LocalConfiguration provides localized.resources.configuration,
        LocalLayoutDirection provides if (isArabic) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) { content() }
}

@Composable
fun uiText(english: String, vararg args: Any?): String = AppStrings.text(LocalContext.current, english, *args)

/**
 * Gives "system" when there is no "ui" object, no "language" key, or a value that is not a
 * primitive.
 */
fun Settings.language(): String =
    ((raw["ui"] as? JsonObject)?.get("language") as? JsonPrimitive)?.content ?: "system"

/**
 * Any status not listed is passed to uiText unchanged.
 */
@Composable
fun statusText(status: String): String = uiText(when (status) { "queued" -> "Queued"; "running" -> "Running"; "done" -> "Done"; "failed" -> "Failed"; "cancelled" -> "Cancelled"; "all" -> "All"; else -> status })

@Composable
fun phaseText(phase: String): String = uiText(phase)
