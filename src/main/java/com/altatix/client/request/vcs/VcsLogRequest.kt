package com.altatix.client.request.vcs

/** A page of history, filtered by text, author, time (epoch ms), paths or branch. */
data class VcsLogRequest(
    val limit: Int = 100,
    val offset: Int = 0,
    val branch: String? = null,
    val paths: List<String> = emptyList(),
    val text: String = "",
    val author: String? = null,
    val since: Long? = null,
    val regex: Boolean = false,
    val matchCase: Boolean = false,
)
