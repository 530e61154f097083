package com.altatix.vcs

import com.altatix.client.response.vcs.VcsCheckResponse
import com.altatix.client.response.vcs.VcsChecksResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.StaticAnalysis
import com.altatix.staticanalysis.pattern.PatternAnalyzer
import com.altatix.staticanalysis.secrets.SecretsAnalyzer

import java.time.Duration

/**
 * Checks run on a change before committing: the findings of the file analyzers (nits only
 * when they're about leftover TODOs or console logs), plus two checks by file: a file that's
 * a secrets file and a file that's too large. Deleted files are left out of the by-file checks.
 */
class CommitChecks(
    private val analysis: StaticAnalysis = StaticAnalysis(
        listOf(
            PatternAnalyzer(),
            SecretsAnalyzer(),
            PatternAnalyzer(HygieneRules.ALL, "hygiene", "Before commit"),
        ),
    ),
) {

    suspend fun run(diffs: List<VcsDiffResponse>, sizes: Map<String, Long> = emptyMap()): VcsChecksResponse {
        val files = diffs.mapNotNull { d ->
            val head = d.head ?: return@mapNotNull null
            // Edit ranges become a set of head line numbers: headStart 10 with headLines 3 gives
            // {10, 11, 12}, and headLines 0 adds nothing.
            val added = d.edits.flatMap { e -> e.headStart until e.headStart + e.headLines }.toSet()
            // Dropping the final newline keeps a trailing empty line out: "a\nb\n" splits to ["a",
            // "b"].
            ChangedFile(d.path, head.removeSuffix("\n").split('\n'), added)
        }
        // no report when there's nothing to analyze or the analysis didn't finish in time
        val report = if (files.isEmpty()) null
        else analysis.start(
            AnalysisInput(files = files),
        ).await(Duration.ofSeconds(20))

        // nits are kept only when they're about unfinished work
        val found = report?.findings.orEmpty()
            .filter { f -> f.severity != "nit" || f.rule in setOf("todo", "console-log") }
            .map { f -> VcsCheckResponse(f.file, f.line, f.rule, f.title, f.message, f.severity) }

        val byName = diffs.filter { it.status != "deleted" }.mapNotNull { d ->
            val name = d.path.substringAfterLast('/')
            when {
                // Secrets are checked first, so a large secrets file is reported once, as a
                // blocker.
                SECRET_FILES.matches(name) -> VcsCheckResponse(
                    file = d.path, line = 1, rule = "secret-file", title = "Secrets file",
                    message = "Files like $name usually hold credentials and stay out of Git (add it to .gitignore).",
                    severity = "blocker",
                )
                (sizes[d.path] ?: 0) > LARGE -> VcsCheckResponse(
                    file = d.path, line = 1, rule = "large-file", title = "Large file",
                    message = "${(sizes[d.path] ?: 0) / 1_000_000} MB: every clone carries it forever." +
                            " Git LFS, or leave it out?",
                    severity = "concern",
                )
                else -> null
            }
        }

        // The timeout message is added only when analysis actually ran.
        val failed = report?.failed.orEmpty() +
            (if (files.isNotEmpty() && report == null) listOf("The checks took too long and were stopped.") else emptyList())

        return VcsChecksResponse(
            checks = (byName + found).sortedWith(
                compareBy({ SEVERITY.indexOf(it.severity) }, { it.file }, { it.line }),
            ),
            failed = failed,
        )
    }

    private companion object {
        val SEVERITY = listOf("blocker", "concern", "question", "nit")
        /**
         * Only the base name is matched. ".env" and ".env.local" match, but ".env.example" and the
         * other listed suffixes do not.
         */
        val SECRET_FILES = Regex(
            "^(\\.env(\\.(?!(example|sample|template|dist|defaults)\$)[^/]+)?" +
                "|.*\\.pem|.*\\.p12|.*\\.pfx|id_(rsa|dsa|ecdsa|ed25519)" +
                "|credentials(\\.json)?|.*\\.keystore)\$"
        )
        const val LARGE = 5_000_000L
    }
}
