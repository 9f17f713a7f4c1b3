package com.weldanex.promptline.data

import kotlinx.serialization.Serializable

/** A stroke, stored as its list of points and its colour. */
@Serializable
data class Stroke(
    val points: List<List<Float>> = emptyList(),
    val color: String = "black"
)
