package com.altatix.vcs

import com.altatix.client.response.vcs.VcsBranchResponse

/** Orders branches by time, newest first. */
class NewestBranchFirst : Comparator<VcsBranchResponse> {
    override fun compare(a: VcsBranchResponse, b: VcsBranchResponse): Int =
        compareValues(b.time, a.time)
}
