package com.altatix.git

import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

/** Text diffs the way Git computes them. */
object GitRepository {

    /** The line edits from [base] to [head], by JGit's histogram diff. */
    fun edits(base: String, head: String): List<LineEdit> =
        DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
            .diff(RawTextComparator.DEFAULT, RawText(base.toByteArray()), RawText(head.toByteArray()))
            .map { LineEdit(it.beginA + 1, it.lengthA, it.beginB + 1, it.lengthB) }
}
