package com.altatix.vcs

/** A failed git operation, stated as a sentence, with a code and an HTTP status. */
class VcsException(
    val code: String,
    override val message: String,
    val status: Int = 400,
) : RuntimeException(message)
