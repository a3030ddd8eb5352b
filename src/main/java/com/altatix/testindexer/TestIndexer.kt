/*
 * An index extension that adds a `tests` table. For each parsed file, [record] takes the symbols
 * or calls that declare tests and inserts one row per test. Java and Kotlin tests are found by
 * checking the source lines around each callable for a test annotation. JavaScript and HTML tests
 * are found through `test`/`it` calls whose first argument [CallText] can read.
 */
package com.altatix.testindexer

import com.altatix.codeindexer.CallText
import com.altatix.codeindexer.IndexExtension
import com.altatix.sourceparser.ParsedFile
import com.altatix.sqlite.SqliteDatabase

/**
 * Records the tests each file declares: functions annotated as tests (`@Test` and its kin) in Java and Kotlin,
 * and `test(…)`/`it(…)` calls with a literal name in JavaScript.
 */
object TestIndexer : IndexExtension {
    override val schema = listOf(
        "CREATE TABLE IF NOT EXISTS tests (path TEXT NOT NULL, name TEXT NOT NULL, line INTEGER NOT NULL)",
        "CREATE INDEX IF NOT EXISTS tests_path ON tests(path)",
    )

    override val tables = listOf("tests")

    private val ANNOTATION = Regex("""@(?:[\w.]+\.)?(?:Test|ParameterizedTest|RepeatedTest|TestFactory|TestTemplate)\b""")
    private val CALLS = setOf("test", "it")

    override fun record(db: SqliteDatabase, file: ParsedFile, source: String) {
        // HTML shares the javascript family, so its scripts are searched for calls as well.
        val tests = if (file.language.family == "javascript") declaredByCall(file, source) else annotated(file, source)
        // A file with no tests inserts nothing, because [SqliteDatabase.batch] returns on an empty
        // list.
        db.batch("INSERT INTO tests (path, name, line) VALUES (?, ?, ?)", tests.map { listOf(file.path, it.name, it.line) })
    }

    /** A callable is a test when an annotation above its name, or on its first lines, says so. */
    private fun annotated(file: ParsedFile, source: String): List<IndexedTest> {
        // One entry per source line, so 1-based [ParsedSymbol.startLine] maps to index startLine -
        // 1.
        val lines = source.lines()
        return file.symbols.filter { it.callable && it.startLine in 1..lines.size }.mapNotNull { symbol ->
            var top = symbol.startLine - 1
            while (top > 0 && lines[top - 1].trim().startsWith("@")) top--
            val named = (symbol.startLine - 1 until minOf(lines.size, symbol.startLine + HEAD))
                .firstOrNull { symbol.name in lines[it] } ?: (symbol.startLine - 1)
            val head = lines.subList(top, named + 1).joinToString("\n")
            // Backticks around Kotlin names are stripped. The line stored is the symbol's start,
            // not the line of the annotation.
            if (ANNOTATION.containsMatchIn(head)) IndexedTest(symbol.name.trim('`'), symbol.startLine) else null
        }
    }

    /** `test("adds", …)`, `it("adds", …)`, and `test.only(…)` and the like. */
    private fun declaredByCall(file: ParsedFile, source: String): List<IndexedTest> {
        val text = CallText(source, file.language)
        // Matches `test(…)` and `it(…)`, and also calls on them such as `test.only(…)`, whose
        // receiver is `test`. Both in-callable and loose calls are searched.
        return (file.calls + file.looseCalls).filter { (it.receiver == null && it.name in CALLS) || it.receiver in CALLS }.mapNotNull { call ->
            text.firstArgument(call.line, call.name)?.let { argument ->
                IndexedTest(argument.parts.joinToString("") { it ?: "{}" }, call.line)
            }
        }
    }

    /** Lines below a declaration's start its name may appear on, past its annotations. */
    private const val HEAD = 8
}
