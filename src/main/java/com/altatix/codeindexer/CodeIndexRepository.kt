/*
 * Wraps the SQLite tables of the code index in typed queries. Readers get lookups of symbols,
 * files, imports and callable structure; indexing does per-file writes and edge rewrites. Lookups
 * over many values split them into groups of CHUNK, so each IN list stays bounded. The mappers in
 * the companion read columns by position, so each column list and its mapper must change together.
 * Type links are not stored: linksInto works them out on each read from type_refs, imports and
 * file packages.
 */
package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.TypeLink
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParsedBlock
import com.altatix.sourceparser.ParsedFile
import com.altatix.sqlite.SqliteDatabase
import java.sql.ResultSet

/** The code index's tables: what the workspace asks of them, and what the [Indexer] writes. */
class CodeIndexRepository(internal val db: SqliteDatabase) {

    /**
     * Null when no symbol has the id.
     */
    fun symbol(id: String): SymbolRow? = db.query("SELECT $SYMBOL FROM symbols WHERE id = ?", id, row = ::symbolRow).firstOrNull()

    /**
     * Ordering by start line, then longer spans first, puts an enclosing symbol before the ones
     * nested in it that start on the same line.
     */
    fun symbolsInFile(path: String): List<SymbolRow> =
        db.query("SELECT $SYMBOL FROM symbols WHERE path = ? ORDER BY start_line, end_line DESC", path, row = ::symbolRow)

    /** Symbols whose lowercased name is one of [names]. */
    fun symbolsNamed(names: Set<String>): List<SymbolRow> = names.chunked(CHUNK).flatMap { part ->
        db.query("SELECT $SYMBOL FROM symbols WHERE name_lower IN (${marks(part.size)})", *part.toTypedArray(), row = ::symbolRow)
    }

    /** Symbols whose name contains [text], ignoring case. */
    fun symbolsContaining(text: String, limit: Int): List<SymbolRow> =
        db.query("SELECT $SYMBOL FROM symbols WHERE instr(name_lower, ?) > 0 LIMIT ?", text.lowercase(), limit, row = ::symbolRow)

    /** Symbols of [languages] whose name starts with [letters], ignoring case. */
    fun symbolsTyped(letters: String, languages: List<String>, limit: Int): List<SymbolRow> {
        // An empty language list returns nothing without querying.
        if (languages.isEmpty()) return emptyList()
        // The prefix is lowercased because it is compared with name_lower. Comparing with substr
        // rather than LIKE keeps "_" and "%" in letters literal, so "ord" matches "orderTotal".
        val prefix = letters.lowercase()
        // Shorter names come first, so for "ord" the name "Order" ranks before "OrderTotal".
        return db.query(
            "SELECT $SYMBOL FROM symbols WHERE substr(name_lower, 1, ?) = ? AND language IN (${marks(languages.size)}) " +
                "ORDER BY length(name), name LIMIT ?",
            prefix.length, prefix, *languages.toTypedArray(), limit, row = ::symbolRow,
        )
    }

    /** The members of types named [owner] in [languages]. */
    fun symbolsOwnedBy(owner: String, languages: List<String>, limit: Int): List<SymbolRow> {
        if (languages.isEmpty()) return emptyList()
        return db.query(
            "SELECT $SYMBOL FROM symbols WHERE owner = ? AND language IN (${marks(languages.size)}) ORDER BY path, start_line LIMIT ?",
            owner, *languages.toTypedArray(), limit, row = ::symbolRow,
        )
    }

    /**
     * Takes exactly one language and returns callables only, in no set order.
     */
    fun callablesOwnedBy(owner: String, language: String): List<SymbolRow> =
        db.query("SELECT $SYMBOL FROM symbols WHERE owner = ? AND language = ? AND callable = 1", owner, language, row = ::symbolRow)

    /** Where a type named [name] is constructed in [family]: the constructing callable and the line. */
    fun constructionsOf(name: String, family: String): List<Pair<String, Int>> =
        db.query("SELECT caller_id, line FROM calls WHERE constructs = 1 AND name = ? AND family = ?", name, family) {
            // JDBC columns are 1-based: caller id first, then line.
            it.getString(1) to it.getInt(2)
        }

    /**
     * Names are deduplicated before chunking, so a repeated name does not return its rows twice.
     */
    fun constructionsOfAny(names: Collection<String>): List<Construction> = names.distinct().chunked(CHUNK).flatMap { part ->
        db.query("SELECT caller_id, line, name, family FROM calls WHERE constructs = 1 AND name IN (${marks(part.size)})", *part.toTypedArray()) {
            Construction(it.getString(1), it.getInt(2), it.getString(3), it.getString(4))
        }
    }

    /** Types declared in the file [scope], or anywhere under it when [folder] ("" is the whole index). */
    fun typesUnder(scope: String, folder: Boolean): List<SymbolRow> {
        val kinds = TYPE_KINDS.toTypedArray()
        // A type is a non-callable symbol whose kind is in TYPE_KINDS.
        val types = "callable = 0 AND kind IN (${marks(kinds.size)})"
        return when {
            folder && scope.isEmpty() -> db.query("SELECT $SYMBOL FROM symbols WHERE $types", *kinds, row = ::symbolRow)
            // Matches the path itself or anything under scope + "/", so "src/a" covers
            // "src/a/B.kt" but not "src/ab/C.kt".
            folder -> db.query(
                "SELECT $SYMBOL FROM symbols WHERE $types AND (path = ? OR substr(path, 1, ?) = ?)",
                *kinds, scope, scope.length + 1, "$scope/", row = ::symbolRow,
            )
            else -> db.query("SELECT $SYMBOL FROM symbols WHERE $types AND path = ?", *kinds, scope, row = ::symbolRow)
        }
    }

    /**
     * The type references from other files into the types under [scope] (see [typesUnder]). They are resolved against every
     * type of those names, so a reference to a type of the same name elsewhere stays there.
     */
    fun typeLinksTo(scope: String, folder: Boolean): List<TypeLink> {
        val inside = typesUnder(scope, folder)
        val names = inside.mapTo(HashSet()) { it.name }
        val ids = inside.mapTo(HashSet()) { it.id }
        // Suppose two types are named Node, one inside scope and one outside it. A file importing
        // the outer one links there, and that link is dropped here.
        return linksInto(typesUnder("", true).filter { it.name in names }).filter { it.toId in ids }
    }

    /** Every type reference that lands on a type in the index. */
    fun typeLinks(): List<TypeLink> = linksInto(typesUnder("", true))

    /**
     * Links each reference to a type of its name in the referring file's family: "exact" when the file imports it by
     * name, else shares its (named) package, else imports its package whole, in that order; else "name". References
     * from the declaring file itself are left out.
     */
    private fun linksInto(types: List<SymbolRow>): List<TypeLink> {
        if (types.isEmpty()) return emptyList()
        // Groups the target types by simple name, the only key references carry.
        val byName = types.groupBy { it.name }
        val packages = HashMap<String, String>()
        // The package of each path is looked up once. A file with no row or no package maps to "".
        fun pkg(path: String) = packages.getOrPut(path) { packageOf(path) ?: "" }
        // Imports are cached per referring file, since many references share one file.
        val imports = HashMap<String, List<TypeRefRow>>()
        class Ref(val from: String, val line: Int, val name: String, val kind: String, val family: String)
        // Every reference to any of the names, with the referring file's language turned into its
        // family.
        val refs = byName.keys.chunked(CHUNK).flatMap { part ->
            db.query(
                "SELECT r.path, r.line, r.name, r.kind, f.language FROM type_refs r JOIN files f ON f.path = r.path " +
                    "WHERE r.name IN (${marks(part.size)})",
                *part.toTypedArray(),
            ) { Ref(it.getString(1), it.getInt(2), it.getString(3), it.getString(4), family(it.getString(5))) }
        }
        // A file that declares a type of the name means its own, whether or not [types] holds it.
        val declared = typesUnder("", true).mapTo(HashSet()) { it.path to it.name }
        return refs.mapNotNull { ref ->
            if ((ref.from to ref.name) in declared) return@mapNotNull null
            // Candidates must come from another file in the same family as the reference.
            val candidates = byName.getValue(ref.name).filter { it.path != ref.from && family(it.language) == ref.family }
            if (candidates.isEmpty()) return@mapNotNull null
            val known = imports.getOrPut(ref.from) { importsOf(ref.from) }
            // The qualifier must equal the type's package exactly. The name "*" tests for a
            // wildcard import of that package.
            fun imported(type: SymbolRow, name: String) = known.any { it.qualifier == pkg(type.path) && it.name == name }
            // Named import wins over a shared non-empty package, which wins over a wildcard
            // import.
            val exact = candidates.firstOrNull { imported(it, ref.name) }
                ?: candidates.firstOrNull { pkg(it.path).let { at -> at.isNotEmpty() && at == pkg(ref.from) } }
                ?: candidates.firstOrNull { imported(it, "*") }
            // With no exact match, the first candidate is used with confidence "name". Its order
            // follows the unordered typesUnder query.
            TypeLink(ref.from, ref.line, ref.name, (exact ?: candidates.first()).id, if (exact != null) "exact" else "name", ref.kind)
        }
    }

    fun importsOf(path: String): List<TypeRefRow> =
        db.query("SELECT name, alias, qualifier FROM imports WHERE path = ?", path) { TypeRefRow(it.getString(1), it.getString(2), it.getString(3)) }

    /**
     * Null when the file is not indexed or was stored without a package.
     */
    fun packageOf(path: String): String? = db.query("SELECT package FROM files WHERE path = ?", path) { it.getString(1) }.firstOrNull()

    /** A callable's parameters and statement blocks; null when none were recorded. */
    fun structure(id: String): Pair<List<String>, List<ParsedBlock>>? {
        // Both are ordered by seq, the position putParsed gave each item, so they come back in the
        // order they were written.
        val params = db.query("SELECT text FROM params WHERE symbol_id = ? ORDER BY seq", id) { it.getString(1) }
        val blocks = db.query("SELECT line, end_line, kind, syntax, title, text FROM blocks WHERE symbol_id = ? ORDER BY seq", id) {
            ParsedBlock(it.getInt(1), it.getInt(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6))
        }
        // A callable with neither parameters nor blocks gives null, not two empty lists.
        return if (params.isEmpty() && blocks.isEmpty()) null else params to blocks
    }

    /** The source snippet of each of [ids] that has one. */
    fun snippets(ids: Collection<String>): Map<String, String> = ids.distinct().chunked(CHUNK).flatMap { part ->
        db.query("SELECT id, snippet FROM symbols WHERE id IN (${marks(part.size)})", *part.toTypedArray()) { it.getString(1) to it.getString(2) }
    }.toMap()

    /** Every indexed file by path. */
    fun manifest(): Map<String, FileRow> = db.query("SELECT $FILE FROM files", row = ::fileRow).associateBy { it.path }

    /**
     * Paths not in the index are simply absent from the map.
     */
    fun fileRows(paths: Collection<String>): Map<String, FileRow> = paths.distinct().chunked(CHUNK).flatMap { part ->
        db.query("SELECT $FILE FROM files WHERE path IN (${marks(part.size)})", *part.toTypedArray(), row = ::fileRow)
    }.associateBy { it.path }

    /** The read (not skipped) files whose path contains [text], ignoring case. */
    internal fun pathsContaining(text: String): List<String> =
        db.query("SELECT path FROM files WHERE skipped = 0 AND instr(lower(path), ?) > 0", text.lowercase()) { it.getString(1) }

    fun isIndexed(path: String): Boolean = db.query("SELECT 1 FROM files WHERE path = ?", path) { true }.isNotEmpty()

    /** Per file, the kind of its main type: the top-level type named like the file, else its first one. */
    fun mainTypeKinds(): Map<String, String> {
        val kinds = TYPE_KINDS.toTypedArray()
        // Only top-level types are read, ordered by start line, so "first" is the earliest in the
        // file. For src/Order.kt declaring OrderId then Order, the stem "Order" picks Order's
        // kind; with no match, OrderId's kind is used. "Foo.test.ts" has the stem "Foo".
        return db.query(
            "SELECT path, name, kind FROM symbols WHERE callable = 0 AND owner = '' AND kind IN (${marks(kinds.size)}) " +
                "ORDER BY path, start_line",
            *kinds,
        ) { Triple(it.getString(1), it.getString(2), it.getString(3)) }
            .groupBy { it.first }
            .mapValues { (path, types) ->
                val stem = path.substringAfterLast('/').substringBefore('.')
                (types.firstOrNull { it.second == stem } ?: types.first()).third
            }
    }

    /** `files` and `skipped` (files past the size limit) and `symbols`. */
    fun counts(): Map<String, Long> = db.query(
        "SELECT (SELECT count(*) FROM files WHERE skipped = 0), (SELECT count(*) FROM files WHERE skipped = 1), " +
            "(SELECT count(*) FROM symbols)",
    ) { mapOf("files" to it.getLong(1), "skipped" to it.getLong(2), "symbols" to it.getLong(3)) }.single()

    /** The callables as graph nodes, ordered by file and id. */
    fun callableNodes(): List<FlowNode> = db.query("SELECT $NODE FROM symbols WHERE callable = 1 ORDER BY path, id", row = ::node)

    /**
     * Every stored edge, in no set order.
     */
    fun links(): List<FlowEdge> = db.query("SELECT $EDGE FROM edges", row = ::edge)

    fun meta(key: String): String? = db.query("SELECT value FROM meta WHERE key = ?", key) { it.getString(1) }.firstOrNull()

    /**
     * Keys already present are overwritten; other keys are left alone.
     */
    fun putMeta(values: Map<String, String>) =
        db.batch("INSERT OR REPLACE INTO meta (key, value) VALUES (?, ?)", values.map { (k, v) -> listOf(k, v) })

    internal fun dropMeta(key: String) = db.update("DELETE FROM meta WHERE key = ?", key)

    /** Drops [path]'s rows from the per-file tables and [more] tables; the file's own row stays. */
    internal fun clear(path: String, more: List<String>) {
        (IndexSchema.FILE_TABLES + more).forEach { db.update("DELETE FROM $it WHERE path = ?", path) }
    }

    /**
     * Dependent rows go first, then the file's own row.
     */
    internal fun removeFile(path: String, more: List<String>) {
        clear(path, more)
        db.update("DELETE FROM files WHERE path = ?", path)
    }

    /**
     * Replaces any earlier row for the path. skipped is stored as 0 or 1, and packageName may be
     * null.
     */
    internal fun putFile(row: FileRow, packageName: String?) = db.update(
        "INSERT OR REPLACE INTO files (path, language, lines, hash, skipped, package) VALUES (?, ?, ?, ?, ?, ?)",
        row.path, row.language, row.lines, row.hash, if (row.skipped) 1 else 0, packageName,
    )

    /** Writes what [file] declares and calls; the caller has cleared its old rows. */
    internal fun putParsed(file: ParsedFile) {
        // Symbols use INSERT OR REPLACE, but calls, imports, type_refs, params and blocks use
        // plain INSERT. Those rows would repeat if the file's old rows were not cleared first.
        val path = file.path
        db.batch(
            "INSERT OR REPLACE INTO symbols (id, path, name, name_lower, owner, kind, callable, language, start_line, end_line, " +
                "signature, qualified, snippet) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            file.symbols.map {
                // name_lower is stored beside name so the case-insensitive lookups can compare
                // without lowering every row.
                listOf(it.id, path, it.name, it.name.lowercase(), it.owner, it.kind, if (it.callable) 1 else 0, it.language,
                    it.startLine, it.endLine, it.signature, it.qualified, it.snippet)
            },
        )
        db.batch(
            "INSERT INTO calls (path, caller_id, name, receiver, receiver_type, arguments, line, constructs, family) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            file.calls.map {
                listOf(path, it.callerId, it.name, it.receiver, it.receiverType, it.arguments, it.line, if (it.constructs) 1 else 0, it.family)
            },
        )
        db.batch("INSERT INTO imports (path, name, alias, qualifier) VALUES (?, ?, ?, ?)", file.imports.map { listOf(path, it.name, it.alias, it.qualifier) })
        db.batch(
            "INSERT INTO type_refs (path, from_id, name, line, kind) VALUES (?, ?, ?, ?, ?)",
            file.typeRefs.map { listOf(path, it.fromId, it.name, it.line, it.kind) },
        )
        // seq is the position within each callable's list, starting at 0, and structure orders by
        // it.
        db.batch(
            "INSERT INTO params (path, symbol_id, seq, text) VALUES (?, ?, ?, ?)",
            file.structures.flatMap { (id, s) -> s.params.mapIndexed { i, p -> listOf(path, id, i, p) } },
        )
        db.batch(
            "INSERT INTO blocks (path, symbol_id, seq, line, end_line, kind, syntax, title, text) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            file.structures.flatMap { (id, s) ->
                s.blocks.mapIndexed { i, b -> listOf(path, id, i, b.line, b.endLine, b.kind, b.syntax, b.title, b.text) }
            },
        )
    }

    /** Every callable, as the resolver matches them. */
    internal fun callables(): List<CallResolver.Callable> =
        db.query("SELECT id, name, owner, kind, language FROM symbols WHERE callable = 1") {
            // Language is turned into its family here, because the resolver compares families.
            CallResolver.Callable(it.getString(1), it.getString(2), it.getString(3), it.getString(4), family(it.getString(5)))
        }

    /**
     * Same as callables, but limited to symbols in the given files.
     */
    internal fun callablesIn(paths: Collection<String>): List<CallResolver.Callable> = paths.chunked(CHUNK).flatMap { part ->
        db.query("SELECT id, name, owner, kind, language FROM symbols WHERE callable = 1 AND path IN (${marks(part.size)})", *part.toTypedArray()) {
            CallResolver.Callable(it.getString(1), it.getString(2), it.getString(3), it.getString(4), family(it.getString(5)))
        }
    }

    internal fun nodesIn(paths: Collection<String>): List<FlowNode> = paths.chunked(CHUNK).flatMap { part ->
        db.query("SELECT $NODE FROM symbols WHERE callable = 1 AND path IN (${marks(part.size)}) ORDER BY path, id", *part.toTypedArray(), row = ::node)
    }

    /**
     * Ids of callables that call any of the names, returned as a set so each caller appears once.
     */
    internal fun callersOf(names: Collection<String>): Set<String> = names.distinct().chunked(CHUNK).flatMapTo(HashSet()) { part ->
        db.query("SELECT DISTINCT caller_id FROM calls WHERE name IN (${marks(part.size)})", *part.toTypedArray()) { it.getString(1) }
    }

    /** The calls made by [callers], or every call when null. */
    internal fun calls(callers: Collection<String>?): List<CallResolver.Call> {
        val select = "SELECT caller_id, name, receiver, receiver_type, arguments, line, constructs, family FROM calls"
        // The stored 0/1 constructs flag is read back as a Boolean.
        fun call(it: ResultSet) = CallResolver.Call(
            it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5), it.getInt(6), it.getInt(7) == 1, it.getString(8),
        )
        // Null means every call; an empty collection gives no calls.
        if (callers == null) return db.query(select, row = ::call)
        return callers.chunked(CHUNK).flatMap { part -> db.query("$select WHERE caller_id IN (${marks(part.size)})", *part.toTypedArray(), row = ::call) }
    }

    /** Replaces the edges leaving [callers] (every edge when null) with [edges]. */
    internal fun relink(callers: Collection<String>?, edges: List<FlowEdge>) {
        // Null clears the whole table. Otherwise each caller's outgoing edges, data edges
        // included, are deleted before the new ones are inserted.
        if (callers == null) db.update("DELETE FROM edges")
        else db.batch("DELETE FROM edges WHERE from_id = ?", callers.map { listOf(it) })
        // Edge ids begin with the caller id. Clearing a caller's edges first keeps this plain
        // INSERT from meeting that caller's old ids.
        db.batch(
            "INSERT INTO edges (id, from_id, to_id, type, line, label, confidence) VALUES (?, ?, ?, ?, ?, ?, ?)",
            edges.map { listOf(it.id, it.from, it.to, it.type, it.line, it.label, it.confidence) },
        )
    }

    /** Calls that no call edge answers; constructions are linked by type name instead, so they do not count. */
    internal fun unresolvedCalls(): Int = db.query(
        "SELECT count(*) FROM calls c WHERE c.constructs = 0 AND NOT EXISTS (SELECT 1 FROM edges e WHERE e.from_id = c.caller_id " +
            "AND e.type = 'call' AND e.line = c.line AND e.label = c.name)",
    ) { it.getInt(1) }.single()

    companion object {
        /** The non-callable kinds that are types. */
        private val TYPE_KINDS = setOf("class", "interface", "enum", "object", "record")

        /** At most this many values go into one `IN (…)`. */
        private const val CHUNK = 500

        // The order here must match symbolRow's positional reads; FILE, NODE and EDGE pair the
        // same way with fileRow, node and edge.
        private const val SYMBOL = "id, name, owner, kind, callable, language, path, start_line, end_line, signature, qualified"
        private const val FILE = "path, language, lines, hash, skipped"
        private const val NODE = "id, name, owner, language, path, start_line, end_line, snippet"
        private const val EDGE = "id, from_id, to_id, type, line, label, confidence"

        /** The family a language's names resolve in; an unknown language is its own family. */
        fun family(language: String): String = Language.forId(language)?.family ?: language

        // For example, marks(3) gives "?, ?, ?".
        private fun marks(n: Int) = List(n) { "?" }.joinToString(", ")

        // callable is stored as 1 for callables and read back as a Boolean.
        private fun symbolRow(it: ResultSet) = SymbolRow(
            it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5) == 1, it.getString(6),
            it.getString(7), it.getInt(8), it.getInt(9), it.getString(10), it.getString(11),
        )

        private fun fileRow(it: ResultSet) = FileRow(it.getString(1), it.getString(2), it.getInt(3), it.getString(4), it.getInt(5) == 1)

        // The label is the name plus "()", for example "save()". The snippet becomes the node's
        // source, and kind, x and y keep their defaults.
        private fun node(it: ResultSet) = FlowNode(
            it.getString(1), "${it.getString(2)}()", it.getString(3), it.getString(4), it.getString(5), it.getInt(6), it.getInt(7), it.getString(8),
        )

        private fun edge(it: ResultSet) =
            FlowEdge(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5), it.getString(6), it.getString(7))
    }
}
