package com.altatix.client.response.vcs

/** One conflicted file: its kind, the two sides, and its same/conflict segments. */
data class VcsConflictResponse(
    val path: String,
    val kind: String,
    val ours: VcsSideResponse,
    val theirs: VcsSideResponse,
    val segments: List<VcsSegmentResponse>,
    val binary: Boolean,
)
