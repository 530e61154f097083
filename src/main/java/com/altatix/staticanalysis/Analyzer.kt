package com.altatix.staticanalysis

/** One kind of check over the changed files, named by its [label]. */
interface Analyzer {
    val label: String

    fun analyze(input: AnalysisInput): List<Finding>
}
