package com.altatix.client.response.vcs

/** A conflicted file and Git's kind of conflict. */
data class VcsConflictFileResponse(val path: String, val kind: String)
