/*
 * Reads back the log statements that LogIndexer stored, fetching only those whose longest literal
 * piece appears in a given line, so the full pattern check runs on few rows.
 */
package com.altatix.logindexer

import com.altatix.sqlite.SqliteDatabase

/** A log statement [LogIndexer] recorded. */
internal class LogStatement(val path: String, val line: Int, val symbolId: String?, val message: String, val pattern: String)

/**
 * Statements with an empty longest piece are never candidates, since they hold no literal text to
 * look for.
 */
class LogIndexRepository(private val db: SqliteDatabase) {
    /** The statements whose longest literal run occurs in [text]. */
    internal fun candidates(text: String): List<LogStatement> = db.query(
        "SELECT path, line, symbol_id, message, pattern FROM log_statements WHERE longest <> '' AND instr(?, longest) > 0",
        text,
    ) { LogStatement(it.getString(1), it.getInt(2), it.getString(3), it.getString(4), it.getString(5)) }
}
