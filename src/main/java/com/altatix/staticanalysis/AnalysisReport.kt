package com.altatix.staticanalysis

/** Every analyzer's findings, and a sentence for each analyzer that failed. */
data class AnalysisReport(val findings: List<Finding>, val failed: List<String>)
