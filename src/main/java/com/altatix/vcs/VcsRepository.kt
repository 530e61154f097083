package com.altatix.vcs

import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.vcs.VcsBranchResponse
import com.altatix.client.response.vcs.VcsBranchesResponse
import com.altatix.client.response.vcs.VcsCommitLineResponse
import com.altatix.client.response.vcs.VcsConflictFileResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import com.altatix.client.response.vcs.VcsFileResponse
import com.altatix.client.response.vcs.VcsStatusResponse
import com.altatix.git.GitRepository
import com.altatix.git.LineEdit
import org.eclipse.jgit.api.CreateBranchCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.RebaseCommand
import org.eclipse.jgit.api.ResetCommand
import org.eclipse.jgit.api.errors.AbortedByHookException
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.RefAlreadyExistsException
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.dircache.DirCacheEditor
import org.eclipse.jgit.dircache.DirCacheEntry
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.IndexDiff
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.TreeFilter
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Version control for the open folder. Paths handed in and out are relative to
 * the open folder; Git itself is asked for paths relative to its worktree,
 * which differ when the folder is a subfolder of the worktree.
 */
class VcsRepository private constructor(
    internal val repository: Repository,
    private val prefix: String,
    // Non-empty when the folder was opened by a worktree-relative path: folder
    // paths then carry this prefix, which `full` strips and `relative` adds.
    private val outer: String = "",
) : AutoCloseable {
    internal val git: Git = Git.wrap(repository)

    /**
     * A detached HEAD reports a commit id, not a refs/heads/ name, so it gives null.
     */
    fun branch(): String? =
        runCatching { repository.fullBranch }.getOrNull()
            ?.takeIf { it.startsWith("refs/heads/") }
            ?.removePrefix("refs/heads/")

    /**
     * Folder path to worktree path. Rejects anything that is not a plain
     * relative path, so no caller can reach outside the open folder.
     */
    internal fun full(path: String): String {
        if (path.isBlank() || path.startsWith("/")) {
            throw VcsException("BAD_PATH", "$path is not a file in the open folder.")
        }
        // An empty segment catches "a//b" and a trailing slash as well as "..".
        if (path.split('/').any { it == ".." || it.isEmpty() }) {
            throw VcsException("BAD_PATH", "$path is not a file in the open folder.")
        }
        // Example: with prefix "app/", "src/Main.kt" becomes "app/src/Main.kt".
        if (outer.isEmpty()) return prefix + path
        if (!path.startsWith(outer)) {
            throw VcsException("BAD_PATH", "$path is not in the repository at ${outer.trimEnd('/')}.")
        }
        // Example: with outer "sub/", "sub/x.kt" becomes "x.kt".
        return path.removePrefix(outer)
    }

    /** Worktree path to folder path; null when it is outside the folder. */
    internal fun relative(path: String): String? = when {
        // The open folder is the worktree root here, so every worktree path lies inside it and
        // this never answers null.
        outer.isNotEmpty() -> outer + path
        prefix.isEmpty() -> path
        // Example: with prefix "app/", "lib/x.kt" is outside the folder and gives null.
        path.startsWith(prefix) -> path.removePrefix(prefix)
        else -> null
    }

    fun status(counted: Int = COUNTED): VcsStatusResponse {
        val s = git.status().call()

        // Conflicts outside the open folder are dropped.
        val conflicting = s.conflictingStageState
            .mapNotNull { (path, state) -> relative(path)?.let { VcsConflictFileResponse(it, kindOf(state)) } }
            .sortedBy { it.path }
        val inConflict = conflicting.map { it.path }.toSet()

        val tracked = LinkedHashMap<String, String>()

        // A path keeps the first status it is marked with; conflicts are left out.
        fun mark(paths: Set<String>, status: String) {
            for (path in paths) {
                val relative = relative(path) ?: continue
                if (relative !in inConflict) tracked.putIfAbsent(relative, status)
            }
        }

        // Order matters, because a path keeps its first mark. A file added and then deleted from
        // disk falls out here and is reported deleted by the next line. A staged change whose file
        // is now missing is also "deleted", not "modified".
        mark(s.added - s.missing, "added")
        mark(s.removed + s.missing, "deleted")
        mark(s.changed + s.modified, "modified")

        // Only the first [counted] files get line counts; the rest are
        // reported without them.
        var budget = counted
        // Post-decrement: with counted = 400 the first 400 calls are counted. With counted = 0, as
        // commit passes, no file is diffed at all. Tracked changes use the budget before
        // unversioned files.
        fun budgeted(path: String, status: String): VcsFileResponse =
            if (budget-- > 0) count(path, status) else VcsFileResponse(path, status)

        val changes = tracked.entries.sortedBy { it.key }.map { (path, status) -> budgeted(path, status) }
        val unversioned = s.untracked.mapNotNull { relative(it) }.filter { it !in tracked }.sorted()
            .map { budgeted(it, "unversioned") }

        val branch = branch()
        // Null when the branch has no upstream or it cannot be read.
        val tracking = branch?.let { runCatching { BranchTrackingStatus.of(repository, it) }.getOrNull() }
        val state = repository.repositoryState

        val head = headCommit()

        return VcsStatusResponse(
            available = true,
            branch = branch,
            head = head?.let { line(it, pushed = pushed(it)) },
            state = stateName(state),
            stateLabel = stateLabel(state),
            conflicts = conflicting,
            changes = changes,
            unversioned = unversioned,
            remoteTracking = tracking?.remoteTrackingBranch?.removePrefix("refs/remotes/"),
            remote = remoteName(),
            ahead = tracking?.aheadCount ?: 0,
            behind = tracking?.behindCount ?: 0,
            author = author(),
            commitBlocked = commitBlocked(conflicting.size),
            mergeMessage = if (state == RepositoryState.SAFE) null
                else runCatching { repository.readMergeCommitMsg() }.getOrNull()
                    ?.lineSequence()?.filterNot { it.startsWith("#") }?.joinToString("\n")
                    ?.trim()?.takeIf { it.isNotEmpty() },
            fingerprint = fingerprint(head?.name, state, conflicting, changes, unversioned),
        )
    }

    fun diff(path: String): VcsDiffResponse {
        val full = full(path)
        val before = headBytes(full)
        val file = repository.workTree.toPath().resolve(full)
        val after = if (Files.isRegularFile(file)) Files.readAllBytes(file) else null

        // A path absent from HEAD but present in the index counts as added, not unversioned.
        val tracked = before != null || isTracked(full)
        if (before == null && after == null) {
            throw VcsException("NOT_CHANGED", "$path is neither in HEAD nor on disk.", 404)
        }
        val status = when {
            before == null -> if (tracked) "added" else "unversioned"
            after == null -> "deleted"
            else -> "modified"
        }
        // Past this size no text is handed over.
        val tooLarge = (before?.size ?: 0) > 1_500_000L || (after?.size ?: 0) > 1_500_000L

        // The binary scan is skipped for files already over the size limit.
        val binary = !tooLarge && listOfNotNull(before, after).any { RawText.isBinary(it) }

        return if (tooLarge || binary) {
            VcsDiffResponse(path, status, null, null, emptyList(), binary, tooLarge)
        } else {
            VcsDiffResponse(
                path, status,
                before?.toString(Charsets.UTF_8),
                after?.toString(Charsets.UTF_8),
                GitRepository.edits(before?.toString(Charsets.UTF_8) ?: "", after?.toString(Charsets.UTF_8) ?: "")
                    .map { LineEditResponse(it.baseStart, it.baseLines, it.headStart, it.headLines) },
            )
        }
    }

    /** The HEAD version of [path] as text, or null when HEAD does not hold it. Binary files are refused. */
    fun headText(path: String): String? = headBytes(full(path))?.let {
            if (RawText.isBinary(it)) throw VcsException("BINARY",
                    "$path is binary: roll it back from the terminal.", 409)
            String(it, Charsets.UTF_8)
        }

    /**
     * Commits exactly the checked [paths]. Files staged outside the checked
     * set are parked for the duration of a partial commit and restored after.
     * [leftOut] maps the excluded edits of partially committed text files, by
     * folder path.
     */
    fun commit(
        paths: List<String>,
        message: String,
        amend: Boolean,
        leftOut: Map<String, List<LineEdit>> = emptyMap(),
    ): String {
        // Counts are not needed here, so no file is diffed.
        val status = status(counted = 0)
        status.commitBlocked?.let { throw VcsException("COMMIT_BLOCKED", it, 409) }
        if (message.isBlank()) throw VcsException("COMMIT_MESSAGE_EMPTY", "Write a commit message first.")

        // During a merge the whole index is the commit, so an empty selection
        // is allowed there.
        val merging = repository.repositoryState != RepositoryState.SAFE
        // Duplicate paths are ignored.
        val chosen = paths.distinct()
        // Amending with no files checked keeps the commit's content and only replaces its message.
        if (chosen.isEmpty() && !amend && !merging) {
            throw VcsException("COMMIT_NOTHING", "Check at least one file to commit.")
        }
        if (amend && status.head == null) throw VcsException("AMEND_NOTHING", "There is no commit to amend yet.")
        if (amend && status.head?.pushed == true) {
            throw VcsException(
                "AMEND_PUSHED",
                "The last commit is already pushed. Amending it would rewrite history others may have; make a new commit instead.",
                409,
            )
        }

        // Every checked path must still be a change.
        val known = (status.changes + status.unversioned).associateBy { it.path }
        // Guards against a selection made from an older status.
        chosen.firstOrNull { it !in known }
            ?.let { throw VcsException("COMMIT_STALE", "$it no longer differs from HEAD. Refresh and pick again.", 409) }

        val partial = leftOut.filterValues { it.isNotEmpty() }
        // Every partly committed file must also be checked.
        partial.keys.firstOrNull { it !in chosen }?.let {
            throw VcsException("COMMIT_STALE", "$it is not checked to commit. Refresh and pick again.", 409)
        }
        if (partial.isNotEmpty() && merging) {
            throw VcsException(
                "COMMIT_PARTIAL_MERGE",
                "During a merge, commit whole files: leave none of a file's changes out.",
                409,
            )
        }
        // Composed before anything is staged, so a refused part throws while the index is still
        // untouched.
        val parts = partial.map { (path, out) -> full(path) to partText(path, out.toSet()) }

        val full = chosen.map { full(it) }
        val (present, gone) = full.partition { Files.exists(repository.workTree.toPath().resolve(it)) }
        if (present.isNotEmpty()) git.add().apply { present.forEach { addFilepattern(it) } }.call()
        if (gone.isNotEmpty()) git.rm().setCached(true).apply { gone.forEach { addFilepattern(it) } }.call()
        // Must follow the add above. The add stages the whole worktree file, and this then
        // overwrites that entry with the composed content.
        if (parts.isNotEmpty()) stageParts(parts)

        // Whatever is staged outside the checked set after the staging above.
        val fresh = git.status().call()
        // Compared against worktree paths, because `full` holds worktree paths, not folder paths.
        val touched = (fresh.added + fresh.changed + fresh.removed).filter { it !in full }
        val guarded = touched.isNotEmpty()

        // Amending with nothing checked would take the other staged files into the commit, so it
        // is refused.
        if (amend && full.isEmpty() && guarded) {
            throw VcsException(
                "AMEND_STAGED",
                "Other files are staged in Git's index. Check them to amend with them, or unstage them first.",
                409,
            )
        }
        // Parking is used only for a partial commit. `--only` would commit the worktree copies of
        // the checked files and so lose the composed content that stageParts put in the index.
        // Instead, the other staged paths are reset to HEAD and the commit takes the index as it
        // stands.
        val parked = if (partial.isNotEmpty() && guarded) park(touched) else null

        val hookOutput = ByteArrayOutputStream()
        try {
            // The message is trimmed and ends with a single newline.
            val revision = git.commit()
                .setMessage("${message.trim()}\n")
                .setAmend(amend)
                .apply {
                    // Without parking, `--only` limits the commit to the checked
                    // files. A merge takes the index whole.
                    if (parked == null && guarded && !merging && full.isNotEmpty()) {
                        // Only the checked paths go into the commit. The other staged files stay
                        // staged.
                        full.forEach { setOnly(it) }
                    }
                }
                .setHookOutputStream(PrintStream(hookOutput, true))
                .setHookErrorStream(PrintStream(hookOutput, true))
                .call()
            return revision.name
        } catch (e: AbortedByHookException) {
            throw VcsException(
                "COMMIT_HOOK",
                "A Git hook refused the commit: ${e.hookStdErr.ifBlank { hookOutput.toString() }.trim()}",
                409,
            )
        } catch (e: GitAPIException) {
            throw VcsFailures.plain("COMMIT_FAILED", "Git could not make the commit. The log has the details.", e)
        } finally {
            // Runs on success and on failure, so the parked paths get back exactly the entries
            // they had before the commit. After a successful commit they are again staged
            // differences against the new HEAD.
            parked?.let { setEntries(it) }
        }
    }

    /**
     * The committed form of [path] with the [leftOut] edits excluded. Only
     * text files that round-trip through UTF-8 can be committed in parts.
     */
    private fun partText(path: String, leftOut: Set<LineEdit>): ByteArray {
        val full = full(path)
        val before = headBytes(full) ?: ByteArray(0)
        val after = repository.workTree.toPath().resolve(full)
            .takeIf { Files.isRegularFile(it) }?.let { Files.readAllBytes(it) } ?: ByteArray(0)
        // Bytes that are not valid UTF-8 would be replaced on decoding, so the re-encoded text
        // would alter lines outside every edit. Only files whose bytes survive the round trip
        // unchanged may be split.
        val textual = before.size <= 1_500_000L && after.size <= 1_500_000L &&
            !RawText.isBinary(before) && !RawText.isBinary(after) &&
            before.toString(Charsets.UTF_8).toByteArray(Charsets.UTF_8)
                .contentEquals(before) &&
            after.toString(Charsets.UTF_8).toByteArray(Charsets.UTF_8)
                .contentEquals(after)
        if (!textual) {
            throw VcsException(
                "COMMIT_PARTIAL_WHOLE",
                "$path can only be committed whole: check all of its changes.",
                409,
            )
        }
        val shown = GitRepository.edits(
            before.toString(Charsets.UTF_8),
            after.toString(Charsets.UTF_8),
        )
        // The left-out edits must still be among the file's current edits.
        if (leftOut.any { it !in shown }) {
            throw VcsException("COMMIT_STALE", "$path changed since its diff was read. Refresh and pick again.", 409)
        }
        // Every left-out edit is among the shown edits and they are held as a set, so equal counts
        // mean nothing would be committed from this file.
        if (leftOut.size == shown.size) {
            throw VcsException(
                "COMMIT_STALE",
                "Every change of $path is left out: uncheck the file instead.",
                409,
            )
        }
        return PartialChange.text(
            before.toString(Charsets.UTF_8),
            after.toString(Charsets.UTF_8),
            shown,
            leftOut,
        ).toByteArray(Charsets.UTF_8)
    }

    /** Stage a partial commit's composed content without the worktree ever seeing it. */
    private fun stageParts(parts: List<Pair<String, ByteArray>>) {
        val index = repository.readDirCache()
        // The blobs are flushed before the index entries that name them are written.
        val staged = repository.newObjectInserter().use { inserter ->
            parts.associate { (full, bytes) ->
                val id = inserter.insert(Constants.OBJ_BLOB, bytes)
                // A path already in the index keeps its mode, such as the executable bit. A new
                // path is staged as a regular file.
                val mode = index.getEntry(full)?.fileMode ?: FileMode.REGULAR_FILE
                full to Staged(id, mode, bytes.size)
            }.also { inserter.flush() }
        }
        setEntries(staged)
    }

    /**
     * Records the index entries of [paths] and resets them to HEAD; null marks
     * a path that had no entry.
     */
    private fun park(paths: Collection<String>): Map<String, Staged?> {
        val index = repository.readDirCache()
        val kept = paths.associateWith { path ->
            index.getEntry(path)?.let { Staged(it.objectId, it.fileMode, it.length) }
        }
        // A path with no HEAD version is dropped from the index by the reset. The null recorded
        // for it above makes setEntries delete it again on restore.
        git.reset().apply { paths.forEach { addPath(it) } }.call()
        return kept
    }

    /** Writes [entries] into the index; a null entry removes the path. */
    private fun setEntries(entries: Map<String, Staged?>) {
        val cache = repository.lockDirCache()
        // The unlock in finally releases the index lock even when an edit throws.
        try {
            val edit = cache.editor()
            entries.forEach { (path, staged) ->
                if (staged == null) edit.add(DirCacheEditor.DeletePath(path))
                else edit.add(StagedEntryEdit(path, staged))
            }
            edit.commit()
        } finally {
            cache.unlock()
        }
    }

    /** `git reset -- <paths>` — the index copies go, the working tree stays. */
    fun unstage(paths: List<String>) {
        // Without a HEAD commit there is nothing to reset to.
        if (paths.isEmpty() || headCommit() == null) return
        git.reset().apply { paths.map { full(it) }.forEach { addPath(it) } }.call()
    }

    /** Discard the worktree copies of staged files: `git checkout -- <paths>`. */
    fun restoreFromIndex(paths: List<String>) {
        if (paths.isNotEmpty()) {
            git.checkout().apply { paths.map { full(it) }.forEach { addPath(it) } }.call()
        }
    }

    /**
     * Mark a conflict as resolved: stage the worktree copy, or stage the
     * deletion when the file is gone.
     */
    fun markResolved(path: String) {
        val full = full(path)
        if (Files.exists(repository.workTree.toPath().resolve(full))) {
            git.add().addFilepattern(full).call()
        } else {
            git.rm().setCached(true).addFilepattern(full).call()
        }
    }

    /** BASE / OURS / THEIRS index stages for the merge editor. Any may be null. */
    fun stages(path: String): Triple<ByteArray?, ByteArray?, ByteArray?> {
        val full = full(path)
        val index = repository.readDirCache()

        fun stage(stage: Int): ByteArray? {
            // Index entries of one path are contiguous and ordered by stage. The scan starts at
            // the first one and stops at the next path.
            val first = index.findEntry(full)
            if (first < 0) return null
            for (i in first until index.entryCount) {
                val entry = index.getEntry(i)
                if (entry.pathString != full) break
                if (entry.stage == stage) return repository.open(entry.objectId).bytes
            }
            return null
        }

        return Triple(stage(DirCacheEntry.STAGE_1), stage(DirCacheEntry.STAGE_2), stage(DirCacheEntry.STAGE_3))
    }

    /**
     * The commit on the other side of the operation in progress, or null when
     * it cannot be told.
     */
    fun theirs(): ObjectId? = runCatching {
        when (repository.repositoryState) {
            RepositoryState.MERGING, RepositoryState.MERGING_RESOLVED ->
                repository.readMergeHeads()?.firstOrNull()

            RepositoryState.CHERRY_PICKING, RepositoryState.CHERRY_PICKING_RESOLVED ->
                repository.readCherryPickHead()

            RepositoryState.REVERTING, RepositoryState.REVERTING_RESOLVED ->
                repository.readRevertHead()

            RepositoryState.REBASING, RepositoryState.REBASING_REBASING,
            RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE ->
                // Without REBASE_HEAD, fall back to the commit the rebase stopped at.
                repository.resolve("REBASE_HEAD") ?: stoppedSha()

            else -> null
        }
    }.getOrNull()

    /** The commit a rebase stopped at, read from the rebase state files. */
    private fun stoppedSha(): ObjectId? {
        val path = listOf("rebase-merge/stopped-sha", "rebase-apply/original-commit")
            .map { repository.directory.toPath().resolve(it) }
            .firstOrNull { Files.isRegularFile(it) }
            ?: return null
        return Files.readString(path).trim().let { repository.resolve(it) }
    }

    /** A name for a commit: local branch, else remote branch, else short sha and subject. */
    fun nameOf(id: ObjectId): String {
        fun nameAt(prefix: String): String? =
            repository.refDatabase.getRefsByPrefix(prefix)
                .firstOrNull { !it.isSymbolic && it.objectId == id }
                ?.name?.removePrefix(prefix)

        // A local branch wins over a remote one pointing at the same commit.
        return nameAt("refs/heads/") ?: nameAt("refs/remotes/")
            ?: RevWalk(repository).use { "${id.name.take(SHORT)} ${it.parseCommit(id).shortMessage}" }
    }

    /**
     * The commits on one side that touch [path], newest first. With [other],
     * commits reachable from the merge base of both sides are left out.
     */
    fun sideCommits(tip: ObjectId, other: ObjectId?, path: String, limit: Int = SHORT): List<VcsCommitLineResponse> =
        runCatching {
            git.log().add(tip).addPath(full(path)).setMaxCount(limit).apply {
                // Excluding the merge base also excludes everything reachable from it. With no
                // base found, the whole history of the path is walked.
                other?.let { mergeBase(tip, it) }?.let { not(it) }
            }.call().map { line(it) }
        }.getOrElse { emptyList() }

    internal fun mergeBase(a: ObjectId, b: ObjectId): ObjectId? =
        runCatching {
            RevWalk(repository).use { walk ->
                walk.revFilter = RevFilter.MERGE_BASE
                walk.markStart(walk.parseCommit(a))
                walk.markStart(walk.parseCommit(b))
                // Only the first merge base the walk yields is used.
                walk.next()?.id
            }
        }.getOrNull()

    internal fun headCommit(): RevCommit? = runCatching {
        repository.resolve("HEAD")?.let { RevWalk(repository).use { w -> w.parseCommit(it) } }
    }.getOrNull()

    /** The subjects of the newest [count] commits. */
    fun subjects(count: Int = 40): List<String> = runCatching {
        git.log().setMaxCount(count).call().map { it.shortMessage }
    }.getOrDefault(emptyList())

    fun branches(): VcsBranchesResponse = RevWalk(repository).use { walk ->
        val current = branch()

        fun read(space: String, remote: Boolean): List<VcsBranchResponse> =
            repository.refDatabase.getRefsByPrefix(space)
                .filter { !it.isSymbolic && !it.name.endsWith("/HEAD") }
                .mapNotNull { ref ->
                    val tip = runCatching { walk.parseCommit(ref.objectId) }.getOrNull() ?: return@mapNotNull null
                    val name = ref.name.removePrefix(space)
                    val tracking = if (remote) null
                        else runCatching { BranchTrackingStatus.of(repository, name) }.getOrNull()
                    // Commit time is in seconds and is turned into milliseconds as a Long.
                    VcsBranchResponse(
                        name = name,
                        remote = remote,
                        current = !remote && name == current,
                        upstream = tracking?.remoteTrackingBranch?.removePrefix("refs/remotes/"),
                        ahead = tracking?.aheadCount ?: 0,
                        behind = tracking?.behindCount ?: 0,
                        subject = tip.shortMessage,
                        time = tip.commitTime * 1000L,
                    )
                }
                .sortedByDescending { it.time }

        VcsBranchesResponse(
            current = current,
            local = read("refs/heads/", remote = false),
            remote = read("refs/remotes/", remote = true),
        )
    }

    /**
     * Switch to [name]: the local branch by its name, a remote branch by turning
     * it into a local one that tracks it.
     */
    @Suppress("ThrowsCount")
    fun checkout(name: String) {
        if (repository.repositoryState != RepositoryState.SAFE) {
            throw VcsException(
                "CHECKOUT_BUSY",
                "Finish or abort the ${stateName(repository.repositoryState)} first.",
                409,
            )
        }
        val local = repository.exactRef("refs/heads/$name")
        val remote = if (local == null) repository.exactRef("refs/remotes/$name") else null
        if (local == null && remote == null) {
            throw VcsException("NO_BRANCH", "There is no branch $name.", 404)
        }
        // A remote branch `origin/x` becomes the local branch `x`.
        val localName = if (remote != null) name.substringAfter('/') else name
        try {
            // When a local branch of that name exists, it is checked out as it is and is not moved
            // to the remote tip.
            if (remote != null &&
                repository.exactRef("refs/heads/$localName") == null
            ) {
                git.checkout().setCreateBranch(true).setName(localName).setStartPoint(remote.name)
                    .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).call()
            } else {
                git.checkout().setName(localName).call()
            }
        } catch (e: CheckoutConflictException) {
            // Conflicting paths outside the open folder are left out of the message.
            val paths = e.conflictingPaths.mapNotNull { relative(it) }
            throw VcsException(
                "CHECKOUT_CONFLICT",
                "Checking out $localName would overwrite your changes to " +
                    "${paths.joinToString()}. Commit or roll them back first.",
                409,
            )
        } catch (e: GitAPIException) {
            throw VcsFailures.plain("CHECKOUT_FAILED", "Git could not check out $localName. The log has the details.", e)
        }
    }

    /** A new branch from a revision, checked out or not. */
    @Suppress("ThrowsCount")
    fun createBranch(name: String, from: String?, checkout: Boolean) {
        val clean = name.trim()
        if (clean.isEmpty() || !Repository.isValidRefName("refs/heads/$clean")) {
            throw VcsException("BAD_BRANCH", "\u201c$name\u201d is not a branch name Git allows.")
        }
        // A given start revision must resolve to a commit.
        val start = from?.takeIf { it.isNotBlank() }?.let {
            // `^{commit}` peels a tag to its commit, so a tree or blob revision does not resolve.
            // A null start means HEAD.
            repository.resolve("$it^{commit}")
                ?: throw VcsException("NO_REVISION", "There is no revision $it.", 404)
        }
        try {
            if (checkout) {
                git.checkout().setCreateBranch(true).setName(clean).apply {
                    start?.let { setStartPoint(it.name) }
                }.call()
            } else {
                git.branchCreate().setName(clean).apply { start?.let { setStartPoint(it.name) } }.call()
            }
        } catch (e: RefAlreadyExistsException) {
            throw VcsException("BRANCH_EXISTS", "A branch called $clean already exists.", 409)
        } catch (e: GitAPIException) {
            throw VcsFailures.plain("BRANCH_FAILED", "Git could not make the branch $clean. The log has the details.", e)
        }
    }

    /**
     * Commits on HEAD not yet on the upstream, newest first, each with its
     * changed files. Without an upstream, commits on any remote-tracking
     * branch are left out.
     */
    fun outgoing(limit: Int = 100): List<VcsCommitLineResponse> = runCatching {
        val head = repository.resolve("HEAD") ?: return emptyList()
        val tracking = branch()?.let { runCatching { BranchTrackingStatus.of(repository, it) }.getOrNull() }
        git.log().add(head).setMaxCount(limit).apply {
            // Without an upstream, anything reachable from any remote-tracking ref is excluded.
            if (tracking != null) repository.resolve(tracking.remoteTrackingBranch)?.let { not(it) }
            else repository.refDatabase.getRefsByPrefix("refs/remotes/").mapNotNull { it.objectId }.forEach { not(it) }
        }.call().map { line(it, files = files(it)) }
    }.getOrElse { emptyList() }

    /**
     * Undo the HEAD commit [sha] with a soft reset: the branch moves back to
     * its parent, the index and the worktree keep the changes.
     */
    @Suppress("ThrowsCount")
    fun undoCommit(sha: String) {
        val head = headCommit() ?: throw VcsException("UNDO_NOTHING", "There is no commit to undo.", 409)
        // Guards against HEAD having moved since the commit was listed.
        if (head.name != sha) {
            throw VcsException("UNDO_MOVED", "HEAD is no longer that commit; nothing was undone.", 409)
        }
        // A soft reset to the first parent is only unambiguous for a commit with exactly one
        // parent.
        if (head.parentCount != 1) {
            throw VcsException(
                "UNDO_ROOT",
                "That commit has ${if (head.parentCount == 0) "no parent" else "more than one parent"}; undo it from the terminal.",
                409,
            )
        }
        if (pushed(head)) {
            throw VcsException(
                "UNDO_PUSHED",
                "That commit is already pushed. Undoing it would rewrite history others may have.",
                409,
            )
        }
        if (repository.repositoryState != RepositoryState.SAFE) {
            throw VcsException("UNDO_BUSY", "Finish the ${stateName(repository.repositoryState)} first.", 409)
        }
        git.reset().setMode(ResetCommand.ResetType.SOFT).setRef(head.getParent(0).name).call()
    }

    fun abort() {
        when (repository.repositoryState) {
            RepositoryState.REBASING, RepositoryState.REBASING_REBASING,
            RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE ->
                git.rebase().setOperation(RebaseCommand.Operation.ABORT).call()

            RepositoryState.SAFE ->
                throw VcsException("NOTHING_TO_ABORT", "No merge or rebase is in progress.", 409)

            RepositoryState.BISECTING, RepositoryState.APPLY ->
                throw VcsException("NOTHING_TO_ABORT", "The app aborts only a merge or rebase: end the bisect or patch apply from the terminal.", 409)

            else -> {
                // The abort is a `reset --hard`: unstaged changes to files the
                // operation did not touch would be lost, so they are refused.
                val s = git.status().call()
                // Paths the operation itself staged or left in conflict; only their changes are
                // expected to go.
                val tips = s.conflicting + s.added + s.changed + s.removed
                val lost = (s.modified + s.missing).filter { it !in tips }.mapNotNull { relative(it) }
                if (lost.isNotEmpty()) {
                    throw VcsException(
                        "ABORT_WOULD_LOSE",
                        "${lost.joinToString()} ${if (lost.size == 1) "has" else "have"} uncommitted changes the abort would lose. Commit or roll them back first.",
                        409,
                    )
                }
                // A hard reset returns index and worktree to HEAD and also clears the merge,
                // cherry-pick or revert state.
                git.reset().setMode(ResetCommand.ResetType.HARD).call()
            }
        }
    }

    fun continueRebase(): String {
        val result = try {
            git.rebase().setOperation(RebaseCommand.Operation.CONTINUE).call()
        } catch (e: GitAPIException) {
            throw VcsFailures.plain("REBASE_FAILED", "The rebase could not go on. The log has the details.", e)
        }
        return when {
            result.status.isSuccessful -> "Rebase finished"
            !result.conflicts.isNullOrEmpty() ->
                "The next commit conflicts too: ${result.conflicts.size} file${if (result.conflicts.size == 1) "" else "s"} to resolve"
            else -> "The rebase stopped: ${result.status.name.lowercase().replace('_', ' ')}"
        }
    }

    fun author(): String? {
        val config = repository.config
        val name = config.getString("user", null, "name")?.trim()
        val email = config.getString("user", null, "email")?.trim()
        return if (name.isNullOrEmpty() || email.isNullOrEmpty()) null else "$name <$email>"
    }

    /** The branch's own remote first, then origin, then any remote. */
    fun remoteName(): String? = with(repository.config) {
        val branch = branch()
        // "." names the local repository itself, not a remote.
        val configured = branch?.let { getString("branch", it, "remote")?.takeIf { r -> r != "." } }
        val names = getSubsections("remote")
        configured ?: if ("origin" in names) "origin" else names.firstOrNull()
    }

    /** The configured URL of a remote. */
    fun remoteUrl(name: String): String? = repository.config.getString("remote", name, "url")

    private fun commitBlocked(conflicts: Int): String? {
        val state = repository.repositoryState
        // The first reason that applies is the one reported.
        return when {
            conflicts > 0 -> "Resolve the $conflicts conflict${if (conflicts == 1) "" else "s"} first."
            // Covers all four rebasing states.
            state.name.startsWith("REBASING") ->
                "A rebase is in progress: use Continue rebase once its conflicts are resolved."
            branch() == null ->
                "HEAD is detached. Check out a branch or make one first, so the commit is not left behind."
            author() == null ->
                "Git has no user.name and user.email. Set them (git config --global user.name \u2026), then refresh."
            repository.config.getBoolean("commit", null, "gpgsign", false) ->
                "This repository signs its commits (commit.gpgsign). The app cannot sign yet: commit from your terminal."
            state == RepositoryState.BISECTING -> "A bisect is in progress. Finish it first."
            else -> null
        }
    }

    private fun stateLabel(state: RepositoryState): String? {
        val theirs = theirs()?.let { nameOf(it) }
        val branch = branch() ?: "HEAD"
        return when (stateName(state)) {
            "cherry-picking" -> "Cherry-picking ${theirs ?: "a commit"}"
            "rebasing" -> "Rebasing" + (theirs?.let { ": stopped at $it" } ?: "")
            "bisecting" -> "Bisecting"
            "reverting" -> "Reverting ${theirs ?: "a commit"}"
            "merging" -> "Merging ${theirs ?: "another branch"} into $branch"
            else -> null
        }
    }

    /** A changed file with its added and removed line counts, or without them when they cannot be counted. */
    private fun count(path: String, status: String): VcsFileResponse = runCatching {
            val full = full(path)
            // Added and unversioned files have no HEAD version to count against.
            val before = if (status != "unversioned" && status != "added") headBytes(full) else null
            val file = repository.workTree.toPath().resolve(full)
            val after = if (status != "deleted" && Files.isRegularFile(file)) {
                // The same size limit as diff: a larger file is reported without counts.
                file.takeIf { Files.size(it) <= 1_500_000L }?.let { Files.readAllBytes(it) }
                    ?: return VcsFileResponse(path, status)
            } else null
            if (listOfNotNull(before, after).any { RawText.isBinary(it) }) return VcsFileResponse(path, status)
            val edits = GitRepository.edits(
                before?.let { String(it, Charsets.UTF_8) } ?: "",
                after?.let { String(it, Charsets.UTF_8) } ?: "",
            )
            VcsFileResponse(path, status, edits.sumOf { it.headLines }, edits.sumOf { it.baseLines })
        }
        // A file that cannot be read is still reported, without counts.
        .getOrElse { VcsFileResponse(path, status) }

    data class Staged(val id: ObjectId, val mode: FileMode, val length: Int)

    internal fun headBytes(full: String): ByteArray? = runCatching {
            val head = headCommit() ?: return null
            /**
             * Null when HEAD's tree has no entry at that path.
             */
            TreeWalk.forPath(repository, full, head.tree)
                ?.use { repository.open(it.getObjectId(0)).bytes }
        }.getOrNull()

    private fun isTracked(full: String): Boolean =
        runCatching { repository.readDirCache().findEntry(full) >= 0 }.getOrDefault(false)

    /**
     * True when any remote-tracking ref contains [commit], not only the
     * upstream.
     */
    internal fun pushed(commit: RevCommit): Boolean = runCatching {
            RevWalk(repository).use { walk ->
                val target = walk.parseCommit(commit)
                // Any remote counts, so a commit pushed to a second remote is pushed too.
                repository.refDatabase.getRefsByPrefix("refs/remotes/").mapNotNull { it.objectId }
                    .any {
                        // A ref that cannot be read counts as not containing it.
                        runCatching {
                            // True also when the ref tip is the commit itself.
                            walk.isMergedInto(target, walk.parseCommit(it))
                        }.getOrDefault(false)
                    }
            }
        }.getOrDefault(false)

    /**
     * The folder-relative paths a commit with at most one parent touched. A
     * merge, or a failure, answers with none.
     */
    private fun files(commit: RevCommit): List<String> = runCatching {
            // A merge has no single parent to diff against.
            if (commit.parentCount > 1) return emptyList()
            RevWalk(repository).use { walk ->
                TreeWalk(repository).use { tree ->
                    tree.isRecursive = true
                    if (commit.parentCount == 1) {
                        tree.addTree(walk.parseCommit(commit.getParent(0)).tree)
                    } else tree.addTree(EmptyTreeIterator())
                    tree.addTree(commit.tree)
                    tree.filter = TreeFilter.ANY_DIFF
                    buildList {
                        // Paths outside the open folder are dropped.
                        while (tree.next()) relative(tree.pathString)?.let { add(it) }
                    }
                }
            }
        }.getOrElse { emptyList() }

    internal fun line(commit: RevCommit, pushed: Boolean = false, files: List<String> = emptyList()): VcsCommitLineResponse =
        VcsCommitLineResponse(
            sha = commit.name,
            shortSha = commit.name.take(SHORT),
            subject = commit.shortMessage,
            body = commit.fullMessage.substringAfter('\n', "").trim(),
            author = commit.authorIdent?.name.orEmpty(),
            time = commit.commitTime * 1000L,
            pushed = pushed,
            files = files,
        )

    /** One hash over the HEAD, the state and everything listed. */
    private fun fingerprint(head: String?, state: RepositoryState, vararg lists: List<Any>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Elements are hashed by their string form, so any change in a listed entry changes the
        // result.
        digest.update("$head $state".toByteArray())
        for (list in lists) for (element in list) digest.update(element.toString().toByteArray())
        // Twelve bytes give 24 hex characters.
        return HexFormat.of().formatHex(digest.digest(), 0, 12)
    }

    override fun close() = repository.close()

    companion object {
        /** Length of a short commit name. */
        const val SHORT = 8

        /** Files diffed per status poll: the rest are reported uncounted. */
        const val COUNTED = 400

        fun stateName(state: RepositoryState): String = when (state) {
                RepositoryState.MERGING, RepositoryState.MERGING_RESOLVED -> "merging"
                RepositoryState.REBASING, RepositoryState.REBASING_REBASING,
                RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE,
                RepositoryState.APPLY -> "rebasing"
                RepositoryState.CHERRY_PICKING, RepositoryState.CHERRY_PICKING_RESOLVED -> "cherry-picking"
                RepositoryState.REVERTING, RepositoryState.REVERTING_RESOLVED -> "reverting"
                RepositoryState.BISECTING -> "bisecting"
                else -> "normal"
            }

        /** Git's own verdict on a conflicting path. */
        private fun kindOf(state: IndexDiff.StageState): String = when (state) {
            // Covers every stage state with no else branch, so a new state fails to compile here.
            IndexDiff.StageState.BOTH_MODIFIED -> "both-modified"
            IndexDiff.StageState.BOTH_ADDED -> "both-added"
            IndexDiff.StageState.ADDED_BY_US -> "added-by-us"
            IndexDiff.StageState.ADDED_BY_THEM -> "added-by-them"
            IndexDiff.StageState.DELETED_BY_US -> "deleted-by-us"
            IndexDiff.StageState.DELETED_BY_THEM -> "deleted-by-them"
            IndexDiff.StageState.BOTH_DELETED -> "both-deleted"
        }

        /**
         * Opens the repository containing [folder], or null if there is none.
         * With an empty [dir], a subfolder of the worktree gets a prefix that
         * turns worktree paths into its own. A non-empty [dir] is a relative
         * path under [folder] that must be the worktree root itself.
         */
        fun open(folder: Path, dir: String = ""): VcsRepository? {
            // Real paths on both sides, so the relativize below is not thrown off by symbolic
            // links.
            val real = runCatching { folder.toRealPath() }.getOrNull() ?: return null
            // Only a plain relative path: no empty, "." or ".." segments.
            if (dir.isNotEmpty() && dir.split('/')
                    .any { it.isEmpty() || it == "." || it == ".." }
            ) return null
            val at = if (dir.isEmpty()) real
                else runCatching { real.resolve(dir).toRealPath() }.getOrNull() ?: return null
            // readEnvironment honours Git's environment variables such as GIT_DIR.
            val builder = FileRepositoryBuilder()
                .readEnvironment()
                .findGitDir(at.toFile())
            if (builder.gitDir == null) return null
            // setMustExist makes a missing or broken repository fail here and answer null.
            val repository = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
            val work = runCatching { repository.workTree.toPath().toRealPath() }.getOrNull()
            // A bare repository has no worktree to show.
            if (repository.isBare || work == null) {
                repository.close()
                return null
            }
            // A given dir must be the worktree root itself, not a folder inside a larger worktree.
            if (dir.isNotEmpty() && work != at) {
                repository.close()
                return null
            }
            if (dir.isNotEmpty()) return VcsRepository(repository, "", dir.trimEnd('/') + "/")
            // Git paths are slash-separated on every platform.
            val relative = work.relativize(real).joinToString("/")
            return VcsRepository(repository, if (relative.isEmpty()) "" else "$relative/")
        }

    }
}
