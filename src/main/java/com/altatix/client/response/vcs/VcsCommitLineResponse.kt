package com.altatix.client.response.vcs

/** One commit in a line: its message, author, time (epoch ms), whether it is pushed, and its files. */
data class VcsCommitLineResponse(
    val sha: String,
    val shortSha: String,
    val subject: String,
    val body: String,
    val author: String,
    val time: Long,
    val pushed: Boolean,
    val files: List<String>,
)
