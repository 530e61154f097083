/*
 * Starts every analyzer concurrently on Dispatchers.Default in a new scope, not the caller's, and
 * hands back the pending report wrapped for a timed wait.
 */
package com.altatix.staticanalysis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Runs [analyzers] side by side in the background. */
class StaticAnalysis(private val analyzers: List<Analyzer>) {

    /** Starts every analyzer on [input]; one that throws is named in the report's `failed`. */
    fun start(input: AnalysisInput): AnalysisRun =
        AnalysisRun(
            CoroutineScope(Dispatchers.Default).async {
                // runCatching inside each async keeps one analyzer's exception from cancelling the
                // others, and awaitAll keeps the analyzers' order.
                val results = analyzers.map { analyzer ->
                    async { analyzer to runCatching { analyzer.analyze(input) } }
                }.awaitAll()
                // A failed analyzer adds no findings, only a sentence in failed.
                AnalysisReport(
                    findings = results.flatMap { (_, result) -> result.getOrDefault(emptyList()) },
                    failed = results.mapNotNull { (analyzer, result) ->
                        result.exceptionOrNull()?.let {
                            System.err.println("Analysis: ${analyzer.label} failed (${it::class.simpleName}: ${it.message})")
                            "The ${analyzer.label} checks could not run."
                        }
                    },
                )
            },
        )
}
