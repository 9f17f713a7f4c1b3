/*
 * Holds one key combination: a key name plus four modifier flags.
 */
package com.weldanex.promptline.data

data class Shortcut(val key: String, val ctrl: Boolean, val alt: Boolean, val shift: Boolean, val meta: Boolean)
