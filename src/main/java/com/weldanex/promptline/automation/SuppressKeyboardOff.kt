/*
 * Asks the page script to turn keyboard suppression off and returns the eval result.
 */
package com.weldanex.promptline.automation

private suspend fun Runner.suppressKeyboardOff() =
  eval("return k.suppressKeyboard(false);")
