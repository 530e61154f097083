package com.altatix.codewriter

/** What a write did: all or nothing, with the changes whose file no longer held their expected text. */
data class WriteOutcome(val complete: Boolean, val conflicts: List<FileChange>, val untouched: List<String>)
