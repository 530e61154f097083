/*
 * Prints, for the folder in the first argument or the current one, the branch and head, each
 * changed file, the five newest commits and, when AI is set up and files changed, a proposed
 * message.
 */
package com.altatix.example

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.codewriter.CodeWriter
import com.altatix.vcs.VcsManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** The editor's part for the folder in the first argument: status, the newest log rows, and an AI message. */
fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath()
    // Unset AI_MODEL and AI_API_KEY become empty strings, while AI_BASE_URL may stay null.
    val settings = AiSettings(System.getenv("AI_BASE_URL"), System.getenv("AI_MODEL").orEmpty(), System.getenv("AI_API_KEY").orEmpty())
    val vcs = VcsManager({ folder }, CodeWriter({ folder }), AiModels(settings))

    val status = vcs.status()
    // Prints the notice and ends main early, as runBlocking's Unit result.
    if (!status.available) return@runBlocking println("$folder is not in a Git repository.")
    println("On ${status.branch ?: "a detached HEAD"}: ${status.head?.subject ?: "no commit yet"}")
    val changed = status.changes + status.unversioned
    // A null line count prints as a question mark.
    changed.forEach { println("  ${it.status} ${it.path} +${it.added ?: "?"} -${it.removed ?: "?"}") }
    vcs.log(VcsLogRequest(limit = 5)).commits.forEach { println("${it.shortSha} ${it.subject}") }
    if (settings.available && changed.isNotEmpty()) {
        println("Proposed message:\n" + vcs.message(changed.map { it.path }).text)
    }
}
