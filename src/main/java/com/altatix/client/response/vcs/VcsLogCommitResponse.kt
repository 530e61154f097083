package com.altatix.client.response.vcs

/** One row of history with the labels of the refs that point at it (time in epoch ms). */
data class VcsLogCommitResponse(
    val sha: String,
    val shortSha: String,
    val parents: List<String>,
    val subject: String,
    val authorName: String,
    val authorEmail: String,
    val authorTime: Long,
    val refs: List<VcsRefResponse>,
)
