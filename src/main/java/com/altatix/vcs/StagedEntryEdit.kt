package com.altatix.vcs

import java.time.Instant

import org.eclipse.jgit.dircache.DirCacheEditor
import org.eclipse.jgit.dircache.DirCacheEntry

class VcsRepositorySetEntriesClosure1x1(
    path: String,
    private val staged: VcsRepository.Staged
) : DirCacheEditor.PathEdit(path) {
    override fun apply(entry: DirCacheEntry) {
        entry.fileMode = staged.mode
        entry.setObjectId(staged.id)
        entry.setLength(staged.length)
        entry.setLastModified(Instant.EPOCH)
    }
}
