package com.weldanex.promptline.data

import kotlinx.serialization.Serializable

/** 획 — 점 목록과 색으로 저장. */
@Serializable
data class Stroke(
    val points: List<List<Float>> = emptyList(),
    val color: String = "black"
)
