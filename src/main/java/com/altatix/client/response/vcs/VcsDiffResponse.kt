package com.altatix.client.response.vcs

import com.altatix.client.response.LineEditResponse

/** One file's base and head text and the line edits between them; no text when binary or too large. */
data class VcsDiffResponse(
    val path: String,
    val status: String,
    val base: String?,
    val head: String?,
    val edits: List<LineEditResponse>,
    val binary: Boolean = false,
    val tooLarge: Boolean = false,
)
