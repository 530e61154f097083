/*
 * Pages through a repository's commit graph and details a single commit, using JGit. read seeds a
 * RevWalk either from one named ref or from every branch, remote and tag tip plus HEAD, optionally
 * narrows it by message, author, date and path, then skips offset commits and collects up to limit
 * rows, each tagged with the ref labels mapped onto its commit. show checks and resolves a hash,
 * then diffs that commit against its first parent to give a status and line counts per file. Each
 * call opens and closes its own RevWalk or DiffFormatter over the one Repository taken from
 * VcsRepository.
 */
package com.altatix.vcs

import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.response.vcs.VcsCommitDetailResponse
import com.altatix.client.response.vcs.VcsFileResponse
import com.altatix.client.response.vcs.VcsLogCommitResponse
import com.altatix.client.response.vcs.VcsLogResponse
import com.altatix.client.response.vcs.VcsRefResponse
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.patch.FileHeader
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.PathFilterGroup
import org.eclipse.jgit.treewalk.filter.TreeFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Browsing & searching the project's repository — the commit graph, and a single commit's
 * message plus its file diffstat. Read-only.
 */
class VcsLog(private val vcs: VcsRepository) {

    private val repository: Repository = vcs.repository

    fun read(request: VcsLogRequest): VcsLogResponse {
        // Out-of-range paging values are clamped rather than rejected: a limit of 0 becomes 1,
        // 5000 becomes MAX_PAGE, and a negative offset becomes 0.
        val limit = request.limit.coerceIn(1, MAX_PAGE)
        val offset = request.offset.coerceAtLeast(0)
        // A HEAD that fails to resolve becomes null instead of an error, so an empty repository
        // still answers.
        val head = runCatching { repository.resolve("HEAD") }.getOrNull()

        return RevWalk(repository).use { walk ->
            walk.sort(RevSort.TOPO, true)
            // The second sort call passes true, so commit-time order is added to the topological
            // order rather than replacing it.
            walk.sort(RevSort.COMMIT_TIME_DESC, true)

            val branch = request.branch?.trim()?.takeIf(String::isNotEmpty)
            val sources = starts(walk, branch)
            // Nothing to walk from — e.g. a freshly-init'ed repo.
            if (sources.isEmpty()) return VcsLogResponse(emptyList(), false, true, head?.name)

            sources.forEach { walk.markStart(it) }
            matching(request)?.let(walk::setRevFilter)

            // Each path is trimmed and stripped of trailing slashes before vcs.full, so " src/ "
            // becomes "src"; blank entries are dropped.
            val paths = request.paths.map { it.trim().trimEnd('/') }.filter(String::isNotEmpty).map(vcs::full)
            if (paths.isNotEmpty()) {
                // ANY_DIFF keeps only commits where one of these paths differs from the parent,
                // not every commit whose tree contains them.
                walk.treeFilter = AndTreeFilter.create(PathFilterGroup.createFromStrings(paths), TreeFilter.ANY_DIFF)
            }

            // Labels are built with the same walk, so their keys are the same peeled commit ids
            // the loop below meets.
            val labels = labels(walk)

            val rows = ArrayList<VcsLogCommitResponse>(limit)
            var seen = 0
            var more = false
            // With offset 2 and limit 3, the first two commits are skipped, the next three become
            // rows, and a sixth commit only sets more and stops, so at most offset + limit + 1
            // commits are read.
            for (commit in walk) {
                if (seen++ < offset) continue
                if (rows.size == limit) {
                    more = true
                    break
                }
                rows += row(commit, labels[commit.id].orEmpty())
            }
            // The third value is true only when no text and no author were given; a since date
            // alone does not clear it.
            VcsLogResponse(rows, more, request.text.isBlank() && request.author.isNullOrBlank(), head?.name)
        }
    }

    fun show(sha: String): VcsCommitDetailResponse {
        // Fewer than 4 or more than 40 hex digits, or any other character, is refused before
        // touching the repository.
        if (!HASH.matches(sha)) {
            throw VcsException("NO_COMMIT", "$sha is not a commit's hash.")
        }
        // A resolve that throws, such as an ambiguous abbreviation, is reported the same way as a
        // hash that matches nothing.
        val id = runCatching { repository.resolve(sha) }.getOrNull()
            ?: throw VcsException("NO_COMMIT", "No commit $sha in this repository.", 404)
        return RevWalk(repository).use { walk ->
            val commit = runCatching { walk.parseCommit(id) }.getOrNull()
                ?: throw VcsException("NO_COMMIT", "$sha is not a commit.", 404)
            // Diff against the first parent; a root commit has none, so its tree alone is the diff.
            val parent = if (commit.parentCount > 0) walk.parseCommit(commit.getParent(0)) else null
            // The body is everything after the first newline, trimmed, so a one-line message gives
            // an empty body.
            VcsCommitDetailResponse(
                sha = commit.name,
                shortSha = commit.name.take(VcsRepository.SHORT),
                parents = commit.parents.map { it.name },
                subject = commit.shortMessage,
                body = commit.fullMessage.substringAfter('\n', "").trim(),
                authorName = commit.authorIdent?.name ?: "",
                authorEmail = commit.authorIdent?.emailAddress ?: "",
                authorTime = millis(commit.authorIdent, commit),
                committerName = commit.committerIdent?.name ?: "",
                committerTime = millis(commit.committerIdent, commit),
                files = files(parent, commit)
            )
        }
    }

    // region the graph

    private fun starts(walk: RevWalk, branch: String?): List<RevCommit> {
        // A named ref whose target is not a commit yields an empty list, which makes read return
        // an empty page.
        if (branch != null) {
            // Only the asked-for ref's tip.
            val ref = runCatching { repository.findRef(branch) }.getOrNull()
                ?: throw VcsException("NO_BRANCH", "$branch is not a branch here.", 404)
            return listOfNotNull(commitOf(walk, ref.objectId))
        }
        // Without a branch, tips under the three SPACES prefixes and HEAD are merged and
        // deduplicated by id, so a commit that several refs point at is marked as a start only
        // once.
        val refs = repository.refDatabase.getRefsByPrefix("refs/")
            .filter { ref -> SPACES.any(ref.name::startsWith) }
            .mapNotNull(Ref::getObjectId)
        return (refs + listOfNotNull(runCatching { repository.resolve("HEAD") }.getOrNull()))
            .distinct().mapNotNull { commitOf(walk, it) }
    }

    /** Every commit's labels — branches, tags, the current branch and HEAD. */
    private fun labels(walk: RevWalk): Map<ObjectId, List<VcsRefResponse>> {
        // The current branch name, or null when there is none.
        val current = vcs.branch()
        val out = HashMap<ObjectId, MutableList<VcsRefResponse>>()
        fun add(id: ObjectId?, ref: VcsRefResponse) {
            val commit = id?.let { commitOf(walk, it) } ?: return
            // Keying by the peeled commit puts an annotated tag's label on the commit it points
            // to, not on the tag object.
            out.getOrPut(commit.id) { mutableListOf() } += ref
        }
        if (current == null) {
            // Detached: no current branch to mark, so HEAD gets a label of its own.
            add(runCatching { repository.resolve("HEAD") }.getOrNull(), VcsRefResponse("HEAD", "head", true))
        }
        for (ref in repository.refDatabase.getRefsByPrefix("refs/").sortedBy(Ref::getName)) {
            // Symbolic refs are skipped, and remote HEAD refs are excluded below, so an alias
            // never adds a second label for the same ref.
            if (ref.isSymbolic) continue
            when {
                ref.name.startsWith("refs/heads/") ->
                    add(ref.objectId, VcsRefResponse(ref.name.removePrefix("refs/heads/"), "local", ref.name.removePrefix("refs/heads/") == current))

                ref.name.startsWith("refs/remotes/") && !ref.name.endsWith("/HEAD") ->
                    add(ref.objectId, VcsRefResponse(ref.name.removePrefix("refs/remotes/"), "remote"))

                ref.name.startsWith("refs/tags/") ->
                    add(ref.objectId, VcsRefResponse(ref.name.removePrefix("refs/tags/"), "tag"))
            }
        }
        val order = listOf("head", "local", "remote", "tag")
        // The current branch sorts first, then by kind; sortedWith is stable, so the name order
        // from the loop holds within a kind: main (current), origin/main, then tag v1.
        return out.mapValues { (_, refs) -> refs.sortedWith(compareBy({ !it.current }, { order.indexOf(it.kind) })) }
    }

    /**
     * Annotated tags peel to their commit; trees, blobs and missing objects give null.
     */
    private fun commitOf(walk: RevWalk, id: ObjectId): RevCommit? =
        runCatching { walk.peel(walk.parseAny(id)) as? RevCommit }.getOrNull()

    private fun row(commit: RevCommit, refs: List<VcsRefResponse>) = VcsLogCommitResponse(
        sha = commit.name, shortSha = commit.name.take(VcsRepository.SHORT),
        parents = commit.parents.map { it.name },
        subject = commit.shortMessage,
        authorName = commit.authorIdent?.name ?: "", authorEmail = commit.authorIdent?.emailAddress ?: "",
        authorTime = millis(commit.authorIdent, commit), refs = refs
    )

    private fun files(parent: RevCommit?, commit: RevCommit): List<VcsFileResponse> =
        DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
            formatter.setRepository(repository)
            formatter.setDiffComparator(RawTextComparator.DEFAULT)
            formatter.isDetectRenames = true
            var budget = COUNTED
            // A null parent tree makes every file of a root commit show up as added.
            formatter.scan(parent?.tree, commit.tree).mapNotNull { entry ->
                val path = vcs.relative(if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath)
                    ?: return@mapNotNull null
                val status = when (entry.changeType) {
                    DiffEntry.ChangeType.ADD, DiffEntry.ChangeType.COPY -> "added"
                    DiffEntry.ChangeType.DELETE -> "deleted"
                    DiffEntry.ChangeType.RENAME -> "renamed"
                    else -> "modified"
                }
                // Kept entries 1 to 400 see budget 400 down to 1 and get counts; the 401st sees 0
                // and every later one gets only a path and status.
                if (budget-- <= 0) return@mapNotNull VcsFileResponse(path, status)
                val header = runCatching { formatter.toFileHeader(entry) }.getOrNull()
                // Binary or non-unified patches get no counts; lengthB counts added lines and
                // lengthA removed lines, so an edit replacing 2 lines with 3 adds 3 and removes 2.
                if (header != null && header.patchType == FileHeader.PatchType.UNIFIED) {
                    val edits = header.toEditList()
                    VcsFileResponse(path, status, edits.sumOf { it.lengthB }, edits.sumOf { it.lengthA })
                } else {
                    VcsFileResponse(path, status)
                }
            }
        }

    // endregion

    // region the filter

    /** A [RevFilter] for the message / author / date request; `null` when there's nothing to filter out. */
    private fun matching(request: VcsLogRequest): RevFilter? {
        val text = request.text.trim()
        val author = request.author?.trim().orEmpty()
        val since = request.since
        // Returning null leaves the walk's default filter, which keeps every commit.
        if (text.isEmpty() && author.isEmpty() && since == null) return null

        val pattern = if (text.isNotEmpty() && request.regex) {
            try {
                Regex(text, if (request.matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE))
            } catch (e: IllegalArgumentException) {
                // An invalid pattern becomes a BAD_PATTERN error instead of an
                // IllegalArgumentException escaping to the caller.
                throw VcsException("BAD_PATTERN", "“$text” is not a regular expression.")
            }
        } else null
        // Hash-like text also matches commit ids by prefix, lowercased first, so "ABCD12" matches
        // any commit whose id starts with abcd12 as well as messages containing it.
        val sha = text.lowercase().takeIf(HASH::matches)

        return Matching { commit ->
            val said = text.isEmpty() ||
                sha != null && commit.name.startsWith(sha) ||
                pattern?.containsMatchIn(commit.fullMessage) ?: commit.fullMessage.contains(text, !request.matchCase)
            val who = commit.authorIdent
            // Author matching always ignores case and accepts a hit in either the name or the
            // email.
            val wrote = author.isEmpty() ||
                who?.name.orEmpty().contains(author, true) || who?.emailAddress.orEmpty().contains(author, true)
            // since is compared in epoch milliseconds against the author time.
            said && wrote && (since == null || millis(who, commit) >= since)
        }
    }

    private class Matching(private val test: (RevCommit) -> Boolean) : RevFilter() {
        override fun include(walker: RevWalk, commit: RevCommit): Boolean = test(commit)

        /**
         * The same instance is returned instead of a copy; the test only reads the commit it is
         * handed.
         */
        override fun clone(): RevFilter = this

        // The test reads the commit message, so the body has to be parsed.
        override fun requiresCommitBody() = true
    }

    // endregion

    companion object {
        /** How many of a commit's files get line counts — each is a diff, so cap it. */
        const val COUNTED = 400

        /** The largest page. */
        const val MAX_PAGE = 1000

        private val HASH = Regex("[0-9a-fA-F]{4,40}")

        /** The refs the graph walks from when no branch is asked for. */
        private val SPACES = listOf("refs/heads/", "refs/remotes/", "refs/tags/")

        /** The person's time, and failing that the commit's own date. */
        private fun millis(who: PersonIdent?, commit: RevCommit) = who?.whenAsInstant?.toEpochMilli() ?: (commit.commitTime * 1000L)
    }
}
