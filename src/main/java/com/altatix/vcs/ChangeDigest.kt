/*
 * Turns a list of version-control diffs into one text that fits a character budget: each diff is
 * rendered as unified-style hunks, and the shortest renderings are kept first. Diffs that cannot
 * be rendered, or whose text would overflow the budget, are listed by path and status only. `of`
 * calls `render` for every diff, and `render` uses `lines` to split the base and head texts.
 */
package com.altatix.vcs

import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.vcs.VcsDiffResponse

object ChangeDigest {

    /** Default rendered-text budget; callers may override. */
    const val BUDGET: Int = 60_000

    /**
     * Number of unchanged lines shown around each hunk; it also sets the gap (2 * CONTEXT) beyond
     * which edits get separate hunks.
     */
    private const val CONTEXT = 3

    /** A budget-fitting text for [diffs]: hunks for the smallest of them; larger diffs are named. */
    fun of(diffs: List<VcsDiffResponse>, budget: Int = BUDGET): String {
        // Sorting by ascending length, with unrenderable diffs counted as 0, lets the greedy fill
        // keep as many diffs as possible; after one text overflows, every longer one does too.
        val rendered = diffs.map { it to render(it) }
            .sortedBy { it.second?.length ?: 0 }
        val shown = mutableListOf<String>()
        val left = mutableListOf<String>()
        var used = 0
        for ((diff, text) in rendered) {
            if (text == null) {
                left += "${diff.path} (${diff.status}, ${if (diff.binary) "binary" else "too large to show"})"
                continue
            }
            // Example: budget 100 and lengths 30, 40, 50: 30 and 40 fit (used 70), and 50 would
            // reach 120, so it is only named.
            if (used + text.length <= budget) {
                shown += text
                used += text.length
            } else {
                // Added and removed line counts are summed over all edits of the diff.
                left += "${diff.path} (${diff.status}, +${diff.edits.sumOf { it.headLines }} " +
                    "\u2212${diff.edits.sumOf { it.baseLines }} lines)"
            }
        }
        val out = StringBuilder()
        shown.forEach { out.appendLine(it) }
        if (left.isNotEmpty()) {
            out.appendLine("Not shown here (named only; their diffs did not fit or are not text):")
            left.forEach { out.appendLine("- $it") }
        }
        return out.toString().trimEnd()
    }

    /** One diff as hunks; null when it cannot be shown as text. */
    fun render(diff: VcsDiffResponse): String? {
        if (diff.binary || diff.tooLarge) return null
        val base = diff.base?.let { lines(it) } ?: emptyList()
        val head = diff.head?.let { lines(it) } ?: emptyList()
        val out = StringBuilder()
        out.appendLine("### ${diff.path} (${diff.status})")
        if (diff.edits.isEmpty()) out.appendLine("(no line changes)")
        // Cluster edits whose context windows would overlap into one hunk.
        val groups = diff.edits.fold(mutableListOf<MutableList<LineEditResponse>>()) { acc, e ->
            val last = acc.lastOrNull()?.lastOrNull()
            // The gap is measured in head lines from the end of the previous edit: an edit at 10
            // spanning 2 lines ends before 12, so a next edit at 19 (gap 7) starts a new hunk,
            // while one at 18 joins it.
            if (last == null || e.headStart - (last.headStart + last.headLines) > 2 * CONTEXT) {
                acc += mutableListOf(e)
            } else {
                acc.last() += e
            }
            acc
        }
        for (group in groups) {
            val first = group.first()
            val last = group.last()
            val ctxBefore = minOf(CONTEXT, first.baseStart - 1, first.headStart - 1).coerceAtLeast(0)
            var b = first.baseStart - ctxBefore
            var h = first.headStart - ctxBefore
            val bEnd = minOf(base.size, last.baseStart + last.baseLines - 1 + CONTEXT)
            // The header carries only start positions, no line counts.
            out.appendLine("@@ -$b +$h @@")
            for (e in group) {
                while (b < e.baseStart && h < e.headStart) { // unchanged lines between edits
                    // Positions outside the text print as empty lines.
                    out.appendLine(" ${base.getOrElse(b - 1) { "" }}")
                    b++
                    h++
                }
                repeat(e.baseLines) { out.appendLine("-${base.getOrElse(b - 1) { "" }}"); b++ }
                repeat(e.headLines) { out.appendLine("+${head.getOrElse(h - 1) { "" }}"); h++ }
            }
            // Trailing context stops at bEnd or at the end of head, whichever comes first.
            while (b <= bEnd && h <= head.size) { // trailing unchanged context
                out.appendLine(" ${base.getOrElse(b - 1) { "" }}"); b++; h++
            }
        }
        return out.toString().trimEnd()
    }

    /**
     * Removing one trailing newline keeps a final newline from adding an empty last line.
     */
    private fun lines(text: String): List<String> = text.removeSuffix("\n").split('\n')
}
