package com.altatix.vcs

import com.altatix.git.LineEdit

/**
 * Builds the text of a partial change: every edit is applied to base except those left out,
 * which keep their base lines.
 */
object PartialChange {

    fun text(base: String, head: String, edits: List<LineEdit>, leftOut: Set<LineEdit>): String {
        val baseLines = base.split("\n")
        val headLines = head.split("\n")
        val out = ArrayList<String>(maxOf(baseLines.size, headLines.size))
        var cursor = 0 // baseLines consumed so far, zero-based
        for (edit in edits.sortedBy { it.baseStart }) {
            val anchor = edit.baseStart - 1 // zero-based position of the edit in base
            out.addAll(baseLines.subList(cursor, anchor))
            val body = if (edit in leftOut) {
                baseLines.subList(anchor, anchor + edit.baseLines) // kept out: stays exactly as base
            } else {
                headLines.subList(edit.headStart - 1, edit.headStart - 1 + edit.headLines)
            }
            out.addAll(body)
            cursor = anchor + edit.baseLines // a deletion marks base lines as read without emitting them
        }
        out.addAll(baseLines.subList(cursor, baseLines.size))
        return out.joinToString("\n")
    }
}
