/*
 * Lists the SQL statements that build a code index's SQLite tables and indexes, each with `IF NOT
 * EXISTS`, so running them again on an existing database leaves it as it is. One row per file
 * lives in `files`, and the facts parsed from a file live in tables that each carry the file's
 * `path`, so a file's rows can be cleared together. The `edges` table joins symbol ids, and `meta`
 * holds key/value pairs. `schema` appends each extension's statements after the core ones.
 */
package com.altatix.codeindexer

/** The tables of a code index, with those its extensions add. */
object IndexSchema {
    /**
     * `name_lower` duplicates `name` in lower case so the `symbols_name` index can serve lookups
     * that ignore case. Indexes on `path` serve clearing a file's rows, and those on names and ids
     * serve lookups by name, caller, owner or symbol.
     */
    private val CORE = listOf(
        "CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
        """CREATE TABLE IF NOT EXISTS files (path TEXT PRIMARY KEY, language TEXT NOT NULL, lines INTEGER NOT NULL,
            hash TEXT NOT NULL, skipped INTEGER NOT NULL, package TEXT)""",
        """CREATE TABLE IF NOT EXISTS symbols (id TEXT PRIMARY KEY, path TEXT NOT NULL, name TEXT NOT NULL,
            name_lower TEXT NOT NULL, owner TEXT NOT NULL, kind TEXT NOT NULL, callable INTEGER NOT NULL,
            language TEXT NOT NULL, start_line INTEGER NOT NULL, end_line INTEGER NOT NULL, signature TEXT NOT NULL,
            qualified TEXT NOT NULL, snippet TEXT NOT NULL)""",
        "CREATE INDEX IF NOT EXISTS symbols_path ON symbols(path)",
        "CREATE INDEX IF NOT EXISTS symbols_name ON symbols(name_lower)",
        "CREATE INDEX IF NOT EXISTS symbols_owner ON symbols(owner)",
        """CREATE TABLE IF NOT EXISTS calls (path TEXT NOT NULL, caller_id TEXT NOT NULL, name TEXT NOT NULL,
            receiver TEXT, receiver_type TEXT, arguments INTEGER NOT NULL, line INTEGER NOT NULL,
            constructs INTEGER NOT NULL, family TEXT NOT NULL)""",
        "CREATE INDEX IF NOT EXISTS calls_path ON calls(path)",
        "CREATE INDEX IF NOT EXISTS calls_name ON calls(name)",
        "CREATE INDEX IF NOT EXISTS calls_caller ON calls(caller_id)",
        """CREATE TABLE IF NOT EXISTS edges (id TEXT NOT NULL, from_id TEXT NOT NULL, to_id TEXT NOT NULL,
            type TEXT NOT NULL, line INTEGER NOT NULL, label TEXT, confidence TEXT NOT NULL)""",
        "CREATE INDEX IF NOT EXISTS edges_from ON edges(from_id)",
        "CREATE TABLE IF NOT EXISTS imports (path TEXT NOT NULL, name TEXT NOT NULL, alias TEXT, qualifier TEXT)",
        "CREATE INDEX IF NOT EXISTS imports_path ON imports(path)",
        """CREATE TABLE IF NOT EXISTS type_refs (path TEXT NOT NULL, from_id TEXT, name TEXT NOT NULL,
            line INTEGER NOT NULL, kind TEXT NOT NULL)""",
        "CREATE INDEX IF NOT EXISTS type_refs_path ON type_refs(path)",
        "CREATE INDEX IF NOT EXISTS type_refs_name ON type_refs(name)",
        "CREATE TABLE IF NOT EXISTS params (path TEXT NOT NULL, symbol_id TEXT NOT NULL, seq INTEGER NOT NULL, text TEXT NOT NULL)",
        "CREATE INDEX IF NOT EXISTS params_symbol ON params(symbol_id)",
        "CREATE INDEX IF NOT EXISTS params_path ON params(path)",
        """CREATE TABLE IF NOT EXISTS blocks (path TEXT NOT NULL, symbol_id TEXT NOT NULL, seq INTEGER NOT NULL,
            line INTEGER NOT NULL, end_line INTEGER NOT NULL, kind TEXT NOT NULL, syntax TEXT NOT NULL,
            title TEXT NOT NULL, text TEXT NOT NULL)""",
        "CREATE INDEX IF NOT EXISTS blocks_symbol ON blocks(symbol_id)",
        "CREATE INDEX IF NOT EXISTS blocks_path ON blocks(path)",
    )

    /** The per-file tables, cleared for a file before it is recorded again. */
    internal val FILE_TABLES = listOf("symbols", "calls", "imports", "type_refs", "params", "blocks")

    /**
     * Extension statements run after the core tables exist, in the order the list gives.
     */
    fun schema(extensions: List<IndexExtension>): List<String> = CORE + extensions.flatMap { it.schema }
}
