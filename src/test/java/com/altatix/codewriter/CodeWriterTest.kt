package com.altatix.codewriter

import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class CodeWriterTest {

    @Test
    fun `a stale expected text writes nothing and is reported`() {
        val dir = Files.createTempDirectory("writer")
        dir.resolve("a.txt").writeText("now\r\n")
        dir.resolve("b.txt").writeText("b\n")
        var told = false
        val outcome = CodeWriter({ dir }) { _, _ -> told = true }.apply(
            listOf(FileChange("a.txt", "before\n", "next\n"), FileChange("b.txt", "b\n", null)),
            Author.USER,
        )
        assertEquals(WriteOutcome(false, listOf(FileChange("a.txt", "before\n", "next\n")), listOf("b.txt")), outcome)
        assertEquals("now\r\n" to "b\n", dir.resolve("a.txt").readText() to dir.resolve("b.txt").readText())
        assertFalse(told)
    }
}
