/*
 * Turns the logging calls of each parsed file into rows of a log_statements table, as an index
 * extension. record picks calls by name and receiver in logs and takes the first argument's pieces
 * from the source. It then builds a pattern in which every part that is not literal text becomes
 * one wildcard. The longest literal piece is stored as well, so lookups can filter in SQL first.
 */
package com.altatix.logindexer

import com.altatix.codeindexer.CallText
import com.altatix.codeindexer.IndexExtension
import com.altatix.sourceparser.ParsedCall
import com.altatix.sourceparser.ParsedFile
import com.altatix.sqlite.SqliteDatabase

/**
 * Records the log statements of each file: calls on a logger, `console`, or print calls, whose message starts with
 * a string literal. The message is kept as a pattern whose literal text must match a log line and whose
 * placeholders (`{}`, `%s`, `$x`, `${…}`, `+ x`) match anything.
 */
object LogIndexer : IndexExtension {
    override val schema = listOf(
        """CREATE TABLE IF NOT EXISTS log_statements (path TEXT NOT NULL, line INTEGER NOT NULL, symbol_id TEXT,
            message TEXT NOT NULL, pattern TEXT NOT NULL, longest TEXT NOT NULL)""",
        "CREATE INDEX IF NOT EXISTS log_statements_path ON log_statements(path)",
    )

    override val tables = listOf("log_statements")

    private val LEVELS = setOf("trace", "debug", "info", "warn", "warning", "error", "fatal", "severe", "log")
    private val PRINTS = setOf("println", "print", "printf")
    private val PRINTERS = setOf("System.out", "System.err")

    /** Format placeholders: SLF4J's `{}`, MessageFormat's `{0}` and printf's `%s`, `%5.2f` and the like. */
    private val PLACEHOLDER = Regex("""\{\d*}|%[-#+ 0,(]*\d*(?:\.\d+)?[sdfxXeEgGcbon]""")

    override fun record(db: SqliteDatabase, file: ParsedFile, source: String) {
        val text = CallText(source, file.language)
        // A call found in both lists, or twice on one line under one name, is kept once.
        val rows = (file.calls + file.looseCalls).filter(::logs).distinctBy { it.line to it.name }.mapNotNull { call ->
            val argument = text.firstArgument(call.line, call.name) ?: return@mapNotNull null
            val pattern = pattern(argument.parts)
            // This is the SQL filter key: for "user {} logged in from {}" it is " logged in from
            // ".
            val longest = pattern.split(WILDCARD).maxBy { it.length }
            listOf(file.path, call.line, call.callerId.ifEmpty { null }, argument.text.take(MAX_MESSAGE), pattern, longest)
        }
        db.batch("INSERT INTO log_statements (path, line, symbol_id, message, pattern, longest) VALUES (?, ?, ?, ?, ?, ?)", rows)
    }

    private fun logs(call: ParsedCall): Boolean {
        val receiver = call.receiver
        return when {
            call.name in PRINTS -> receiver == null || receiver in PRINTERS
            // A level name counts only with a receiver: console, or one whose last segment
            // contains log, such as LOG or this.logger; a bare info() is not a log call.
            call.name in LEVELS -> receiver != null &&
                (receiver == "console" || "log" in receiver.substringAfterLast('.').lowercase())
            else -> false
        }
    }

    /** The literal text with each filled-in value as [WILDCARD], runs of them as one. */
    private fun pattern(parts: List<String?>): String =
        parts.joinToString("") { it?.replace(PLACEHOLDER, WILDCARD) ?: WILDCARD }
            .replace(Regex("(?:${Regex.escape(WILDCARD)})+"), WILDCARD)
            .trim()

    /**
     * OriginFinder splits stored patterns on this marker, so both sides must agree on it.
     */
    internal const val WILDCARD = "{}"
    private const val MAX_MESSAGE = 500
}
