/*
 * Reads back the tests that [TestIndexer] stored for a file, ordered by line.
 */
package com.altatix.testindexer

import com.altatix.sqlite.SqliteDatabase

/** The tests one file declares. */
data class IndexedTests(val file: String, val tests: List<IndexedTest>)

/**
 * A test's name and its 1-based line in the file.
 */
data class IndexedTest(val name: String, val line: Int)

/**
 * Reads only; [TestIndexer.record] is what writes the `tests` table.
 */
class TestIndexRepository(private val db: SqliteDatabase) {
    /** The tests [file] declares; null when it declares none. */
    fun of(file: String): IndexedTests? =
        db.query("SELECT name, line FROM tests WHERE path = ? ORDER BY line", file) { IndexedTest(it.getString(1), it.getInt(2)) }
            .takeIf { it.isNotEmpty() }
            ?.let { IndexedTests(file, it) }
}
