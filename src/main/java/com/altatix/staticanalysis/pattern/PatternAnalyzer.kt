package com.altatix.staticanalysis.pattern

import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.Analyzer
import com.altatix.staticanalysis.Finding

/** One finding for each added line that a rule's pattern finds, in a file the rule applies to. */
class PatternAnalyzer(
    private val rules: List<PatternRule> = DEFAULT,
    val id: String = "patterns",
    override val label: String = "Code patterns",
) : Analyzer {

    override fun analyze(input: AnalysisInput): List<Finding> =
        input.files.flatMap { file ->
            val test = TEST_FILE.containsMatchIn(file.path)
            val applying = rules.filter { rule ->
                (rule.inTests || !test) && (rule.extensions.isEmpty() || rule.extensions.any(file.path::endsWith))
            }
            file.added.sorted().flatMap { number ->
                val line = file.lines.getOrNull(number - 1) ?: return@flatMap emptyList()
                applying.filter { it.pattern.containsMatchIn(line) }
                    .map { Finding(file.path, number, it.id, it.title, it.message, it.severity) }
            }
        }

    private companion object {
        val DEFAULT = listOf(
            PatternRule(
                "todo", "Leftover TODO", "nit", Regex("\\b(TODO|FIXME|XXX)\\b"),
                "Unfinished work goes into the history with this line; finish it or track it elsewhere.",
                emptySet(),
            ),
        )

        // A test, tests, __tests__ or spec folder, or a .test. / .spec. / _test. / Test. name.
        val TEST_FILE = Regex("(^|/)(test|tests|__tests__|spec)/|(\\.test\\.|\\.spec\\.|_test\\.|Test\\.)[^/]*$")
    }
}
