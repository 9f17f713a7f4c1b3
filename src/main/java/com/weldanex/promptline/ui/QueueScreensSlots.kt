/*
 * Holds the queue screens' fixed labels, list items and field captions as composable lambdas
 * stored in vals of a single object, so each lambda is created once when the object initializes
 * and the same instance is handed out on every recomposition. Every visible string passes through
 * uiText before reaching Text. The receiver type chooses the slot each lambda fits: RowScope for
 * Material3 button content, LazyItemScope for lazy list item content, and no receiver for slots
 * such as text field labels.
 */
package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Hosts the cached composable lambdas used by the queue screens.
 */
internal object QueueScreensSlots {
    /** Clear finished */
    val clearFinishedLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Clear finished"))
    }

    /**
     * LinearProgressIndicator gets no progress value here, so it draws the indeterminate
     * animation, stretched to the full item width by fillMaxWidth.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(uiText("Loading saved jobs…"))
    }

    /**
     * Empty-queue message; the 32.dp vertical padding sets it apart from surrounding content, and
     * it has no actions.
     */
    val emptyQueueItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            uiText("Jobs sent through the CLI, API, or Android sharing appear here."),
            Modifier.padding(vertical = 32.dp),
        )
    }

    /** Cancel */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Cancel"))
    }

    /** Retry */
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Retry"))
    }

    /**
     * Item content with only a notice and no buttons, so a removed job offers nothing further to
     * act on.
     */
    val removedItemText: @Composable LazyItemScope.() -> Unit = {
        Text(uiText("This job was removed."))
    }

    /** Cancel */
    val outlinedCancelLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Cancel"))
    }

    /** Retry */
    val outlinedRetryLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Retry"))
    }

    /** Open chat */
    val outlinedOpenChatLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Open chat"))
    }

    /** Remove */
    val removeJobLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Remove"))
    }

    /**
     * Coloured with the theme's error colour, so it follows the active colour scheme rather than a
     * fixed value.
     */
    val sendAttemptedNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            uiText("Send was attempted. Check the chat before retrying; Retry sends this prompt again."),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /** Copy reply */
    val copyReplyLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Copy reply"))
    }

    /** Save image */
    val saveImageLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Save image"))
    }

    /** Share */
    val shareLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Share"))
    }

    /** Save log */
    val saveLogLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Save log"))
    }

    /** Share log */
    val shareLogLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Share log"))
    }

    /**
     * Two stacked texts form the header; the explicit SemiBold weight overrides the weight carried
     * by headlineMedium, while the caption keeps bodyMedium unchanged.
     */
    val sharedDraftHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            uiText("Shared draft"),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            uiText("Review the shared prompt and files before sending."),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Receiver-less lambdas like this one can be passed to any slot typed as a plain composable,
     * such as a text field label.
     */
    val jobTitleLabel: @Composable () -> Unit = { Text(uiText("Job title (optional)")) }

    /**
     * Unlike the neighbouring captions, this one carries no optional marker.
     */
    val promptLabel: @Composable () -> Unit = { Text(uiText("Prompt")) }

    /** Remove */
    val removeJobTextLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Remove"))
    }

    /**
     * The optional marker is part of the displayed text itself.
     */
    val sessionNameLabel: @Composable () -> Unit = { Text(uiText("Session name (optional)")) }

    /**
     * Receiver-less text that explains how jobs are grouped into one chat.
     */
    val sessionGroupingNote: @Composable () -> Unit = {
        Text(uiText("Jobs with the same provider, account and session continue one chat."))
    }

    /**
     * The expression body starts on the next line, but the type still matches the other field
     * captions.
     */
    val conversationUrlLabel: @Composable () -> Unit =
        { Text(uiText("Conversation URL (optional)")) }

    /**
     * The caption states minutes as the unit of the timeout.
     */
    val replyTimeoutLabel: @Composable () -> Unit =
        { Text(uiText("Reply timeout in minutes (optional)")) }

    /**
     * Caption for an optional callback address field.
     */
    val completionCallbackLabel: @Composable () -> Unit =
        { Text(uiText("Completion callback URL (optional)")) }

    /**
     * Caption for an optional JSON field.
     */
    val sketchJsonLabel: @Composable () -> Unit =
        { Text(uiText("Sketch JSON (optional)")) }

    /**
     * Caption for the second optional JSON field.
     */
    val metadataJsonLabel: @Composable () -> Unit =
        { Text(uiText("Metadata JSON (optional)")) }

    /** Add to queue */
    val addToQueueLabel: @Composable RowScope.() -> Unit = {
        Text(uiText("Add to queue"))
    }
}
