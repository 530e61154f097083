package com.altatix.client.response.vcs

/** The pre-commit findings, most severe first, and a sentence for each check that failed. */
data class VcsChecksResponse(val checks: List<VcsCheckResponse>, val failed: List<String>)
