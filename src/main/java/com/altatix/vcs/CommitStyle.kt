package com.altatix.vcs

/**
 * What one repository's commit subjects look like, so a generated subject can follow the same habits. Derived from
 * [of], so the same history always yields the same style. [describe] is the human-readable account of it;
 * [examples] is the verbatim evidence behind it.
 */
data class CommitStyle(
    /** Most subjects follow `type(scope): summary` / `type: summary`. */
    val conventional: Boolean,
    /** Most end with a trailing `.`. */
    val period: Boolean,
    /** Most summaries start with a capital letter. */
    val capital: Boolean,
    /** At least 30% name a ticket id (e.g. `ABC-123`). */
    val ticket: Boolean,
    /** Median subject length, in characters. */
    val length: Int,
    /** A few verbatim subjects to copy the rhythm from. */
    val examples: List<String>,
) {
    /**
     * The human account a generator is told to follow. The traits are stated plainly as things true of the
     * subjects, never softened into "sometimes".
     */
    fun describe(): String {
        if (examples.isEmpty()) return "Imperative summary under 72 characters, no trailing period"
        val parts =
            buildList {
                if (conventional) add("Conventional Commits (type(scope): summary)")
                add(if (capital) "starts with a capital" else "starts lowercase")
                add(if (period) "ends with a period" else "no trailing period")
                if (ticket) add("names the ticket (ABC-123)")
                if (length > 0) add("about $length characters")
            }.joinToString(", ")
        return parts.replaceFirstChar { it.uppercase() }
    }

    companion object {
        /** Read the style of [subjects], keeping up to [examples] verbatim lines. */
        fun of(
            subjects: List<String>,
            examples: Int = 8,
        ): CommitStyle {
            val own = subjects.map { it.trim() }.filter { it.isNotEmpty() && !MERGE.containsMatchIn(it) }
            if (own.isEmpty()) return CommitStyle(false, false, capital = true, ticket = false, length = 0, emptyList())
            val conventional = share(own) { CONVENTIONAL.containsMatchIn(it) } >= 0.5
            val summaries = own.map { if (conventional) it.substringAfter(": ", it) else it }
            return CommitStyle(
                conventional = conventional,
                period = share(own) { it.endsWith(".") } >= 0.5,
                capital = summaries.count { it.firstOrNull()?.isUpperCase() == true }.toDouble() / summaries.size >= 0.5,
                ticket = share(own) { TICKET.containsMatchIn(it) } >= 0.3,
                length = own.map { it.length }.sorted().let { it[it.size / 2] },
                examples = own.take(examples),
            )
        }

        private fun share(
            own: List<String>,
            test: (String) -> Boolean,
        ) = own.count(test).toDouble() / own.size

        // type(scope)! : then a space - `feat: x`, `fix(ui): y`, `chore!: z`.
        private val CONVENTIONAL = Regex("""^[a-z]+(\([^)]+\))?!?: \S""")
        private val TICKET = Regex("""\b[A-Z][A-Z0-9]+-\d+\b""")

        // Git's own machine-written subjects - they carry no style to learn from.
        private val MERGE = Regex("""^(Merge (branch|pull request|remote-tracking)|Revert ")""")
    }
}
