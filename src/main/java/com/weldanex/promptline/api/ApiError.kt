package com.weldanex.promptline.api

/** An API failure answered with the given HTTP status and message. */
class ApiError(val status: Int, override val message: String) : Exception(message)
