package com.altatix.vcs

import com.altatix.client.response.vcs.VcsConflictResponse
import com.altatix.client.response.vcs.VcsSideResponse
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.lib.RepositoryState

/**
 * Reads an in-progress conflict from [VcsRepository.stages] into the wire shape of a three-pane editor:
 * the two sides (named from the repository itself), the overlapping hunks, and the classification a
 * one-sided conflict needs.
 *
 * Hunks are only computed when both sides are present and no stage is binary by [RawText.isBinary].
 */
class ConflictReader(
    private val vcs: VcsRepository,
) {
    fun read(path: String): VcsConflictResponse {
        val (base, ours, theirs) = vcs.stages(path)
        // A path with neither side staged has nothing to resolve, even if a base stage exists.
        if (ours == null && theirs == null) {
            throw VcsException("NOT_CONFLICTED", "$path has no conflict to resolve.", status = 404)
        }
        val kind =
            when {
                // The kind follows from which stages exist: a missing side with a base means that
                // side deleted the file, and without a base only the other side added it.
                ours == null -> if (base != null) "deleted-by-us" else "added-by-them"
                theirs == null -> if (base != null) "deleted-by-them" else "added-by-us"
                base == null -> "both-added"
                else -> "both-modified"
            }

        // During a rebase, git's "ours" is the branch being rebased onto and "theirs" is your own commit, so the
        // labels say so explicitly.
        val head = vcs.repository.resolve("HEAD")
        val other = vcs.theirs()
        val rebasing = VcsRepository.stateName(vcs.repository.repositoryState) == "rebasing"
        // Outside a rebase the current branch name is preferred, falling back to HEAD's name and
        // then to the literal "HEAD".
        val oursName = if (rebasing) "${head?.let(vcs::nameOf) ?: "HEAD"} (the branch you rebase onto)" else vcs.branch() ?: head?.let(vcs::nameOf) ?: "HEAD"
        val theirsName =
            if (other != null) {
                if (rebasing) "your commit ${vcs.nameOf(other)}" else vcs.nameOf(other)
            } else {
                // With no other commit and a SAFE state, no merge or rebase is underway, so the
                // conflict came from applying a stash or patch.
                if (vcs.repository.repositoryState == RepositoryState.SAFE) "the stash or patch applied" else "the other side"
            }

        val left =
            VcsSideResponse(
                label = oursName,
                sha = head?.name?.take(VcsRepository.SHORT),
                commits = head?.let { vcs.sideCommits(it, other, path) }.orEmpty(),
                missing = ours == null,
            )
        val right =
            VcsSideResponse(
                label = theirsName,
                sha = other?.name?.take(VcsRepository.SHORT),
                commits = other?.let { vcs.sideCommits(it, head, path) }.orEmpty(),
                missing = theirs == null,
            )

        // A binary conflict is classified but gets no hunks.
        val binary = listOfNotNull(base, ours, theirs).any { RawText.isBinary(it) }
        val segments =
            if (binary || ours == null || theirs == null) {
                emptyList()
            } else {
                // Base stays null for both-added files; binary stages were already excluded before
                // UTF-8 decoding.
                ConflictSegments.of(
                    base?.toString(Charsets.UTF_8),
                    ours.toString(Charsets.UTF_8),
                    theirs.toString(Charsets.UTF_8),
                )
            }
        return VcsConflictResponse(
            path = path,
            kind = kind,
            ours = left,
            theirs = right,
            segments = segments,
            binary = binary,
        )
    }
}
