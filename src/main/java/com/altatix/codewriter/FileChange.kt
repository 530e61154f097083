package com.altatix.codewriter

/**
 * One file to write, relative to the open folder: [expected] is the text read before (null: no file),
 * [next] the text to write (null: the file goes away).
 */
data class FileChange(val path: String, val expected: String?, val next: String?)
