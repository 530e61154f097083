/*
 * Test fixture that builds a throwaway JGit repository on branch main in a temp folder and hands
 * out VcsManager instances pointed at it. Helpers write files, commit everything, set up a merge
 * conflict, publish main to a bare origin with tracking config, or clone that origin as a second
 * Repo so a test can push from there and leave the first behind. Call commit before origin,
 * because origin pushes main and main only exists once there is a commit.
 */
package com.altatix.vcs

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.codewriter.CodeWriter
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.revwalk.RevCommit

/** A repository a test makes with JGit, with a repo-local user, and the editor's [VcsManager] on it. */
class Repo(val git: Git = Git.init().setInitialBranch("main").setDirectory(Files.createTempDirectory("repo").toFile()).call()) {
    val dir: Path = git.repository.workTree.toPath()

    init {
        git.repository.config.apply {
            setString("user", null, "name", "Ann")
            setString("user", null, "email", "ann@example.com")
            save()
        }
    }

    /**
     * at lets a test point the manager at another folder, such as a parent of the worktree or a
     * folder with no repository.
     */
    fun vcs(ai: AiSettings = AiSettings(), at: Path = dir) = VcsManager({ at }, CodeWriter({ at }), AiModels(ai))

    /**
     * Parent folders are created first, so nested paths like "sub/x.txt" can be written.
     */
    fun write(vararg files: Pair<String, String>) = files.forEach { (path, text) ->
        dir.resolve(path).also { Files.createDirectories(it.parent) }.writeText(text)
    }

    fun read(path: String) = dir.resolve(path).readText()

    /** Writes [files] and commits everything. */
    fun commit(message: String, vararg files: Pair<String, String>): RevCommit {
        write(*files)
        // The "." pattern stages every file in the worktree, not only [files].
        git.add().addFilepattern(".").call()
        return git.commit().setMessage(message).call()
    }

    /** main and feature change a.txt's first and last lines apart; merging feature into main conflicts. */
    fun conflicted(): Repo {
        commit("base", "a.txt" to "one\ntwo\nthree\n")
        git.branchCreate().setName("feature").call()
        commit("ours", "a.txt" to "ONE\ntwo\nTHREE\n")
        git.checkout().setName("feature").call()
        // The trailing space keeps theirs' third line different from ours' THREE, so both the
        // first and third lines conflict.
        commit("theirs", "a.txt" to "Uno\ntwo\nTHREE \n")
        git.checkout().setName("main").call()
        // The merge result is ignored, and the conflicted state is left in the working copy and
        // index.
        git.merge().include(git.repository.resolve("feature")).call()
        return this
    }

    /** A bare origin holding main, which tracks it. */
    fun origin(): Path {
        val bare = Files.createTempDirectory("origin")
        Git.init().setBare(true).setInitialBranch("main").setDirectory(bare.toFile()).call().close()
        // The push goes by URL because no remote named origin exists yet; the config below then
        // makes main track origin/main, and the fetch creates the remote-tracking refs that ahead
        // and behind counts use.
        git.push().setRemote(bare.toUri().toString()).add("main").call()
        git.repository.config.apply {
            setString("remote", "origin", "url", bare.toUri().toString())
            setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*")
            setString("branch", "main", "remote", "origin")
            setString("branch", "main", "merge", "refs/heads/main")
            save()
        }
        git.fetch().setRemote("origin").call()
        return bare
    }

    /** Another person's clone of [origin]. */
    fun clone(origin: Path) =
        Repo(Git.cloneRepository().setURI(origin.toUri().toString()).setDirectory(Files.createTempDirectory("clone").toFile()).call())
}
