/*
 * Holds a drawing as a serializable list of strokes, empty by default.
 */
package com.weldanex.promptline.data

import kotlinx.serialization.Serializable

@Serializable
data class Sketch(val strokes: List<Stroke> = emptyList())
