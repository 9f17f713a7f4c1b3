package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldanex.promptline.data.Settings
import com.weldanex.promptline.data.SettingsEditor
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private fun readSearch(state: MutableState<String>): String = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Applies an edit at the given path and hands the re-encoded settings JSON on.
private fun fullSettingsScreenEdit(
    settingsObject: JsonObject?,
    onChange: (String) -> Unit,
    list: List<String>,
    value: JsonElement
) {
    // With no parsed settings object, the edit is dropped and onChange is not called.
    if (settingsObject != null) {
        onChange(
            Settings.json.encodeToString(
                JsonObject.serializer(),
                SettingsEditor.update(settingsObject, list, value)
            )
        )
    }
}

private fun resetSearch(value: String, state: MutableState<String>) {
    writeSearch(state, value)
}

@Composable
private fun SaveStatusRow(
    error: String?,
    isDirty: Boolean,
    onRevert: () -> Unit,
    isBusy: Boolean,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The error message outranks the unsaved-changes message, so invalid edits never read as
        // merely unsaved.
        Text(
            uiText(
                if (error != null) "Invalid settings"
                else if (isDirty) "Unsaved changes"
                else "All changes saved"
            ),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall
        )
        TextButton(onClick = onRevert, enabled = isDirty && !isBusy) {
            Text(uiText("Revert"))
        }
        // Save needs changes, no validation error and no operation in progress. Revert stays
        // enabled even when the settings are invalid, so a bad edit can always be undone.
        Button(onClick = onSave, enabled = isDirty && error == null && !isBusy) {
            Text(uiText("Save"))
        }
    }
}

@Composable
private fun SettingsGroup(
    key: String,
    parent: JsonObject,
    path: List<String>,
    query: String,
    filtered: Boolean,
    onUpdate: (List<String>, JsonElement) -> Unit,
    expand: Boolean = false,
    level: Int = 10,
    default: JsonObject? = null
) {
    val title = uiText(key)
    // With a non-blank query, the group is hidden unless its title or some nested setting matches.
    if (query.isNotBlank() && !title.contains(query, ignoreCase = true) && !settingsMatch(
            parent,
            path,
            query
        )
    ) {
        return
    }
    // A title match shows the whole group, so children are no longer filtered.
    val childQuery = if (title.contains(query, ignoreCase = true)) "" else query
    // Expansion state is saved per path plus key, so groups with the same key at different depths
    // keep separate state. A group starts expanded only when expand is false.
    val expandedState = rememberSaveable(path.joinToString(".") + key) {
        mutableStateOf(
            !expand
        )
    }
    Card(Modifier.fillMaxWidth()) {
        SettingsGroupContent(
            expandedState,
            query,
            parent,
            title,
            path,
            childQuery,
            filtered,
            onUpdate,
            level,
            default
        )
    }
}

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
