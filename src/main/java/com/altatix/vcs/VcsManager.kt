package com.altatix.vcs

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.Json
import com.altatix.client.request.vcs.VcsBranchRequest
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.client.request.vcs.VcsResolveRequest
import com.altatix.client.response.vcs.VcsBranchesResponse
import com.altatix.client.response.vcs.VcsChecksResponse
import com.altatix.client.response.vcs.VcsCommitDetailResponse
import com.altatix.client.response.vcs.VcsConflictResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import com.altatix.client.response.vcs.VcsLogResponse
import com.altatix.client.response.vcs.VcsMessageResponse
import com.altatix.client.response.vcs.VcsOutgoingResponse
import com.altatix.client.response.vcs.VcsProposalResponse
import com.altatix.client.response.vcs.VcsResultResponse
import com.altatix.client.response.vcs.VcsSideResponse
import com.altatix.client.response.vcs.VcsStatusResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.FileChange
import com.altatix.git.GitScopes
import com.altatix.git.LineEdit
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.jgit.api.CheckoutCommand
import org.eclipse.jgit.diff.RawText

/**
 * Git operations for the VCS panel.
 *
 * Working-tree text is written through [CodeWriter], so the open editor follows the change. Those
 * writes are [com.altatix.codewriter.Author.USER]; the model only proposes, through [message] and
 * [propose].
 */
@Suppress("TooManyFunctions")
class VcsManager(
    private val root: () -> Path?,
    private val writer: CodeWriter,
    private val models: AiModels,
    private val credentials: VcsCredentials = VcsCredentials.NONE,
    private val checks: CommitChecks = CommitChecks(),
    private val scopes: GitScopes = GitScopes(),

    /** Called after a fetch, a pull or a push. */
    private val synced: () -> Unit = {},
) {
    /**
     * One write at a time: interleaved, a second write would see the first half-done and write
     * over it. Reads never take this.
     */
    private val writing = Mutex()

    // Unlike [repo], no folder or no repository is not an error here: the panel just shows Git as
    // unavailable.
    suspend fun status(): VcsStatusResponse {
        val folder = root() ?: return VcsStatusResponse(available = false)
        return runInterruptible(Dispatchers.IO) {
            val dir = dir(folder)
            // The repository directory that was used is returned with the status.
            VcsRepository.open(folder, dir)?.use { it.status().copy(dir = dir) }
        } ?: VcsStatusResponse(available = false)
    }

    suspend fun diff(path: String): VcsDiffResponse = repo { it.diff(path) }

    suspend fun commit(request: VcsCommitRequest): VcsResultResponse =
        write { vcs ->
            val leftOut =
                request.leftOut.mapValues { (_, changes) ->
                    changes.map {
                        LineEdit(it.baseStart, it.baseLines, it.headStart, it.headLines)
                    }
                }
            val sha = vcs.commit(request.paths, request.message, request.amend, leftOut)
            // An empty message still gives one line, so first() does not throw; the subject is
            // then "".
            val subject = request.message.trim().lineSequence().first()
            val headline =
                (if (request.amend) "Amended" else "Committed") + " " + sha.take(VcsRepository.SHORT) + " “" + subject + "”"
            if (!request.push) return@write VcsResultResponse(headline, vcs.status(), commit = sha)
            // The commit stands whatever the push does; a failed push is reported alongside it.
            val pushed = runCatching { VcsSync(vcs, credentials).push() }
            // On success the headline gains the push message, as in "Committed abc1234 “fix” ·
            // <push message>"; on failure it stays as it is.
            val message = pushed.map { headline + " · " + it }.getOrDefault(headline)
            VcsResultResponse(
                message, vcs.status(), commit = sha,
                pushError = pushed.exceptionOrNull()?.let { (it as? VcsException)?.message ?: "Not pushed." },
            )
        }

    suspend fun undoCommit(sha: String): VcsResultResponse =
        write { vcs ->
            vcs.undoCommit(sha)
            VcsResultResponse(
                "Undid " + sha.take(VcsRepository.SHORT) + ": its changes are back in the working copy",
                vcs.status(),
            )
        }

    /**
     * Put [paths] back to `HEAD`, on disk and in the open editor.
     *
     * Added files are only unstaged and stay on disk. Binary files are restored from the index.
     * Text goes through [CodeWriter.apply], so a file that changed underneath this is refused
     * rather than overwritten.
     */
    suspend fun rollback(paths: List<String>): VcsResultResponse =
        writing.withLock {
            val folder = root() ?: throw VcsException("NO_WORKSPACE", "Open a folder first.")
            val (changes, binaryPaths, created) =
                runInterruptible(Dispatchers.IO) {
                    open(folder).use { vcs ->
                        val byPath = vcs.status(0).changes.associateBy { it.path }
                        // Paths that are not changed, or are given twice, are dropped quietly;
                        // only an empty result is an error.
                        val targets = paths.distinct().mapNotNull { byPath[it] }
                        if (targets.isEmpty()) {
                            throw VcsException(
                                "ROLLBACK_NOTHING", "None of those files differ from HEAD.", status = 409,
                            )
                        }
                        // Unstage first, so the index and the working copy end at the same version.
                        vcs.unstage(targets.map { it.path })
                        // Added files have nothing in HEAD to restore, so the unstage above is all
                        // they get.
                        val created = targets.filter { it.status == "added" }.map { it.path }
                        val restored = targets.filter { it.status != "added" }
                        // A path whose HEAD text cannot be read as text counts as binary; such
                        // paths never reach the editor write.
                        val (text, binary) = restored.partition { runCatching { vcs.headText(it.path) }.isSuccess }
                        val files =
                            text.map { FileChange(it.path, current(folder, it.path), vcs.headText(it.path)) }
                        val binaryPaths = binary.map { it.path }
                        // Binary files have no text for the editor, so they come back from the index.
                        vcs.restoreFromIndex(binaryPaths)
                        Triple(files, binaryPaths, created)
                    }
                }
            if (changes.isNotEmpty()) {
                val outcome = writer.apply(changes, Author.USER)
                if (!outcome.complete) {
                    // By now the unstage and the binary restore have already happened; only the
                    // text writes were refused. Both conflicting and untouched paths are named.
                    val failed = outcome.conflicts.map { it.path } + outcome.untouched
                    throw VcsException(
                        "ROLLBACK_RACE", failed.joinToString() + " changed while rolling back. "
                            + "Look at it and try again.", status = 409,
                    )
                }
            }
            val summary = buildList {
                val returned = changes.size + binaryPaths.size
                if (returned > 0) {
                    // Text and binary files count together: two text files and one binary give
                    // "Rolled back 3 files".
                    add("Rolled back $returned file${if (returned == 1) "" else "s"}")
                }
                if (created.isNotEmpty()) {
                    // With one file the verb is "stays", with more "stay".
                    add(created.joinToString() + " stay${if (created.size == 1) "s" else ""} on disk, no longer added")
                }
            }.joinToString(" · ")
            // Reads the state after the rollback.
            VcsResultResponse(summary, status())
        }

    suspend fun log(request: VcsLogRequest): VcsLogResponse = repo { VcsLog(it).read(request) }

    suspend fun show(sha: String): VcsCommitDetailResponse = repo { VcsLog(it).show(sha) }

    suspend fun branches(): VcsBranchesResponse = repo { it.branches() }

    suspend fun checkout(name: String): VcsResultResponse =
        write { vcs ->
            vcs.checkout(name)
            // A detached HEAD has no branch name, so the requested name is shown.
            VcsResultResponse("Checked out " + (vcs.branch() ?: name), vcs.status())
        }

    /**
     * Check out [name], fetching first when there is no such branch yet.
     *
     * `null` when the fetch fails or the branch is still missing after it.
     */
    suspend fun switchTo(name: String): String? {
        try {
            return switchOnce(name)
        } catch (missing: VcsException) {
            // Only a missing branch is worth a fetch; any other checkout failure goes to the
            // caller unchanged.
            if (missing.code != "NO_BRANCH") throw missing
        }
        // switchOnce and fetch each take [writing] on their own. Kotlin's Mutex is not reentrant,
        // so fetching inside a write block would hang, and another write may run between the
        // attempts.
        try {
            fetch()
        } catch (failed: VcsException) {
            // A failed fetch is answered with null rather than an error, as the contract above
            // says.
            return null
        }
        return try {
            switchOnce(name)
        } catch (unknown: VcsException) {
            if (unknown.code != "NO_BRANCH") throw unknown
            null
        }
    }

    suspend fun createBranch(request: VcsBranchRequest): VcsResultResponse =
        write { vcs ->
            vcs.createBranch(request.name, request.from, request.checkout)
            val where =
                if (request.checkout) "Made and checked out ${request.name.trim()}" else "Made ${request.name.trim()}"
            VcsResultResponse(where, vcs.status())
        }

    suspend fun fetch(): VcsResultResponse =
        write { vcs ->
            val message = VcsSync(vcs, credentials).fetch()
            synced()
            VcsResultResponse(message, vcs.status())
        }

    suspend fun pull(): VcsResultResponse =
        write { vcs ->
            val message = VcsSync(vcs, credentials).pull()
            synced()
            VcsResultResponse(message, vcs.status())
        }

    suspend fun push(): VcsResultResponse =
        write { vcs ->
            val message = VcsSync(vcs, credentials).push()
            synced()
            VcsResultResponse(message, vcs.status())
        }

    /** What a push would carry and where it would go, before it is pushed. */
    suspend fun outgoing(): VcsOutgoingResponse =
        repo { vcs ->
            val target = VcsSync(vcs, credentials).target()
            val status = vcs.status(0)
            val branch = vcs.branch()
            VcsOutgoingResponse(
                branch = branch,
                remote = target?.let { "${it.remote}/${it.remoteBranch}" },
                via = target?.via,
                commits = vcs.outgoing(),
                behind = status.behind,
                // Why a push would not go through, if it would not.
                notice = when {
                    // Checked in this order: detached first, then no remote, then being behind.
                    branch == null -> "HEAD is detached: there is no branch to push."
                    target == null -> "This repository has no remote."
                    status.behind > 0 -> "${status.remoteTracking} has ${status.behind} commit" +
                        "${if (status.behind == 1) "" else "s"} this branch lacks. Pull first; the " +
                        "app never forces a push."
                    else -> null
                },
            )
        }

    suspend fun abort(): VcsResultResponse =
        write { vcs ->
            vcs.abort()
            VcsResultResponse("Aborted; the files are back as HEAD has them", vcs.status())
        }

    suspend fun continueRebase(): VcsResultResponse =
        write { vcs -> VcsResultResponse(vcs.continueRebase(), vcs.status()) }

    /** The conflict in [path], as [ConflictReader] reads it. */
    suspend fun conflict(path: String): VcsConflictResponse = repo { ConflictReader(it).read(path) }

    /**
     * Take [path] out of the conflict with [request.text] or with one complete [request.side].
     *
     * Text goes through [CodeWriter], so the open editor follows; a binary side is checked out
     * from its stage. The file is then marked resolved.
     */
    suspend fun resolve(request: VcsResolveRequest): VcsResultResponse =
        writing.withLock {
            val folder = root() ?: throw VcsException("NO_WORKSPACE", "Open a folder first.")
            val path = request.path
            // Exactly one of the two.
            if ((request.text == null) == (request.side == null)) {
                throw VcsException("RESOLVE_HOW", "Send the merged text or a side, not both.")
            }
            request.text?.let { text ->
                // Conflict markers must not be written into the file.
                if (text.lineSequence().any { MARKER.matches(it) }) {
                    throw VcsException(
                        "RESOLVE_MARKERS", "The result still has conflict markers. Settle every conflict first.",
                    )
                }
            }
            val change =
                runInterruptible(Dispatchers.IO) {
                    open(folder).use { vcs ->
                        val (_, ours, theirs) = vcs.stages(path)
                        if (ours == null && theirs == null) {
                            throw VcsException(
                                "NOT_CONFLICTED", "$path has no conflict to resolve.", status = 404,
                            )
                        }
                        val content =
                            if (request.text != null) {
                                request.text
                            } else {
                                val side =
                                    when (request.side) {
                                        "ours" -> ours
                                        "theirs" -> theirs
                                        else -> throw VcsException(
                                            "RESOLVE_SIDE", "A side is `ours` or `theirs`.",
                                        )
                                    }
                                // Binary content is checked out from its stage instead of written as text.
                                if (side != null && RawText.isBinary(side)) {
                                    // This writes the stage straight to disk, past [CodeWriter],
                                    // so the editor is not told; returning null skips the text
                                    // write below, and the path is still marked resolved.
                                    vcs.git.checkout()
                                        .setStage(
                                            if (request.side == "ours") {
                                                CheckoutCommand.Stage.OURS
                                            } else {
                                                CheckoutCommand.Stage.THEIRS
                                            },
                                        ).addPath(vcs.full(path)).call()
                                    return@use null
                                }
                                // Null when the chosen side has no stage for this path.
                                side?.let { String(it, Charsets.UTF_8) }
                            }
                        FileChange(path, current(folder, path), content)
                    }
                }
            // Only a change that alters the file is written.
            if (change != null && change.expected != change.next) {
                val outcome = writer.apply(listOf(change), Author.USER)
                // A refused write must not be marked resolved.
                if (!outcome.complete) {
                    throw VcsException(
                        "RESOLVE_RACE", "$path changed while resolving. Look at it and try again.",
                        status = 409,
                    )
                }
            }
            // A second repository is opened because the first was closed before the suspending
            // write; markResolved then sees the file as written.
            runInterruptible(Dispatchers.IO) {
                open(folder).use { vcs ->
                    vcs.markResolved(path)
                    val status = vcs.status()
                    // Counted after this path is marked, so 0 means the last conflict was just
                    // settled.
                    val left = status.conflicts.size
                    VcsResultResponse(
                        if (left == 0) "Resolved $path · every conflict is settled"
                        else "Resolved $path · $left left",
                        status,
                    )
                }
            }
        }

    suspend fun message(paths: List<String>): VcsMessageResponse {
        aiOn()
        // The AI check comes first, so with AI off an empty selection still reports AI_OFF.
        if (paths.isEmpty()) throw VcsException("COMMIT_NOTHING", "Check at least one file first.")
        // The style comes from this repository's earlier commit subjects.
        val (style, digest) =
            repo { vcs ->
                val style = CommitStyle.of(vcs.subjects())
                val diffs = paths.map { vcs.diff(it) }
                style to ChangeDigest.of(diffs)
            }
        // Strip a code fence around the answer.
        val reply = ask("commit-message", VcsPrompts.message(style), digest)
        // A reply of "```", "fix: x", "```" on three lines becomes "fix: x".
        val text = reply.trim().removePrefix("```").removeSuffix("```").trim()
        if (text.isBlank()) {
            throw VcsException(
                "MESSAGE_EMPTY", "The model wrote no message. Try again, or write it yourself.", status = 502,
            )
        }
        return VcsMessageResponse(text, style = style.describe())
    }

    suspend fun checks(paths: List<String>): VcsChecksResponse {
        val folder = root() ?: throw VcsException("NO_WORKSPACE", "Open a folder first.")
        val (diffs, sizes) =
            repo { vcs ->
                val diffs = paths.distinct().mapNotNull { runCatching { vcs.diff(it) }.getOrNull() }
                // A file that cannot be measured, such as one deleted on disk, counts as 0 bytes.
                val sizes = diffs.associate { it.path to runCatching { Files.size(folder.resolve(it.path)) }.getOrDefault(0L) }
                diffs to sizes
            }
        return checks.run(diffs, sizes)
    }

    /** Ask the model for a merge of one conflict in [request.path]. */
    suspend fun propose(request: VcsProposalRequest): VcsProposalResponse {
        aiOn()
        val file = conflict(request.path)
        // Matches the conflict's own index; the list position found here is what picks its
        // neighbours.
        val index = file.segments.indexOfFirst { it.kind == "conflict" && it.index == request.index }
        if (index < 0) {
            throw VcsException(
                "NO_CONFLICT", "That conflict is not in ${request.path} any more. Refresh.", status = 404,
            )
        }
        val conflict = file.segments[index]

        // The unchanged text right before and after the conflict, when it is small enough.
        val near = listOfNotNull(file.segments.getOrNull(index - 1), file.segments.getOrNull(index + 1))
            .filter { it.kind == "same" }
        // The guard is on the two neighbours together: 70 000 and 60 000 characters make 130 000,
        // over the limit, and only the conflict is sent.
        val around =
            if (near.sumOf { it.text?.length ?: 0 } > CONTEXT_GUARD) {
                "(The file around the conflict is too large to show; only the conflict is.)"
            } else {
                // Three segments at most are the conflict and one neighbour on each side; more
                // means text further away is left out.
                val truncated = if (file.segments.size > 3) " (other parts of the file are not shown)" else ""
                buildString {
                    appendLine("File around the conflict, ⟪CONFLICT⟫ marks where it is$truncated:")
                    append(
                        file.segments.getOrNull(index - 1)
                            ?.takeIf { it.kind == "same" }
                            ?.text.orEmpty(),
                    )
                    appendLine("⟪CONFLICT⟫")
                    append(
                        file.segments.getOrNull(index + 1)
                            ?.takeIf { it.kind == "same" }
                            ?.text.orEmpty(),
                    )
                }
            }

        val prompt =
            buildString {
                appendLine("File: ${request.path}")
                appendLine(proposeCommits("Ours", file.ours))
                appendLine(proposeCommits("Theirs", file.theirs))
                appendLine()
                // A null base means both sides added these lines.
                appendLine("Base (where both started):\n${conflict.base ?: "(nothing: both sides added these lines)"}")
                appendLine("Ours:\n${conflict.ours}")
                appendLine("Theirs:\n${conflict.theirs}")
                appendLine(around)
            }

        val reply = ask("merge-conflict", VcsPrompts.MERGE, prompt)
        // Take the JSON object out of the reply.
        val proposal =
            runCatching {
                // With no brace in the reply, indexOf gives -1 and substring throws; runCatching
                // turns that, and any JSON that does not map onto VcsProposalResponse, into
                // PROPOSAL_UNREADABLE. For "Sure: {"text":"a"} ok" only {"text":"a"} is parsed.
                val json = reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1)
                Json.mapper.readValue(json, VcsProposalResponse::class.java)
            }.getOrNull()
                ?: throw VcsException(
                    "PROPOSAL_UNREADABLE", "The model's answer could not be read. Try again.", status = 502,
                )
        // This text goes into the file, so it must not carry conflict markers.
        if (proposal.text.lineSequence().any { MARKER.matches(it) }) {
            throw VcsException(
                "PROPOSAL_MARKERS", "The model left conflict markers in its answer. Try again.", status = 502,
            )
        }
        // Non-empty text ends with a newline.
        return proposal.copy(
            text = if (proposal.text.isNotEmpty() && !proposal.text.endsWith("\n")) proposal.text + "\n" else proposal.text,
        )
    }

    private fun aiOn() {
        if (!models.settings.available) {
            throw AiFailure("AI_OFF", "AI is off. Choose a model provider in Settings.")
        }
    }

    /** One-shot: a system and a user message, no tools, no history. */
    private suspend fun ask(purpose: String, system: String, user: String): String =
        models.stream(
            purpose,
            ChatRequest.builder()
                .messages(SystemMessage.from(system), UserMessage.from(user))
                .build(),
        ) {}.aiMessage().text().orEmpty()

    // Reads and writes that need a repository fail with NO_REPOSITORY; only [status] answers
    // without one.
    private fun open(folder: Path): VcsRepository =
        VcsRepository.open(folder, dir(folder))
            ?: throw VcsException("NO_REPOSITORY", "This folder is not in a Git repository.", status = 409)

    /** The first repository directory [scopes] knows for [folder], or empty when there is none. */
    private fun dir(folder: Path): String = scopes.lookup(folder).firstOrNull().orEmpty()

    // The block runs on the IO dispatcher, can be interrupted by cancellation, and the repository
    // is closed by use even when the block throws.
    private suspend fun <T> repo(block: (VcsRepository) -> T): T {
        val folder = root() ?: throw VcsException("NO_WORKSPACE", "Open a folder first.")
        return runInterruptible(Dispatchers.IO) {
            open(folder).use(block)
        }
    }

    /** Serialised: see [writing]. */
    private suspend fun <T> write(block: (VcsRepository) -> T): T =
        writing.withLock { repo(block) }

    /** One attempt at checking [name] out; the current branch afterwards. */
    private suspend fun switchOnce(name: String): String? =
        write { vcs ->
            vcs.checkout(name)
            // Null when the checkout leaves HEAD detached.
            vcs.branch()
        }

    private fun proposeCommits(label: String, side: VcsSideResponse): String {
        val body =
            side.commits.joinToString("\n") {
                "- ${it.subject}" + if (it.body.isBlank()) "" else "\n  ${it.body.replace("\n", "\n  ")}"
            }
                .ifEmpty { "- (no commit on this side changed the file)" }
        return "$label: ${side.label}\n$body"
    }

    private companion object {
        /** The most characters of surrounding text shown in a merge prompt. */
        const val CONTEXT_GUARD = 120_000

        // A conflict marker line: seven `<` or `>` with an optional label, or seven `=`.
        val MARKER = Regex("""^(<{7}|>{7})( .*)?$|^={7}$""")

        /**
         * What is in [path] under [folder] as text, with CRLF turned into LF. Null when it is not
         * a regular file.
         */
        fun current(
            folder: Path,
            path: String,
        ): String? {
            val file = folder.resolve(path)
            // Only CRLF is changed; a lone CR stays. readString decodes UTF-8 and throws on bytes
            // that are not valid UTF-8.
            return if (Files.isRegularFile(file)) Files.readString(file).replace("\r\n", "\n") else null
        }
    }
}
