package com.altatix.vcs

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ChecksTest {

    @Test
    fun `checks report findings on added lines, most severe first`() = runBlocking {
        val repo = Repo()
        repo.commit("first", "app.js" to "const id = 'AKIAABCDEFGHIJKLMNOP'\n")
        repo.write(
            "app.js" to "const id = 'AKIAABCDEFGHIJKLMNOP'\n// TODO: tidy\nconsole.log(id)\nconst other = 'AKIAQRSTUVWXYZ123456'\n",
            "app.test.js" to "console.log(1)\n",
            "a.spec.js" to "it.only('runs alone', () => {})\n",
            ".env" to "A=1\n",
            ".env.example" to "A=\n",
        )
        val checks = repo.vcs().checks(listOf("app.js", "app.test.js", "a.spec.js", ".env", ".env.example"))
        assertEquals(
            listOf(
                "blocker .env:1 secret-file",
                "blocker app.js:4 aws-key",
                "concern a.spec.js:1 focused-test",
                "nit app.js:2 todo",
                "nit app.js:3 console-log",
            ),
            checks.checks.map { "${it.severity} ${it.file}:${it.line} ${it.rule}" },
        )
        assertEquals(emptyList(), checks.failed)
    }
}
