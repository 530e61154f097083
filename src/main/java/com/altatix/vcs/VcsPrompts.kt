/*
 * Builds the system prompts for merge resolution and for writing commit messages. The merge prompt
 * is fixed text. The commit prompt is assembled on each call from a CommitStyle, inserting its
 * description and, when it has any, its recent subjects.
 */
package com.altatix.vcs

/** System prompts for commit messages and merge conflicts. */
object VcsPrompts {

    /** Asks for the merged lines of one conflict and a one-sentence reason, as JSON. */
    val MERGE = """
        You settle one Git merge conflict. You are shown what each side's commits meant to do, the lines both started from (base), each side's version of the conflicting lines, and the file around the conflict.
        Write the lines that replace the conflict so that what both sides meant still holds: keep both changes when they are compatible, combine them when they touch the same thing, and when they truly cannot both hold, keep the one that the other side's intent does not contradict and say so.
        Keep the file's indentation and style. Never write conflict markers. Change nothing outside the conflict.
        Answer with JSON only, no prose and no fences:
        {"text":"the merged lines, each ending with a newline","why":"one sentence naming what each side meant and what the merge keeps"}
    """.trimIndent()

    /**
     * The 72-character limit and the other format rules are only stated to the model, and nothing
     * here checks the reply against them.
     */
    fun message(style: CommitStyle): String =
        """
    You write one Git commit message for the change you are shown, in this repository's own style.
    Its style: ${style.describe()}.
    ${examples(style)}
    First line: the summary, in that style, under 72 characters. Then, only when the change is more than trivial, a blank line and a short body: what changed and why, as a few lines or "- " bullets wrapped at 72 characters.
    Say what the change does for someone reading the history, not a list of files. Describe only what the diff shows; files named as not shown are part of the change too.
    Output the message only: no code fences, no quotes, nothing else.
  """.trimIndent()

    /**
     * With subjects ["Fix login", "Add cache"] this gives the header line, then "- Fix login" and
     * "- Add cache" on separate lines. With none it gives an empty string, which leaves that
     * prompt line blank.
     */
    private fun examples(style: CommitStyle): String =
        if (style.examples.isEmpty()) ""
        else "Recent subjects in this repository, newest first (match their form, not their content):\n" +
            style.examples.joinToString("\n") { "- $it" }
}
