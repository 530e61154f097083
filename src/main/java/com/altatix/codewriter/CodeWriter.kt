package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes working-tree text for the open folder [root], all or nothing, and then tells the editor through
 * [written] which paths changed and who changed them.
 */
class CodeWriter(
    private val root: () -> Path?,
    private val written: (List<String>, Author) -> Unit = { _, _ -> },
) {

    /** Writes every change, or none when any file no longer holds its expected text (CRLF read as LF). */
    fun apply(changes: List<FileChange>, author: Author): WriteOutcome {
        val folder = root() ?: return WriteOutcome(false, emptyList(), changes.map { it.path })
        val conflicts = changes.filter { current(folder.resolve(it.path)) != it.expected }
        if (conflicts.isNotEmpty()) {
            return WriteOutcome(false, conflicts, (changes - conflicts.toSet()).map { it.path })
        }
        for (change in changes) {
            val file = folder.resolve(change.path)
            if (change.next == null) {
                Files.deleteIfExists(file)
            } else {
                file.parent?.let { Files.createDirectories(it) }
                Files.writeString(file, change.next)
            }
        }
        written(changes.map { it.path }, author)
        return WriteOutcome(true, emptyList(), emptyList())
    }

    private fun current(file: Path): String? =
        if (Files.isRegularFile(file)) Files.readString(file).replace("\r\n", "\n") else null
}
