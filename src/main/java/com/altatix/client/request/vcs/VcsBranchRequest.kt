package com.altatix.client.request.vcs

/** A new branch from a revision (HEAD when none), checked out or not. */
data class VcsBranchRequest(val name: String, val from: String? = null, val checkout: Boolean = true)
