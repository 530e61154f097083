package com.altatix.client.response.vcs

/** A "same" or "conflict" part of a conflicted file; `ready` names a ready answer ("identical", "whitespace"). */
data class VcsSegmentResponse(
    val kind: String,
    val text: String?,
    val ours: String? = null,
    val theirs: String? = null,
    val base: String? = null,
    val index: Int? = null,
    val ready: String? = null,
)
