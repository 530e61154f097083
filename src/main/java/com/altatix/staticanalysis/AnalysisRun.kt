package com.altatix.staticanalysis

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull
import java.time.Duration

/** A started analysis. */
class AnalysisRun(private val report: Deferred<AnalysisReport>) {

    /** The report, or null when it is not done within [timeout]; the work is then stopped. */
    suspend fun await(timeout: Duration): AnalysisReport? {
        val done = withTimeoutOrNull(timeout.toMillis()) { report.await() }
        if (done == null) report.cancel()
        return done
    }
}
