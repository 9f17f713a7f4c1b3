package com.weldanex.promptline.data

import kotlinx.serialization.Serializable

/** Result of a sign-in check; defaults describe a check that has not run yet. */
@Serializable
data class LoginCheck(
    val verified: Boolean = false,
    val note: String = "Not tested",
    val checkedAt: Long = 0L,
)
