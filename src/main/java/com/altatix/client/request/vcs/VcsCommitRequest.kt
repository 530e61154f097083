package com.altatix.client.request.vcs

import com.altatix.client.response.LineEditResponse

/** A commit of the checked paths; `leftOut` holds, by path, the edits that stay out of it. */
data class VcsCommitRequest(
    val paths: List<String>,
    val message: String,
    val amend: Boolean = false,
    val push: Boolean = false,
    val leftOut: Map<String, List<LineEditResponse>> = emptyMap(),
)
