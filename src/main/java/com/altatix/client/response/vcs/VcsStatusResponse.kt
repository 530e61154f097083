package com.altatix.client.response.vcs

/** The repository's state as the VCS panel shows it; `available` is false outside a repository. */
data class VcsStatusResponse(
    val available: Boolean,
    val branch: String? = null,
    val head: VcsCommitLineResponse? = null,
    val state: String = "normal",
    val stateLabel: String? = null,
    val conflicts: List<VcsConflictFileResponse> = emptyList(),
    val changes: List<VcsFileResponse> = emptyList(),
    val unversioned: List<VcsFileResponse> = emptyList(),
    val remoteTracking: String? = null,
    val remote: String? = null,
    val ahead: Int = 0,
    val behind: Int = 0,
    val author: String? = null,
    val commitBlocked: String? = null,
    val mergeMessage: String? = null,
    val fingerprint: String = "",
    val dir: String = "",
)
