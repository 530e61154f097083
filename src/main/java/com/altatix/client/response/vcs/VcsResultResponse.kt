package com.altatix.client.response.vcs

/** What an operation did, as a sentence, and the status after it. */
data class VcsResultResponse(
    val message: String,
    val status: VcsStatusResponse,
    val commit: String? = null,
    val pushError: String? = null,
)
