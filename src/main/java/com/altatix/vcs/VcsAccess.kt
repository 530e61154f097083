package com.altatix.vcs

/** One remote's credential. */
data class VcsAccess(val url: String, val username: String, val password: String, val source: String)
