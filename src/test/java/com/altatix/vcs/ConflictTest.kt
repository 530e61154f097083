package com.altatix.vcs

import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsResolveRequest
import com.altatix.client.response.vcs.VcsSegmentResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class ConflictTest {

    @Test
    fun `conflict names both sides and splits the file into segments`() = runBlocking {
        val repo = Repo().conflicted()
        val status = repo.vcs().status()
        assertEquals("merging" to "Resolve the 1 conflict first.", status.state to status.commitBlocked)
        val commit = VcsCommitRequest(listOf("a.txt"), "Merge")
        assertEquals("COMMIT_BLOCKED", assertFailsWith<VcsException> { repo.vcs().commit(commit) }.code)
        val conflict = repo.vcs().conflict("a.txt")
        assertEquals("both-modified", conflict.kind)
        assertEquals(listOf("main", "ours"), listOf(conflict.ours.label) + conflict.ours.commits.map { it.subject })
        assertEquals(listOf("feature", "theirs"), listOf(conflict.theirs.label) + conflict.theirs.commits.map { it.subject })
        assertEquals(
            listOf(
                VcsSegmentResponse("conflict", null, "ONE\n", "Uno\n", "one\n", 0),
                VcsSegmentResponse("same", "two\n"),
                VcsSegmentResponse("conflict", "THREE\n", "THREE\n", "THREE \n", "three\n", 1, "whitespace"),
            ),
            conflict.segments,
        )
        assertEquals("NOT_CONFLICTED", assertFailsWith<VcsException> { Repo().conflicted().vcs().conflict("b.txt") }.code)
    }

    @Test
    fun `a file both sides added reads as a conflict without a base`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        repo.git.checkout().setCreateBranch(true).setName("feature").call()
        repo.commit("theirs", "n.txt" to "same\nfeature\n")
        repo.git.checkout().setName("main").call()
        repo.commit("ours", "n.txt" to "same\nmain\n")
        repo.git.merge().include(repo.git.repository.resolve("feature")).call()
        val conflict = repo.vcs().conflict("n.txt")
        assertEquals("both-added", conflict.kind)
        assertEquals(listOf(VcsSegmentResponse("same", "same\n"), VcsSegmentResponse("conflict", null, "main\n", "feature\n", null, 0)), conflict.segments)
    }

    @Test
    fun `resolve writes the merged text or one side and marks it resolved`() = runBlocking {
        val repo = Repo().conflicted()
        val vcs = repo.vcs()
        assertEquals("RESOLVE_HOW", assertFailsWith<VcsException> { vcs.resolve(VcsResolveRequest("a.txt", "x\n", "ours")) }.code)
        val marked = VcsResolveRequest("a.txt", "<<<<<<< HEAD\nONE\n=======\nUno\n>>>>>>> feature\n")
        assertEquals("RESOLVE_MARKERS", assertFailsWith<VcsException> { vcs.resolve(marked) }.code)
        val result = vcs.resolve(VcsResolveRequest("a.txt", "One\ntwo\nthree\n"))
        assertEquals("Resolved a.txt · every conflict is settled", result.message)
        assertEquals("One\ntwo\nthree\n", repo.read("a.txt"))
        assertEquals(emptyList(), result.status.conflicts)
        assertEquals(null, result.status.commitBlocked)

        val other = Repo().conflicted()
        other.vcs().resolve(VcsResolveRequest("a.txt", side = "theirs"))
        assertEquals("Uno\ntwo\nTHREE \n", other.read("a.txt"))
        assertEquals(emptyList(), other.git.status().call().conflicting.toList())
    }

    @Test
    fun `abort puts a conflicted merge back to HEAD`() = runBlocking {
        val repo = Repo().conflicted()
        val result = repo.vcs().abort()
        assertEquals("normal", result.status.state)
        assertEquals("ONE\ntwo\nTHREE\n", repo.read("a.txt"))
        assertEquals("NOTHING_TO_ABORT", assertFailsWith<VcsException> { repo.vcs().abort() }.code)
        repo.git.repository.directory.resolve("BISECT_LOG").writeText("git bisect start\n")
        repo.write("s.txt" to "staged\n")
        repo.git.add().addFilepattern("s.txt").call()
        assertEquals("NOTHING_TO_ABORT", assertFailsWith<VcsException> { repo.vcs().abort() }.code)
        assertEquals("bisecting" to setOf("s.txt"), repo.vcs().status().state to repo.git.status().call().added)
    }

    @Test
    fun `continueRebase goes on once the conflict is resolved`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        repo.clone(repo.origin()).apply { commit("theirs", "a.txt" to "theirs\n"); git.push().call() }
        repo.git.repository.config.apply { setBoolean("pull", null, "rebase", true); save() }
        repo.commit("ours", "a.txt" to "ours\n")
        val vcs = repo.vcs()
        assertEquals("Rebasing onto origin/main stopped at a conflict: resolve it, then Continue rebase", vcs.pull().message)
        vcs.resolve(VcsResolveRequest("a.txt", "both\n"))
        val result = vcs.continueRebase()
        assertEquals("Rebase finished" to "normal", result.message to result.status.state)
        assertEquals(listOf("ours", "theirs", "first"), repo.git.log().call().map { it.shortMessage })
        assertEquals("both\n", repo.read("a.txt"))
    }
}
