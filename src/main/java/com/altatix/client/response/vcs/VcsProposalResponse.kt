package com.altatix.client.response.vcs

/** The model's merged lines for one conflict and its reason. */
data class VcsProposalResponse(val text: String, val why: String)
