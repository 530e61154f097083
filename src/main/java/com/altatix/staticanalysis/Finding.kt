package com.altatix.staticanalysis

/** One thing an analyzer found on a 1-based line of a file. */
data class Finding(
    val file: String,
    val line: Int,
    val rule: String,
    val title: String,
    val message: String,
    val severity: String,
)
