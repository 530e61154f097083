package com.altatix.client.response.vcs

/** One side of a conflict: its name, commit, the commits that touched the file, and whether the file is gone there. */
data class VcsSideResponse(
    val label: String,
    val sha: String?,
    val commits: List<VcsCommitLineResponse>,
    val missing: Boolean,
)
