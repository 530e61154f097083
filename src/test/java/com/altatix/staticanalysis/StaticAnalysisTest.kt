package com.altatix.staticanalysis

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class StaticAnalysisTest {

    private fun analyzer(label: String, work: () -> List<Finding>) = object : Analyzer {
        override val label = label

        override fun analyze(input: AnalysisInput) = work()
    }

    @Test
    fun `a failing analyzer is named and a slow analysis times out`() = runBlocking {
        val input = AnalysisInput(listOf(ChangedFile("a.txt", listOf("a"), setOf(1))))
        val failing = StaticAnalysis(listOf(analyzer("Broken") { error("no") })).start(input).await(Duration.ofSeconds(5))
        assertEquals(AnalysisReport(emptyList(), listOf("The Broken checks could not run.")), failing)
        val slow = StaticAnalysis(listOf(analyzer("Slow") { Thread.sleep(2_000); emptyList() }))
        assertNull(slow.start(input).await(Duration.ofMillis(50)))
    }
}
