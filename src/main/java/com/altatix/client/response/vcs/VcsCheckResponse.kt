package com.altatix.client.response.vcs

/** One pre-commit finding on a 1-based line, with its rule and severity. */
data class VcsCheckResponse(
    val file: String,
    val line: Int,
    val rule: String,
    val title: String,
    val message: String,
    val severity: String,
)
