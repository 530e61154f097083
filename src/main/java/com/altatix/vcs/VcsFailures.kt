package com.altatix.vcs

/** Turns a git failure into the one human sentence the UI shows, and logs the rest. */
object VcsFailures {

    /** Logs the sentence with the cause's class and message; the exception carries only the sentence. */
    fun plain(code: String, sentence: String, cause: Throwable, status: Int = 409): VcsException {
        System.err.println("Git: $sentence (${cause::class.simpleName}: ${cause.message})")
        return VcsException(code, sentence, status)
    }
}
