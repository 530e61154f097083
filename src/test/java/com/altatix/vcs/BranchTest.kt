package com.altatix.vcs

import com.altatix.client.request.vcs.VcsBranchRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class BranchTest {

    /** A repository whose origin has a branch `x` that it has not fetched. */
    private fun withRemoteBranch(): Repo {
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        repo.clone(repo.origin()).apply {
            git.checkout().setCreateBranch(true).setName("x").call()
            commit("on x", "x.txt" to "x\n")
            git.push().add("x").call()
        }
        return repo
    }

    @Test
    fun `checking out a remote branch makes a tracking branch`() = runBlocking {
        val repo = withRemoteBranch()
        val vcs = repo.vcs()
        assertEquals("NO_BRANCH", assertFailsWith<VcsException> { vcs.checkout("origin/x") }.code)
        vcs.fetch()
        val result = vcs.checkout("origin/x")
        assertEquals("Checked out x", result.message)
        assertEquals("origin/x", result.status.remoteTracking)
        assertEquals("x\n", repo.read("x.txt"))
    }

    @Test
    fun `switchTo fetches once when the branch is missing`() = runBlocking {
        val vcs = withRemoteBranch().vcs()
        assertEquals("x", vcs.switchTo("origin/x"))
        assertNull(vcs.switchTo("origin/nowhere"))
    }

    @Test
    fun `createBranch makes a branch from a revision`() = runBlocking {
        val repo = Repo()
        val first = repo.commit("first", "a.txt" to "a\n")
        repo.commit("second", "a.txt" to "b\n")
        val vcs = repo.vcs()
        val result = vcs.createBranch(VcsBranchRequest("topic", first.name, checkout = true))
        assertEquals("Made and checked out topic", result.message)
        assertEquals("topic" to "first", result.status.branch to result.status.head?.subject)
        assertEquals("BAD_BRANCH", assertFailsWith<VcsException> { vcs.createBranch(VcsBranchRequest("no..dots")) }.code)
    }
}
