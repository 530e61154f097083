package com.altatix.staticanalysis.pattern

/**
 * A line pattern worth a finding in files ending with one of [extensions] (every file when empty); with
 * [inTests] false it is passed over in test files.
 */
data class PatternRule(
    val id: String,
    val title: String,
    val severity: String,
    val pattern: Regex,
    val message: String,
    val extensions: Set<String>,
    val inTests: Boolean = true,
)
