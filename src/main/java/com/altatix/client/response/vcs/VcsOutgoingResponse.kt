package com.altatix.client.response.vcs

/** What a push would carry, where and how it would go, and why it would not go through. */
data class VcsOutgoingResponse(
    val branch: String?,
    val remote: String?,
    val via: String?,
    val commits: List<VcsCommitLineResponse>,
    val behind: Int,
    val notice: String?,
)
