/*
 * Lists five regex rules, each limited to a set of file extensions, that flag focused tests,
 * debugger stops, debug prints and breakpoints left in code. Three of them share the script
 * extension set.
 */
package com.altatix.vcs

import com.altatix.staticanalysis.pattern.PatternRule

/** Pattern rules for debugging leftovers and focused tests in changed code. */
object HygieneRules {

    private val SCRIPT = setOf(".js", ".jsx", ".ts", ".tsx", ".mjs", ".cjs", ".vue", ".svelte")

    val ALL = listOf(
        PatternRule(
            "focused-test", "Focused test", "concern",
            Regex("\\b(it|describe|test|context|suite)\\.only\\s*\\(|\\bf(it|describe)\\s*\\("),
            "Only this test runs while `.only` is here; the rest of the suite is silently skipped.",
            SCRIPT,
        ),
        PatternRule(
            "debugger", "debugger statement", "concern",
            Regex("^\\s*debugger\\s*;?\\s*$"),
            "A debugger stop left in the code pauses every run with dev tools open.",
            SCRIPT,
        ),
        PatternRule(
            "console-log", "console.log", "nit",
            Regex("\\bconsole\\.(log|debug)\\s*\\("),
            "A debug print outside tests; remove it or use the app's logger.",
            SCRIPT,
            false,
        ),
        PatternRule(
            "python-breakpoint", "Breakpoint", "concern",
            Regex("\\b(breakpoint\\(\\)|pdb\\.set_trace\\(\\)|ipdb\\.set_trace\\(\\))"),
            "A breakpoint left in the code stops the program here.",
            setOf(".py"),
        ),
        PatternRule(
            "focused-kotlin-test", "Focused test", "concern",
            Regex("\\b(fdescribe|fcontext|fit)\\s*\\(|@Tag\\(\"focus\"\\)"),
            "Only this test runs while it is focused.",
            setOf(".kt"),
            true,
        ),
    )
}
