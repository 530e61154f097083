/*
 * Runs a three-way line merge of base, ours and theirs, then walks JGit's chunks in order. Agreed
 * text collects in one buffer, and the ranges of each conflict collect in an open Conflict. A
 * conflict is emitted when the next agreed chunk or the next conflict begins. The buffer is
 * flushed just before a conflict opens, so segments come out in file order and no "same" segment
 * is ever empty.
 */
package com.altatix.vcs

import com.altatix.client.response.vcs.VcsSegmentResponse
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.merge.MergeAlgorithm
import org.eclipse.jgit.merge.MergeChunk

/**
 * Splits a three-way merge, run with JGit's histogram algorithm, into "same" and "conflict"
 * segments; a conflict whose sides are identical or differ only in whitespace gets a ready answer.
 */
object ConflictSegments {
    fun of(base: String?, ours: String, theirs: String): List<VcsSegmentResponse> {
        // A null base merges as empty text, so every side's lines count as added. The list order
        // makes base, ours and theirs sequence indices 0, 1 and 2, which Conflict.put relies on.
        val texts = listOf(base.orEmpty(), ours, theirs).map { RawText(it.toByteArray()) }
        val algorithm = MergeAlgorithm(DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM))
        // DEFAULT compares lines exactly, so whitespace-only differences still conflict here and
        // are only recognized later in segment.
        val chunks = algorithm.merge(RawTextComparator.DEFAULT, texts[0], texts[1], texts[2])

        val segments = mutableListOf<VcsSegmentResponse>()
        val same = StringBuilder()
        var open: Conflict? = null

        // A both-added conflict's base range is empty and can end before it begins.
        fun text(chunk: MergeChunk): String =
            if (chunk.end <= chunk.begin) "" else texts[chunk.sequenceIndex].getString(chunk.begin, chunk.end, false)

        fun flushSame() {
            if (same.isNotEmpty()) segments.add(VcsSegmentResponse("same", same.toString()))
            same.clear()
        }

        fun closeOpen() {
            val conflict = open ?: return
            // The index is the number of conflicts emitted before this one, so the first conflict
            // gets 0 and the second gets 1.
            segments.add(conflict.segment(segments.count { it.kind == "conflict" }, base != null))
            open = null
        }

        for (chunk in chunks) when (chunk.conflictState) {
            MergeChunk.ConflictState.NO_CONFLICT -> {
                closeOpen()
                same.append(text(chunk))
            }
            MergeChunk.ConflictState.FIRST_CONFLICTING_RANGE -> {
                closeOpen()
                flushSame()
                open = Conflict().apply { put(chunk.sequenceIndex, text(chunk)) }
            }
            else -> open?.put(chunk.sequenceIndex, text(chunk))
        }
        closeOpen()
        flushSame()
        return segments
    }

    /** The base, ours and theirs text of one open conflict, filled chunk by chunk. */
    private class Conflict {
        var base = ""
        var ours = ""
        var theirs = ""

        fun put(sequence: Int, text: String) {
            when (sequence) {
                0 -> base = text
                1 -> ours = text
                else -> theirs = text
            }
        }

        fun segment(index: Int, hasBase: Boolean): VcsSegmentResponse {
            val kind = when {
                ours == theirs -> "identical"
                // Runs of whitespace collapse to one space before trimming, so "a  b\n" and "a b"
                // both become "a b" and count as whitespace-only.
                ours.replace(WHITESPACE, " ").trim() == theirs.replace(WHITESPACE, " ").trim() -> "whitespace"
                else -> null
            }
            // Only identical or whitespace conflicts carry ours as ready text, and the base is
            // left out when the caller passed none.
            return VcsSegmentResponse(
                "conflict",
                if (kind != null) ours else null,
                ours,
                theirs,
                if (hasBase) base else null,
                index,
                kind,
            )
        }
    }

    private val WHITESPACE = Regex("\\s+")
}
