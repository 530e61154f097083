package com.altatix.git

import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.name

/** Finds the Git worktrees directly under an open folder that is not itself in one. */
class GitScopes {

    /** The sorted names of [folder]'s subfolders that hold a `.git`; empty when [folder] lies in a worktree. */
    fun lookup(folder: Path): List<String> {
        if (FileRepositoryBuilder().readEnvironment().findGitDir(folder.toFile()).gitDir != null) return emptyList()
        if (!Files.isDirectory(folder)) return emptyList()
        return Files.list(folder).use { children ->
            children.filter { Files.isDirectory(it) && it.resolve(".git").exists() }.map { it.name }.sorted().toList()
        }
    }
}
