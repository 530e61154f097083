package com.altatix.client.response.vcs

/** One commit in full: message, people, times (epoch ms) and its files with line counts. */
data class VcsCommitDetailResponse(
    val sha: String,
    val shortSha: String,
    val parents: List<String>,
    val subject: String,
    val body: String,
    val authorName: String,
    val authorEmail: String,
    val authorTime: Long,
    val committerName: String,
    val committerTime: Long,
    val files: List<VcsFileResponse>,
)
