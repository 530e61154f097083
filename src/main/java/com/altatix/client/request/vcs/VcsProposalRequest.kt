package com.altatix.client.request.vcs

/** The conflict, by its index, to ask the model about. */
data class VcsProposalRequest(val path: String, val index: Int)
