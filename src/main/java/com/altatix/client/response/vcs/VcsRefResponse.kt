package com.altatix.client.response.vcs

/** A label on a commit: a branch, a remote branch, a tag or HEAD. */
data class VcsRefResponse(val name: String, val kind: String, val current: Boolean = false)
