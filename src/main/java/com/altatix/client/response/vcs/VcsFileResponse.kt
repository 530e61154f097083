package com.altatix.client.response.vcs

/** A changed file with its added and removed line counts, when they are known. */
data class VcsFileResponse(val path: String, val status: String, val added: Int? = null, val removed: Int? = null)
