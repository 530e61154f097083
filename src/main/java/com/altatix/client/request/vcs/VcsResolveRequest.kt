package com.altatix.client.request.vcs

/** A conflict settled with merged text or with one side, `ours` or `theirs`. */
data class VcsResolveRequest(val path: String, val text: String? = null, val side: String? = null)
