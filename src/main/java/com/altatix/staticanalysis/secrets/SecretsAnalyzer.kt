/*
 * Delegates label and analyze to a PatternAnalyzer over these rules, so line matching and file
 * filtering are its; the id passed is not reachable here, since delegation covers only Analyzer's
 * members.
 */
package com.altatix.staticanalysis.secrets

import com.altatix.staticanalysis.Analyzer
import com.altatix.staticanalysis.pattern.PatternAnalyzer
import com.altatix.staticanalysis.pattern.PatternRule

/** Credentials written into added lines. */
class SecretsAnalyzer : Analyzer by PatternAnalyzer(RULES, "secrets", "Secrets") {

    private companion object {
        const val MESSAGE = "A credential in Git stays in every clone's history; move it to the environment and revoke it."

        /**
         * Every rule is a blocker with no extensions, so none is limited by file type. For
         * example, password = "abcdefgh" matches the last rule in any letter case; a
         * seven-character or spaced value does not.
         */
        val RULES = listOf(
            PatternRule("private-key", "Private key", "blocker", Regex("-----BEGIN ([A-Z]+ )*PRIVATE KEY-----"), MESSAGE, emptySet()),
            PatternRule("aws-key", "AWS access key", "blocker", Regex("\\b(AKIA|ASIA)[0-9A-Z]{16}\\b"), MESSAGE, emptySet()),
            PatternRule(
                "github-token", "GitHub token", "blocker",
                Regex("\\bgh[pousr]_[A-Za-z0-9]{36,}\\b|\\bgithub_pat_[A-Za-z0-9_]{22,}"), MESSAGE, emptySet(),
            ),
            PatternRule("slack-token", "Slack token", "blocker", Regex("\\bxox[abposr]-[A-Za-z0-9-]{10,}"), MESSAGE, emptySet()),
            PatternRule(
                "hardcoded-secret", "Password in code", "blocker",
                Regex("(?i)(password|passwd|secret|token|api[_-]?key)[\"']?\\s*[:=]\\s*[\"'][^\"'\\s]{8,}[\"']"),
                MESSAGE, emptySet(),
            ),
        )
    }
}
