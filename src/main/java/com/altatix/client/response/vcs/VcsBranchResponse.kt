package com.altatix.client.response.vcs

/** A local or remote branch with its upstream, ahead/behind counts and newest commit (time in epoch ms). */
data class VcsBranchResponse(
    val name: String,
    val remote: Boolean,
    val current: Boolean,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val subject: String,
    val time: Long,
)
