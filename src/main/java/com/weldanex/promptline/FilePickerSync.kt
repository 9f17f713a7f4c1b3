/*
 * Launches the web file picker once per picker id by comparing it with the activity's last seen
 * id, recording the new id, then launching with the picker's types.
 */
package com.weldanex.promptline

import com.weldanex.promptline.browser.BrowserFilePicker

internal class FilePickerSync(
    private val picker: BrowserFilePicker?,
    private val target: MainActivity,
) {
    fun run() {
        // A null picker or a repeated id does nothing, so calling run again does not relaunch.
        if (picker != null && target.webPickerId != picker.id) {
            target.webPickerId = picker.id
            target.webFiles.launch(picker.types)
        }
    }
}
