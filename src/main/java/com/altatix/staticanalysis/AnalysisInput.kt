package com.altatix.staticanalysis

/** The files an analysis reads. */
data class AnalysisInput(val files: List<ChangedFile>)
