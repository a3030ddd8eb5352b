/*
 * Brings a SQLite code index and its chunk index up to date with a folder, in fixed phases. It
 * walks the tree or lists requested paths, then hashes every found file in parallel. Comparing
 * hashes with the stored manifest decides what was removed, what is too large and what must be
 * parsed. It then parses in batches, links calls, and finally stamps a new scan id. Each batch is
 * committed in one transaction before its chunks go to the chunk store, whose pending writes the
 * caller commits.
 */
package com.altatix.codeindexer

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.IndexStats
import com.altatix.git.GitIgnores
import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.ParsedFile
import com.altatix.sourceparser.SourceParser
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** What one scan did; [graph] is the change to the previous graph when only part of it was linked again. */
data class IndexOutcome(
    /** False when nothing was written; [scanId] is then the previous one. */
    val changed: Boolean,
    val scanId: String?,
    /** The scan id before this run. */
    val previous: String?,
    val graph: GraphChange?,
    val stats: IndexStats,
    val unresolved: Int,
    /** More source files were found than the index takes; those Git tracks went first. */
    val truncated: Boolean,
    /** Language id -> why its grammar could not load; files of those languages were not read. */
    val unavailable: Map<String, String>,
    val phases: Map<String, Duration>,
    /** Chunks were written that the caller still has to commit with [ChunkIndex.flush]. */
    val searchPending: Boolean,
)

/**
 * How the graph changed: the nodes of [files] are now [nodes], and the edges leaving the [relinked] callables are
 * now [edges].
 */
data class GraphChange(val files: Set<String>, val nodes: List<FlowNode>, val relinked: Set<String>, val edges: List<FlowEdge>)

/** Brings the index of a folder up to date with its files. */
class Indexer(
    private val repository: CodeIndexRepository,
    private val chunks: ChunkIndex,
    private val extensions: List<IndexExtension>,
    private val readFirst: ReadFirst = ReadFirst(),
) {
    /**
     * Extension tables are cleared with the core ones whenever a file is removed or read again.
     */
    private val tables = extensions.flatMap { it.tables }

    /**
     * `path` is relative to the scanned root with `/` separators, and `file` is the path used for
     * reading.
     */
    private class Found(val path: String, val file: Path, val language: Language)

    /** [hash] is null for a file past the size limit. */
    private class Seen(val found: Found, val bytes: Long, val hash: String?)

    /**
     * Scans [root], or only [paths] (files or folders relative to it) when given, reading every file again when
     * [reparse]. [progress] hears the phase with how much of it is done.
     */
    suspend fun run(
        root: Path,
        reparse: Boolean,
        paths: Collection<String>?,
        progress: (phase: String, done: Int, total: Int) -> Unit = { _, _, _ -> },
    ): IndexOutcome = withContext(Dispatchers.IO) {
        // The clock runs for the whole scan; its elapsed time goes into the stats.
        val clock = TimeSource.Monotonic.markNow()
        val phases = LinkedHashMap<String, Duration>()
        // `timed` records each phase's duration under its name, in the order phases ran.
        suspend fun <T> timed(name: String, block: suspend () -> T): T {
            val mark = TimeSource.Monotonic.markNow()
            return block().also { phases[name] = mark.elapsedNow() }
        }
        val base = root.toAbsolutePath().normalize()
        // A null previous id means no scan ever finished. That forces full linking and stops the
        // early return below.
        val previous = repository.meta(SCAN_ID)
        val stored = repository.manifest()
        val ignores = GitIgnores(base)
        // A changed .gitignore can hide or show files anywhere, so it takes a whole walk.
        val requested = paths?.map { it.replace('\\', '/').trim('/') }
            ?.takeUnless { list -> list.any { it.substringAfterLast('/') == ".gitignore" } }

        progress("Finding files", 0, 0)
        var truncated = false
        // `requested` is null both when no paths were given and when one names a `.gitignore`. In
        // both cases the whole tree is walked, and `scope` is every stored path, so anything not
        // found counts as removed.
        val (found, scope) = timed("walk") {
            if (requested == null) {
                // Sorting by path keeps the order the same from run to run.
                var all = walk(base, base, ignores).sortedBy { it.path }
                if (all.size > MAX_FILES) {
                    val tracked = tracked(base)
                    // The sort is stable and `false` sorts first, so tracked files lead in path
                    // order. With 50,010 files found, the first 50,000 of that order are kept.
                    all = all.sortedBy { it.path !in tracked }.take(MAX_FILES)
                    truncated = true
                }
                all to stored.keys
            } else {
                // Only stored paths the request covers form the scope, so files outside it are
                // never taken as removed.
                listed(base, requested, ignores, stored.keys)
            }
        }

        progress("Reading files", 0, found.size)
        val seen = timed("read") {
            // A file that failed to read yields null, which `parallel` drops, so it lands in
            // `removed`.
            parallel(found, Dispatchers.IO) { f ->
                try {
                    val size = Files.size(f.file)
                    // Files over `MAX_FILE_BYTES` are only sized, never read, and get a null hash.
                    Seen(f, size, if (size > MAX_FILE_BYTES) null else sha256(Files.readAllBytes(f.file)))
                } catch (e: IOException) {
                    // Gone since the walk: it counts as removed.
                    null
                }
            }
        }
        val present = seen.mapTo(HashSet()) { it.found.path }
        val removed = scope.filter { it !in present }
        // A file that stays past the limit needs nothing; one that just grew past it loses what was read of it.
        val skipped = seen.filter { it.hash == null && stored[it.found.path]?.skipped != true }
        // A file with no stored row compares a null hash and so counts as changed. A file stored
        // as skipped whose size fell back under the limit compares against its stored empty hash
        // and is read again.
        val changed = seen.filter { it.hash != null && (reparse || stored[it.found.path]?.hash != it.hash) }
        // `ensure` returns the grammars that failed to load. An HTML file needs the JavaScript
        // grammar too.
        val unavailable = Grammars.ensure(changed.flatMap { needs(it.found.language) }.distinct())
        // Files whose grammar is missing are not parsed and not touched, so their stored rows stay
        // as they were.
        val parse = changed.filter { s -> needs(s.found.language).none(unavailable::containsKey) }
        val touched = (parse.map { it.found.path } + skipped.map { it.found.path } + removed).toSet()

        // Unchanged files are those seen minus changed minus newly skipped. With 100 seen, 7
        // changed and 1 skipped, that is 92.
        fun stats(parsed: Int) = repository.counts().let { counts ->
            IndexStats(
                counts.getValue("files").toInt(), counts.getValue("skipped").toInt(), parsed,
                seen.size - changed.size - skipped.size, removed.size, counts.getValue("symbols").toInt(),
                seen.sumOf { it.bytes }, clock.elapsedNow().inWholeMilliseconds,
            )
        }
        // Returns early only when nothing changed and an earlier scan finished. A first scan of an
        // empty folder still goes on so a scan id is written.
        if (touched.isEmpty() && previous != null) {
            val unresolved = repository.meta(UNRESOLVED)?.toIntOrNull() ?: 0
            return@withContext IndexOutcome(false, previous, previous, null, stats(0), unresolved, truncated, unavailable, phases, false)
        }

        // Linking only what changed needs the callables the changed files held before.
        val incremental = !reparse && previous != null
        // These callables must be read before the files' rows are cleared below.
        val before = if (incremental) repository.callablesIn(touched) else emptyList()
        // Until the scan ends the index has no scan id, so a scan cut short is finished by the next one in full.
        repository.dropMeta(SCAN_ID)
        // Removed files lose their rows in one transaction. A newly oversized file keeps a row
        // with 0 lines, an empty hash and the skipped flag, so later scans leave it alone until
        // its size or hash changes.
        val db = repository.db
        db.transaction {
            removed.forEach { repository.removeFile(it, tables) }
            skipped.forEach {
                repository.clear(it.found.path, tables)
                repository.putFile(FileRow(it.found.path, it.found.language.id, 0, "", true), null)
            }
        }
        (removed + skipped.map { it.found.path }).forEach(chunks::remove)

        var done = 0
        var parsed = 0
        progress("Parsing", 0, parse.size)
        val wanted = parse.associateBy { it.found.path }
        timed("parse") {
            // Files are parsed in batches of `BATCH`, in the order `ReadFirst` gives.
            // `ensureActive` lets cancellation stop the scan between batches; batches already
            // written stay, and the index keeps no scan id.
            for (batch in readFirst.order(wanted.keys.toList()).map(wanted::getValue).chunked(BATCH)) {
                currentCoroutineContext().ensureActive()
                // A file that vanished since hashing yields null and is dropped. It is counted in
                // `done` but not in `parsed`, and its old rows are not cleared.
                val read = parallel(batch, ParseLimit.dispatcher) { s ->
                    val bytes = try {
                        Files.readAllBytes(s.found.file)
                    } catch (e: IOException) {
                        return@parallel null
                    }
                    val text = String(bytes, Charsets.UTF_8)
                    // A file the parser fails on is kept with nothing in it, so it is not read again until it changes.
                    val file = runCatching { SourceParser.parse(s.found.path, s.found.language, text) }
                        .getOrElse { ParsedFile(s.found.path, s.found.language, null, emptyList(), emptyList(), emptyList(), emptyList(), emptyMap()) }
                    // The hash is taken from the bytes actually parsed, so the stored row matches
                    // the text recorded even if the file changed after the hashing pass.
                    Triple(FileRow(s.found.path, s.found.language.id, lineCount(text), sha256(bytes), false), text, file)
                }
                // Clearing and rewriting a file's rows, extensions included, happen in one
                // transaction per batch, so no file is left half recorded.
                db.transaction {
                    for ((row, text, file) in read) {
                        repository.clear(row.path, tables)
                        repository.putFile(row, file.packageName)
                        repository.putParsed(file)
                        extensions.forEach { it.record(db, file, text) }
                    }
                }
                // Chunks are replaced only after the batch's rows are committed.
                read.forEach { (row, text, file) -> chunks.replace(row.path, chunksOf(file, text)) }
                parsed += read.size
                done += batch.size
                progress("Parsing", done, parse.size)
            }
        }

        progress("Linking calls", 0, 0)
        val graph = timed("link") {
            // Every callable is loaded even in an incremental run, because a relinked call may
            // resolve to a callable in any file.
            val callables = repository.callables()
            if (!incremental) {
                // A full link resolves every call and hands `relink` the whole edge set. A null
                // graph change tells the caller the graph was rebuilt rather than patched.
                val resolved = CallResolver.resolve(callables, repository.calls(null))
                db.transaction { repository.relink(null, resolved.edges) }
                null
            } else {
                // Callers elsewhere of a name that came or went link again, with every call they make.
                val after = repository.callablesIn(touched)
                // Relinked are the callables of touched files, before and after, plus every caller
                // of one of their names. Renaming `foo` to `bar` thus relinks the old and new
                // callable and all callers of either name.
                val relinked = (before + after).mapTo(HashSet()) { it.id } + repository.callersOf((before + after).map { it.name })
                val resolved = CallResolver.resolve(callables, repository.calls(relinked))
                db.transaction { repository.relink(relinked, resolved.edges) }
                GraphChange(touched, repository.nodesIn(touched), relinked, resolved.edges)
            }
        }
        // The unresolved count and the new scan id are written last. A run cut short before here
        // leaves no scan id, and the next run links in full.
        val unresolved = repository.unresolvedCalls()
        val scanId = UUID.randomUUID().toString()
        repository.putMeta(mapOf(SCAN_ID to scanId, UNRESOLVED to unresolved.toString()))
        // Chunks are pending whenever any file was touched, since removals and replacements both
        // went to the chunk store.
        IndexOutcome(true, scanId, previous, graph, stats(parsed), unresolved, truncated, unavailable, phases, touched.isNotEmpty())
    }

    /** The grammars [language] is parsed with: HTML's scripts are JavaScript. */
    private fun needs(language: Language) = listOf(language.id) + if (language == Language.HTML) listOf("javascript") else emptyList()

    /** The source files under [start], leaving out excluded and ignored folders and files. */
    private fun walk(base: Path, start: Path, ignores: GitIgnores): List<Found> {
        val found = ArrayList<Found>()
        Files.walkFileTree(start, object : SimpleFileVisitor<Path>() {
            // The starting folder itself is never skipped, only folders below it.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != start && (dir.fileName.toString() in EXCLUDED_DIRECTORIES || ignores.ignored(dir, true))) {
                    FileVisitResult.SKIP_SUBTREE
                } else {
                    FileVisitResult.CONTINUE
                }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Only regular files that are not ignored and whose language can be told are kept.
                if (attrs.isRegularFile && !ignores.ignored(file, false)) source(base, file)?.let(found::add)
                return FileVisitResult.CONTINUE
            }

            // An unreadable entry is left out instead of failing the scan.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return found
    }

    /** The source files among [paths] (files or folders), and the indexed paths they cover. */
    private fun listed(base: Path, paths: List<String>, ignores: GitIgnores, stored: Set<String>): Pair<List<Found>, Collection<String>> {
        val found = LinkedHashMap<String, Found>()
        val scope = LinkedHashSet<String>()
        for (path in paths) {
            val file = base.resolve(path).normalize()
            // A path that resolves to the root itself, or escapes it through `..`, is skipped.
            if (file == base || !file.startsWith(base)) continue
            val relative = base.relativize(file).joinToString("/")
            val directory = Files.isDirectory(file)
            // A path is kept only if none of its folders is excluded, it is not inside an ignored
            // folder, and it is not ignored itself.
            val kept = base.relativize(file).none { it.toString() in EXCLUDED_DIRECTORIES } &&
                !ignores.inIgnoredFolder(file, directory) && !ignores.ignored(file, directory)
            // A folder, or a path gone from disk that may have been one, covers what was indexed under it.
            scope += relative
            // For `src`, stored paths such as `src/a.kt` join the scope, so files gone from that
            // folder count as removed.
            if (!Files.isRegularFile(file)) scope += stored.filter { it.startsWith("$relative/") }
            if (!kept) continue
            if (directory) walk(base, file, ignores).forEach { found[it.path] = it }
            else if (Files.isRegularFile(file)) source(base, file)?.let { found[it.path] = it }
        }
        // Limiting the scope to stored paths keeps a newly listed file from being taken as
        // removed.
        return found.values.toList() to scope.filter { it in stored }
    }

    private fun source(base: Path, file: Path): Found? {
        val path = base.relativize(file).joinToString("/")
        // The language comes from the path. The head, passed as a function, gives the file's first
        // 256 bytes as UTF-8.
        val language = Language.forFile(path) { head(file) } ?: return null
        return Found(path, file, language)
    }

    /**
     * Unreadable files give empty text instead of failing the scan.
     */
    private fun head(file: Path): String =
        runCatching { Files.newInputStream(file).use { String(it.readNBytes(256), Charsets.UTF_8) } }.getOrDefault("")

    /** The files under [base] that Git tracks, relative to it; empty outside a repository. */
    private fun tracked(base: Path): Set<String> = runCatching {
        // Dir-cache entries are relative to the work tree, so those under the root's prefix are
        // kept with the prefix cut off. With the root at `sub` in the work tree, `sub/a.kt`
        // becomes `a.kt`. Any failure, such as no repository, gives an empty set.
        FileRepositoryBuilder().findGitDir(base.toFile()).setMustExist(true).build().use { git ->
            val prefix = git.workTree.toPath().toAbsolutePath().normalize().relativize(base).joinToString("/")
                .let { if (it.isEmpty()) "" else "$it/" }
            val cache = git.readDirCache()
            (0 until cache.entryCount).map { cache.getEntry(it).pathString }
                .filter { it.startsWith(prefix) }
                .mapTo(HashSet()) { it.removePrefix(prefix) }
        }
    }.getOrDefault(emptySet())

    /** A chunk for the whole file, and one for each symbol's lines. */
    private fun chunksOf(file: ParsedFile, text: String): List<ChunkIndex.Chunk> {
        val lines = text.lines()
        val whole = ChunkIndex.Chunk(ChunkIndex.fileChunk(file.path), file.path, 1, lineCount(text).coerceAtLeast(1), null, null, "file", file.language.id, text)
        return listOf(whole) + file.symbols.map { s ->
            val from = (s.startLine - 1).coerceIn(0, lines.size)
            val span = lines.subList(from, s.endLine.coerceIn(from, lines.size)).joinToString("\n")
            ChunkIndex.Chunk(ChunkIndex.symbolChunk(s.id), file.path, s.startLine, s.endLine, s.name, s.id, s.kind, s.language, span)
        }
    }

    /**
     * "a\nb" and "a\nb\n" both count 2 lines, and "" counts 0.
     */
    private fun lineCount(text: String) = if (text.isEmpty()) 0 else text.count { it == '\n' } + if (text.endsWith('\n')) 0 else 1

    /**
     * Starts one coroutine per item and waits for all of them, keeping input order and dropping
     * nulls. If any item throws, the scope cancels the rest and rethrows.
     */
    private suspend fun <T, R : Any> parallel(items: List<T>, dispatcher: CoroutineDispatcher, work: (T) -> R?): List<R> =
        coroutineScope { items.map { async(dispatcher) { work(it) } }.awaitAll().filterNotNull() }

    companion object {
        private const val SCAN_ID = "scan_id"
        private const val UNRESOLVED = "unresolved_calls"

        /** Files past this size are listed as skipped and not read. */
        private const val MAX_FILE_BYTES = 2_000_000L

        /** The most source files one index takes. */
        internal const val MAX_FILES = 50_000

        /** Files parsed together, then written in one transaction. */
        private const val BATCH = 200

        /**
         * The digest is written as lower-case hex, 64 characters long.
         */
        fun sha256(bytes: ByteArray): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    }
}
