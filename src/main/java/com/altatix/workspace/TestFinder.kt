package com.altatix.workspace

import com.altatix.staticanalysis.TestFiles

/**
 * Finds the tests that belong to a subject. The set of tests is derived
 * from the cached tree by file-name convention.
 *
 * Results are kept separate: `named` holds test files whose name follows
 * the subject, and `mentioning` holds other test files that reference the
 * subject as a whole word, with the matching lines.
 */
class TestFinder(private val index: CodeIndex) {

    data class Hit(val file: String, val lines: List<IndexedValue<String>>)

    data class Found(
        val named: List<String>,
        val mentioning: List<Hit>,
        val searched: Int,
    ) {
        val empty: Boolean get() = named.isEmpty() && mentioning.isEmpty()
    }

    /** Convenience single-subject variant. */
    fun find(subject: String, files: Int = 12, lines: Int = 4): Found =
        findAll(listOf(subject), files, lines).getValue(subject)

    /**
     * Single pass over the test set; each test file is read at most once.
     * Per-subject cost stops once that subject's budgets are met.
     */
    fun findAll(subjects: Collection<String>, files: Int = 12, lines: Int = 4): Map<String, Found> {
        val tests = index.tree().files.filter { TestFiles.isTest(it) }
        // Escaped and case-sensitive, unlike the lowercased name match.
        val words = subjects.associateWith { Regex("""\b${Regex.escape(it)}\b""") }

        val named: Map<String, List<String>> = subjects.associateWith { subject ->
            val stem = subject.lowercase()
            tests.filter { path ->
                val name = path.substringAfterLast('/').lowercase()
                name.startsWith(stem)
                    || name.startsWith("test_$stem")
                    || name.contains("${stem}test")
                    || name.contains("${stem}_test")
            }
        }

        val mentioning: Map<String, MutableList<Hit>> = subjects.associateWithTo(mutableMapOf()) { mutableListOf() }

        for (test in tests) {
            // Stops once every subject's bucket is full; with no subjects this breaks at once.
            if (mentioning.values.all { it.size >= files }) break
            // Read lazily, so a file is loaded only when some subject still needs it; an
            // unreadable file yields no lines and is skipped.
            val text by lazy {
                runCatching { index.file(test).toString(Charsets.UTF_8).lines() }.getOrDefault(emptyList())
            }
            for (subject in subjects) {
                val bucket = mentioning.getValue(subject)
                if (bucket.size >= files) continue
                // Keeps each file in at most one of `named` and `mentioning` for a subject.
                if (test in named.getValue(subject)) continue // convention match, not "mentions"
                // Indices from `withIndex` are zero-based.
                val hit = text.withIndex().filter { words.getValue(subject).containsMatchIn(it.value) }.take(lines)
                if (hit.isNotEmpty()) bucket += Hit(test, hit)
            }
        }

        // `searched` counts every test file, even when the scan stopped early.
        return subjects.associateWith { subject ->
            Found(named = named.getValue(subject).take(files), mentioning = mentioning.getValue(subject), searched = tests.size)
        }
    }
}
