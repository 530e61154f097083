package com.altatix.client.response.vcs

/** The current branch and every local and remote branch, newest first. */
data class VcsBranchesResponse(
    val current: String?,
    val local: List<VcsBranchResponse>,
    val remote: List<VcsBranchResponse>,
)
