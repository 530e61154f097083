package com.altatix.staticanalysis

/** A changed file's lines and the 1-based numbers of the lines the change added. */
data class ChangedFile(val path: String, val lines: List<String>, val added: Set<Int>)
