package com.weldanex.promptline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Card content of a settings group: a toggle button with the group's label and,
// while expanded or while a filter is set, one row per child entry.
@Composable
private fun SettingsGroupCardContent(
    expandedState: MutableState<Boolean>,
    filter: String,
    children: JsonObject,
    label: String,
    path: List<String>,
    keyPrefix: String,
    enabled: Boolean,
    onChange: (List<String>, JsonElement) -> Unit,
    depth: Int,
    strings: JsonObject,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While a filter is set, a toggle changes only the stored state, which takes effect once
        // the filter is cleared.
        TextButton(onClick = { expandedState.value = !expandedState.value }) {
            Text((if (!expandedState.value && filter.isBlank()) "\u25b8" else "\u25be") + " " + label)
        }
        // Children show while expanded or while the filter is non-blank, so a search reveals
        // matches inside collapsed groups without changing their stored expanded state.
        if (!(!expandedState.value && filter.isBlank())) {
            for ((key, value) in children) {
                // Key-set equality is exact: an object with "default" plus any other key, or an
                // empty object, becomes a nested group.
                if (value is JsonObject && value.keys == setOf("default")) {
                    // An object holding only "default" is edited as a single field.
                    SettingField(path + key + "default", value.getValue("default"), keyPrefix, enabled, onChange, depth, strings)
                } else if (value is JsonObject) {
                    SettingsGroup(settingLabel(key), value, path + key, keyPrefix, enabled, onChange, strings = strings)
                } else {
                    SettingField(path + key, value, keyPrefix, enabled, onChange, depth, strings)
                }
            }
        }
    }
}
