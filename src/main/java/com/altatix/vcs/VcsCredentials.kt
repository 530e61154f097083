package com.altatix.vcs

/** Looks up the credential for a remote, or null when there is none. */
fun interface VcsCredentials {
    fun access(remoteUrl: String?): VcsAccess?

    companion object {
        val NONE = VcsCredentials { null }
    }
}
