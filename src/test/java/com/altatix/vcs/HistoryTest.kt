package com.altatix.vcs

import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.response.vcs.VcsFileResponse
import com.altatix.client.response.vcs.VcsRefResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class HistoryTest {

    @Test
    fun `log labels commits, pages and filters`() = runBlocking {
        val repo = Repo()
        val first = repo.commit("first", "a.txt" to "a\n")
        repo.git.tag().setName("v1").setObjectId(first).call()
        repo.git.branchCreate().setName("side").setStartPoint(first).call()
        repo.commit("second", "a.txt" to "b\n")
        val vcs = repo.vcs()

        val page = vcs.log(VcsLogRequest(limit = 1))
        assertEquals(listOf("second"), page.commits.map { it.subject })
        assertEquals(listOf(VcsRefResponse("main", "local", true)), page.commits[0].refs)
        assertTrue(page.more && page.complete)
        val rest = vcs.log(VcsLogRequest(offset = 1))
        assertEquals(listOf(VcsRefResponse("side", "local"), VcsRefResponse("v1", "tag")), rest.commits.single().refs)
        val found = vcs.log(VcsLogRequest(text = "FIRST"))
        assertEquals(listOf(first.name), found.commits.map { it.sha })
        assertFalse(found.complete)
        assertEquals(listOf("first"), vcs.log(VcsLogRequest(branch = "side")).commits.map { it.subject })
        assertEquals("NO_BRANCH", assertFailsWith<VcsException> { vcs.log(VcsLogRequest(branch = "nowhere")) }.code)
        assertEquals("BAD_PATTERN", assertFailsWith<VcsException> { vcs.log(VcsLogRequest(text = "(", regex = true)) }.code)
    }

    @Test
    fun `show gives a commit's message, people and files`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "1\n2\n")
        val commit = repo.commit("Change a\n\nWhy it changed", "a.txt" to "1\nTWO\nTHREE\n", "b.txt" to "b\n")
        val shown = repo.vcs().show(commit.name)
        assertEquals(Triple("Change a", "Why it changed", "Ann"), Triple(shown.subject, shown.body, shown.authorName))
        assertEquals(listOf(VcsFileResponse("a.txt", "modified", 2, 1), VcsFileResponse("b.txt", "added", 1, 0)), shown.files)
        assertEquals("NO_COMMIT", assertFailsWith<VcsException> { repo.vcs().show("0123abcd") }.code)
    }

    @Test
    fun `branches are listed newest first with their upstream`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        repo.origin()
        Thread.sleep(1100)
        repo.git.checkout().setCreateBranch(true).setName("newer").call()
        repo.commit("newer", "a.txt" to "b\n")
        val branches = repo.vcs().branches()
        assertEquals("newer", branches.current)
        assertEquals(listOf("newer", "main"), branches.local.map { it.name })
        assertEquals("origin/main" to 0, branches.local[1].upstream to branches.local[1].ahead)
        assertEquals(listOf("origin/main"), branches.remote.map { it.name })
    }
}
