package com.altatix.client.response.vcs

/** One page of history; `complete` is true when no text or author filter hides commits. */
data class VcsLogResponse(
    val commits: List<VcsLogCommitResponse>,
    val more: Boolean,
    val complete: Boolean,
    val head: String?,
)
