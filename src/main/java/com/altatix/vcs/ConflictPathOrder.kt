/*
 * Sorts conflict file responses by path in ascending natural order.
 */
package com.altatix.vcs

import com.altatix.client.response.vcs.VcsConflictFileResponse

/** Orders conflicting files by path. */
class ConflictPathOrder : Comparator<VcsConflictFileResponse> {
    /**
     * compareValues puts a null path first.
     */
    override fun compare(a: VcsConflictFileResponse, b: VcsConflictFileResponse): Int =
        compareValues(a.path, b.path)
}
