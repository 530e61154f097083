/*
 * Passed to a DirCacheEditor, rewrites the index entry at this path with the staged blob's mode,
 * id and length.
 */
package com.altatix.vcs

import java.time.Instant

import org.eclipse.jgit.dircache.DirCacheEditor
import org.eclipse.jgit.dircache.DirCacheEntry

/** Sets one index entry to a [VcsRepository.Staged] blob. */
class StagedEntryEdit(
    path: String,
    private val staged: VcsRepository.Staged
) : DirCacheEditor.PathEdit(path) {
    override fun apply(entry: DirCacheEntry) {
        entry.fileMode = staged.mode
        entry.setObjectId(staged.id)
        entry.setLength(staged.length)
        // Each edited entry gets the same epoch timestamp.
        entry.setLastModified(Instant.EPOCH)
    }
}
