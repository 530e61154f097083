/*
 * Tests VcsManager's working-copy operations: status, diff, partial and amended commits with an
 * optional push, undo of the last commit, and rollback. Each test builds a Repo, changes files on
 * disk or in the index, calls the manager, and checks the returned status and message. Each test
 * also reads the repository back through JGit, using committed to read a file as stored in HEAD's
 * tree.
 */
package com.altatix.vcs

import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.vcs.VcsFileResponse
import java.nio.file.Files
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.treewalk.TreeWalk

class WorkingCopyTest {

    /**
     * Reads a path's bytes from the tree of HEAD's newest commit, so a test can compare what was
     * committed with what stays on disk.
     */
    private fun Repo.committed(path: String): String {
        val head = git.log().setMaxCount(1).call().first()
        return TreeWalk.forPath(git.repository, path, head.tree).use { String(git.repository.open(it.getObjectId(0)).bytes) }
    }

    @Test
    fun `status lists changes with line counts and ahead and behind`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "1\n2\n")
        val origin = repo.origin()
        repo.clone(origin).apply { commit("theirs", "t.txt" to "t\n"); git.push().call() }
        // Local "ours" plus the fetched "theirs" give one commit ahead and one behind.
        repo.commit("ours", "o.txt" to "o\n")
        repo.git.fetch().call()
        // a.txt goes from "1,2" to "1,TWO,3": two lines added and one removed, hence (2, 1).
        // new.txt is staged and shows as added, while loose.txt is never staged and shows as
        // unversioned.
        repo.write("a.txt" to "1\nTWO\n3\n", "new.txt" to "n\n", "loose.txt" to "l\n")
        repo.git.add().addFilepattern("new.txt").call()

        val status = repo.vcs().status()
        assertEquals("main" to "ours", status.branch to status.head?.subject)
        assertEquals(listOf(VcsFileResponse("a.txt", "modified", 2, 1), VcsFileResponse("new.txt", "added", 1, 0)), status.changes)
        assertEquals(listOf(VcsFileResponse("loose.txt", "unversioned", 1, 0)), status.unversioned)
        assertEquals(Triple("origin/main", 1, 1), Triple(status.remoteTracking, status.ahead, status.behind))
        assertEquals("Ann <ann@example.com>", status.author)
        assertNull(status.commitBlocked)
        // A folder with no repository is expected to report status as unavailable rather than
        // throw.
        assertFalse(repo.vcs(at = Files.createTempDirectory("plain")).status().available)
    }

    @Test
    fun `a folder holding a repository opens it under its folder name`() = runBlocking {
        val parent = Files.createTempDirectory("parent")
        // The repository lives in parent/app, so a manager opened at parent should name it "app"
        // and prefix its paths with "app/".
        val repo = Repo(Git.init().setInitialBranch("main").setDirectory(parent.resolve("app").toFile()).call())
        repo.commit("first", "a.txt" to "a\n")
        repo.write("a.txt" to "b\n")
        val status = repo.vcs(at = parent).status()
        assertEquals("app" to listOf("app/a.txt"), status.dir to status.changes.map { it.path })
    }

    @Test
    fun `diff gives 1-based edits and refuses a path outside the folder`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "1\n2\n3\n")
        repo.write("a.txt" to "1\nTWO\n3\n4\n")
        val diff = repo.vcs().diff("a.txt")
        assertEquals("modified" to "1\n2\n3\n", diff.status to diff.base)
        assertEquals(listOf(LineEditResponse(2, 1, 2, 1), LineEditResponse(4, 0, 4, 1)), diff.edits)
        // "../x" climbs out of the folder, so diff is expected to refuse it with BAD_PATH.
        assertEquals("BAD_PATH", assertFailsWith<VcsException> { repo.vcs().diff("../x") }.code)
    }

    @Test
    fun `commit takes the checked files only and can amend`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        repo.write("a.txt" to "A\n", "b.txt" to "b\n")
        val vcs = repo.vcs()
        // Only a.txt is checked, so b.txt stays unversioned; the message quotes the first 8
        // characters of the commit id and only the subject line, not the body.
        val result = vcs.commit(VcsCommitRequest(listOf("a.txt"), "Change a\n\nBody"))
        assertEquals("Committed ${result.commit!!.take(8)} “Change a”", result.message)
        assertEquals(listOf("b.txt"), result.status.unversioned.map { it.path })
        // Amending replaces the head commit, so the log still holds two commits and HEAD now
        // contains b.txt.
        val amended = vcs.commit(VcsCommitRequest(listOf("b.txt"), "Change a and b", amend = true))
        assertEquals("Change a and b", amended.status.head?.subject)
        assertEquals(2, repo.git.log().call().count())
        assertEquals("b\n", repo.committed("b.txt"))
        // A blank message fails first; a second commit of a.txt, with its change already
        // committed, is expected to fail as COMMIT_STALE.
        assertEquals("COMMIT_MESSAGE_EMPTY", assertFailsWith<VcsException> { vcs.commit(VcsCommitRequest(listOf("a.txt"), " ")) }.code)
        assertEquals("COMMIT_STALE", assertFailsWith<VcsException> { vcs.commit(VcsCommitRequest(listOf("a.txt"), "Again")) }.code)
    }

    @Test
    fun `a partial commit leaves the left-out edit in the working copy only`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "1\n2\n3\n4\n5\n")
        repo.write("a.txt" to "ONE\n2\n3\n4\nFIVE\n")
        val vcs = repo.vcs()
        val (first, last) = vcs.diff("a.txt").edits
        val result = vcs.commit(VcsCommitRequest(listOf("a.txt"), "First line", leftOut = mapOf("a.txt" to listOf(last))))
        assertEquals(LineEditResponse(1, 1, 1, 1), first)
        assertEquals("ONE\n2\n3\n4\n5\n", repo.committed("a.txt"))
        assertEquals("ONE\n2\n3\n4\nFIVE\n", repo.read("a.txt"))
        assertEquals(listOf(VcsFileResponse("a.txt", "modified", 1, 1)), result.status.changes)
    }

    @Test
    fun `commit with push pushes it`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        val origin = repo.origin()
        repo.write("a.txt" to "b\n")
        // origin was set up before the edit, so main tracks origin/main and the push is expected
        // to move origin's main to the new commit.
        val result = repo.vcs().commit(VcsCommitRequest(listOf("a.txt"), "Second", push = true))
        assertTrue(result.message.endsWith(" · Pushed to origin/main"), result.message)
        assertNull(result.pushError)
        assertEquals(result.commit, Git.open(origin.toFile()).repository.resolve("main").name)
    }

    @Test
    fun `undo puts the last commit back in the working copy unless moved or pushed`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        val second = repo.commit("second", "a.txt" to "b\n")
        // origin() pushes main at "second", so "second" is published while "third" exists only
        // locally.
        repo.origin()
        val third = repo.commit("third", "a.txt" to "c\n")
        val vcs = repo.vcs()
        // "second" is not the head commit, so undo is expected to refuse it as moved; once "third"
        // is undone, "second" is head but already pushed.
        assertEquals("UNDO_MOVED", assertFailsWith<VcsException> { vcs.undoCommit(second.name) }.code)
        val result = vcs.undoCommit(third.name)
        assertEquals("second", result.status.head?.subject)
        assertEquals(listOf("a.txt"), result.status.changes.map { it.path })
        assertEquals("c\n", repo.read("a.txt"))
        assertEquals("UNDO_PUSHED", assertFailsWith<VcsException> { vcs.undoCommit(second.name) }.code)
    }

    @Test
    fun `rollback restores text and binaries and only unstages added files`() = runBlocking {
        val repo = Repo()
        val binary = byteArrayOf(0, 1, 2)
        // b.bin is written before the first commit, so its three bytes are committed and then
        // overwritten.
        repo.dir.resolve("b.bin").writeBytes(binary)
        repo.commit("first", "a.txt" to "a\n", "d.txt" to "d\n")
        // a.txt is changed, d.txt deleted, b.bin rewritten and n.txt newly added, giving three
        // tracked files to restore and one added file only to unstage.
        repo.write("a.txt" to "changed\n", "n.txt" to "n\n")
        repo.dir.resolve("b.bin").writeBytes(byteArrayOf(9, 0))
        repo.dir.resolve("d.txt").deleteExisting()
        repo.git.add().addFilepattern("n.txt").call()

        val result = repo.vcs().rollback(listOf("a.txt", "d.txt", "b.bin", "n.txt"))
        assertEquals("Rolled back 3 files · n.txt stays on disk, no longer added", result.message)
        assertEquals("a\n" to "d\n", repo.read("a.txt") to repo.read("d.txt"))
        assertContentEquals(binary, repo.dir.resolve("b.bin").readBytes())
        assertTrue(repo.dir.resolve("n.txt").exists())
        assertEquals(emptyList(), result.status.changes)
        assertEquals(listOf("n.txt"), result.status.unversioned.map { it.path })
        // After the rollback a.txt matches HEAD, so rolling it back again is expected to fail with
        // ROLLBACK_NOTHING.
        assertEquals("ROLLBACK_NOTHING", assertFailsWith<VcsException> { repo.vcs().rollback(listOf("a.txt")) }.code)
    }
}
