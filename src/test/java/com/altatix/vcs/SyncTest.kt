/*
 * Tests VcsManager's fetch, pull, push and outgoing against a real local origin. Most tests start
 * from behindByOne, where a second clone has pushed one commit that the first repository has not
 * fetched. They check result messages, ahead and behind counts, and the code carried by each
 * VcsException.
 */
package com.altatix.vcs

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.codewriter.CodeWriter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class SyncTest {

    /** A repository with an origin, and another person's clone that pushed a commit to it. */
    private fun behindByOne(): Repo {
        // Nothing is fetched after the clone's push, so this repository's origin/main still points
        // at "first" until a test fetches or pulls.
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        // origin() runs before the clone, so the clone starts from "first" and tracks origin,
        // which lets its bare push() go without arguments.
        repo.clone(repo.origin()).apply { commit("theirs", "t.txt" to "t\n"); git.push().call() }
        return repo
    }

    @Test
    fun `fetch updates the remote-tracking refs`() = runBlocking {
        val repo = behindByOne()
        var synced = 0
        // The synced callback counts its calls, and one fetch is expected to fire it exactly once.
        val vcs = VcsManager({ repo.dir }, CodeWriter({ repo.dir }), AiModels(AiSettings()), synced = { synced++ })
        val result = vcs.fetch()
        assertEquals("Fetched origin" to 1, result.message to result.status.behind)
        assertEquals(1, synced)
        // A fresh Repo has no remote, so fetch is expected to fail with NO_REMOTE.
        assertEquals("NO_REMOTE", assertFailsWith<VcsException> { Repo().vcs().fetch() }.code)
    }

    @Test
    fun `pull fast-forwards, or rebases when configured`() = runBlocking {
        val repo = behindByOne()
        assertEquals("Updated to origin/main", repo.vcs().pull().message)
        assertEquals("t\n", repo.read("t.txt"))

        val rebasing = behindByOne()
        // With pull.rebase set and a local "ours" commit, the branches diverge; the expected log
        // puts ours on top of theirs, one ahead and none behind.
        rebasing.git.repository.config.apply { setBoolean("pull", null, "rebase", true); save() }
        rebasing.commit("ours", "o.txt" to "o\n")
        val result = rebasing.vcs().pull()
        assertEquals("Rebased onto origin/main", result.message)
        assertEquals(listOf("ours", "theirs", "first"), rebasing.git.log().call().map { it.shortMessage })
        assertEquals(1 to 0, result.status.ahead to result.status.behind)
    }

    @Test
    fun `push sets the upstream the first time and is never forced`() = runBlocking {
        val repo = behindByOne()
        repo.git.checkout().setCreateBranch(true).setName("topic").call()
        repo.commit("topic", "b.txt" to "b\n")
        // topic has no upstream yet, so pull fails, and the first push is expected to set
        // origin/topic as its tracking branch.
        assertEquals("PULL_NO_UPSTREAM", assertFailsWith<VcsException> { repo.vcs().pull() }.code)
        val result = repo.vcs().push()
        assertEquals("Pushed to origin/topic", result.message)
        assertEquals("origin/topic", result.status.remoteTracking)

        repo.git.checkout().setName("main").call()
        repo.commit("ours", "o.txt" to "o\n")
        // main lacks the clone's "theirs", so a push that is never forced is expected to be
        // rejected.
        assertEquals("PUSH_REJECTED", assertFailsWith<VcsException> { repo.vcs().push() }.code)
    }

    @Test
    fun `outgoing shows the commits a push would carry and why it would not go`() = runBlocking {
        val repo = behindByOne()
        repo.commit("ours", "o.txt" to "o\n")
        val vcs = repo.vcs()
        // Before the fetch, origin/main still shows only "first", so outgoing lists just "ours"
        // and gives no notice; after the fetch it counts one missing commit.
        val ahead = vcs.outgoing()
        assertEquals("main" to "origin/main", ahead.branch to ahead.remote)
        assertEquals(listOf("ours" to listOf("o.txt")), ahead.commits.map { it.subject to it.files })
        assertNull(ahead.notice)
        vcs.fetch()
        val behind = vcs.outgoing()
        assertEquals(
            "origin/main has 1 commit this branch lacks. Pull first; the app never forces a push.", behind.notice,
        )
    }
}
