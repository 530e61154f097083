package com.altatix.vcs

import com.altatix.ai.AiFailure
import com.altatix.ai.AiSettings
import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.stubs.ModelServer
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AiTest {
    private val server = ModelServer()
    private val ai = AiSettings(server.baseUrl, "stand-in", "key")

    @AfterTest
    fun stop() = server.close()

    @Test
    fun `message asks the model in the repository's own style`() = runBlocking {
        val repo = Repo()
        repo.commit("feat: start", "a.txt" to "a\n")
        repo.commit("fix(core): mend a", "a.txt" to "b\n")
        repo.write("a.txt" to "c\n", "b.txt" to "b\n")
        assertEquals("AI_OFF", assertFailsWith<AiFailure> { repo.vcs().message(listOf("a.txt")) }.code)
        val vcs = repo.vcs(ai)
        assertEquals("COMMIT_NOTHING", assertFailsWith<VcsException> { vcs.message(emptyList()) }.code)
        val message = vcs.message(listOf("a.txt", "b.txt"))
        assertTrue("a.txt (modified)" in message.text && "b.txt (unversioned)" in message.text, message.text)
        assertTrue(message.style.startsWith("Conventional Commits"), message.style)
    }

    @Test
    fun `propose gives the model's merge of one conflict`() = runBlocking {
        val vcs = Repo().conflicted().vcs(ai)
        val proposal = vcs.propose(VcsProposalRequest("a.txt", 0))
        assertEquals("ONE\nUno\n", proposal.text)
        assertEquals("Ours keeps its lines and theirs adds 1 more.", proposal.why)
        assertEquals("NO_CONFLICT", assertFailsWith<VcsException> { vcs.propose(VcsProposalRequest("a.txt", 5)) }.code)
    }

    @Test
    fun `a model that can't be reached fails plainly`() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        val repo = Repo()
        repo.commit("first", "a.txt" to "a\n")
        repo.write("a.txt" to "b\n")
        val failure = assertFailsWith<AiFailure> { repo.vcs(AiSettings("http://127.0.0.1:$port/v1")).message(listOf("a.txt")) }
        assertEquals("AI_FAILED", failure.code)
    }
}
