package com.altatix.workspace

import com.altatix.cache.CacheRegistry
import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.LoadingStage
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkStructureResponse
import com.altatix.codeindexer.CallResolver
import com.altatix.codeindexer.ChunkIndex
import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.codeindexer.EXCLUDED_DIRECTORIES
import com.altatix.codeindexer.GraphChange
import com.altatix.codeindexer.IndexExtension
import com.altatix.codeindexer.IndexOutcome
import com.altatix.codeindexer.IndexSchema
import com.altatix.codeindexer.Indexer
import com.altatix.codeindexer.ReadFirst
import com.altatix.logindexer.LogIndexer
import com.altatix.logindexer.OriginQuery
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.UsageKind
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testindexer.IndexedTests
import com.altatix.testindexer.TestIndexer
import com.altatix.workspace.watch.ChangeFeed
import com.altatix.workspace.watch.WatchMark
import com.altatix.workspace.watch.Watching
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Comparator
import java.util.HexFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.comparisons.compareBy
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.lucene.store.LockObtainFailedException

/**
 * Owns the one open workspace and its code graph, and answers graph, status and project queries from the current
 * snapshot.
 */
class DefaultWorkspaceManager(
    /** The workspace's projects, when there are any. */
    val projects: ProjectRegistry? = null,
    private val notifier: Notifier = Notifier.NONE,
    private val releaseAt: () -> String? = { null },
    private val replays: Boolean = false,
    /** Maps a folder to the file its index is stored in. */
    private val indexFile: (Path) -> Path = { it.resolve(".value/index.db") },
    /** Runs the background scans. */
    scanDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : WorkspaceManager, AutoCloseable {

    /** A running scan of one root folder. */
    private class Scan(
        val root: Path,
        val job: Deferred<IndexSnapshot>,
    )

    @Volatile
    private var snapshot: IndexSnapshot? = null

    private val unscanned = AtomicReference(Need.NOTHING)

    private val delivered = AtomicReference<Pair<Path, WatchMark>?>(null)

    private val readFirst = ReadFirst()

    /** Background index scans. */
    private val scans = CoroutineScope(SupervisorJob() + scanDispatcher + CoroutineName("index-scan"))

    /** The most recently started scan. */
    @Volatile private var latest: Scan? = null

    private val switching = Mutex()

    private val status = MutableStateFlow(IndexStatusResponse("idle", ""))

    private val scansFinished = AtomicInteger()

    /** Memory for [tree]. */
    private val trees = FileTreeCache(limit = MAX_TREE_FILES)

    /** 32 random bytes, hex-encoded, drawn once per instance. */
    private val releaseToken: String = SecureRandom().let { rng -> ByteArray(32).also(rng::nextBytes) }
        .let(HexFormat.of()::formatHex)

    private val indexes = FolderIndexes(projects, indexFile)

    private val searchCommit = AtomicReference<Job?>(null)

    override val index: CodeIndex = object : CodeIndex {
        override val root: Path? get() = this@DefaultWorkspaceManager.root
        override fun graph(): GraphResponse = this@DefaultWorkspaceManager.graph()
        override fun node(id: String): FlowNode? = this@DefaultWorkspaceManager.node(id)
        override fun edges(id: String, outgoing: Boolean): List<FlowEdge> =
            this@DefaultWorkspaceManager.edges(id, outgoing)
        override fun sources(ids: Collection<String>): Map<String, String> =
            snapshot?.repository?.snippets(ids).orEmpty()

        override fun search(query: String, limit: Int): SearchResponse {
            // The query is passed to readFirst even when no index is loaded.
            readFirst.search(query)
            val engine = snapshot?.search
                ?: return SearchResponse(query, emptyList(), 0)
            return engine.search(query, limit)
        }

        override fun code(id: String, maxLines: Int): CodeSpanResponse? {
            // Each query reads the volatile snapshot once into a local, so a swap mid-call can't
            // mix two indexes.
            val s = snapshot ?: return null
            // A chunk id is tried first, then a symbol id. The chunk's symbol name or the symbol's
            // qualified name becomes the label.
            val (file, start, end, label) = s.chunks.byId(id)?.let {
                Quad(it.path, it.startLine, it.endLine, it.symbolName)
            } ?: run {
                val symbol = s.repository.symbol(id) ?: return null
                Quad(symbol.path, symbol.startLine, symbol.endLine, symbol.qualified)
            }
            return lines(file, start, end, maxLines)?.copy(symbol = label)
        }

        // Without an explicit cap, a span is limited to 400 lines.
        override fun lines(file: String, startLine: Int, endLine: Int): CodeSpanResponse? =
            lines(file, startLine, endLine, MAX_SPAN)

        override fun isIndexed(file: String): Boolean =
            snapshot?.repository?.isIndexed(file) ?: false

        override fun declaredTests(file: String): IndexedTests? =
            snapshot?.tests?.of(file)

        // The list is sorted by path, so its order does not depend on the manifest's map order.
        override fun files(): List<IndexedFileResponse> =
            snapshot?.repository?.manifest().orEmpty().values
                .map { IndexedFileResponse(it.path, it.language, it.lines, it.hash, it.skipped) }
                .sortedBy { it.path }

        // Indexed files whose bytes on disk no longer match the stored hash, or can't be read.
        override fun changed(paths: Collection<String>): Set<String> {
            val s = snapshot ?: return emptySet()
            // Rows with an empty hash are dropped first, so they are never reported as changed.
            return s.repository.fileRows(paths).values
                .filter { it.hash.isNotEmpty() }
                .filter { row ->
                    val on = runCatching { Files.readAllBytes(s.root.resolve(row.path)) }.getOrNull()
                    // A file that can't be read, for example because it was deleted, counts as
                    // changed.
                    on == null || Indexer.sha256(on) != row.hash
                }
                .map { it.path }
                .toSet()
        }

        override fun symbols(query: String, limit: Int, kinds: Set<String>?): List<SymbolResponse> {
            val s = snapshot ?: return emptyList()
            val q = query.trim()
            // For "pkg.Owner.run", ownerHint is "owner" and name is "run". Without a dot there is
            // no owner filter. A trailing dot leaves name empty and returns nothing.
            val ownerHint = if (q.contains('.')) q.substringBeforeLast('.').substringAfterLast('.').lowercase() else null
            val name = q.substringAfterLast('.').ifEmpty { return emptyList() }
            val needle = name.lowercase()
            // At most 400 candidates are fetched before the kind and owner filters, so fewer than
            // limit may remain even when more matches exist.
            return s.repository.symbolsContaining(name, 400)
                .asSequence()
                .filter { kinds == null || it.kind in kinds }
                .filter { ownerHint == null || it.owner.lowercase().contains(ownerHint) }
                .sortedWith(
                    compareBy(
                        {
                            val n = it.name.lowercase()
                            // The rank is 0 for an exact match, 1 for a match ignoring case, 2 for
                            // a prefix and 3 otherwise. Ties go to the shorter name, then path,
                            // then start line.
                            when {
                                it.name == name -> 0
                                n == needle -> 1
                                n.startsWith(needle) -> 2
                                else -> 3
                            }
                        },
                        { it.name.length },
                        { it.path },
                        { it.startLine },
                    ),
                )
                .take(limit.coerceIn(1, 200))
                .map { symbol(it) }
                .toList()
        }

        override fun definitions(name: String, fromFile: String?): List<SymbolResponse> {
            val s = snapshot ?: return emptyList()
            val word = name.trim().ifEmpty { return emptyList() }
            val asker = fromFile?.let { Language.forFile(it) { "" } }
            val imports = if (fromFile != null && asker != null && NameReach.readsImports(asker)) s.repository.importsOf(fromFile) else emptyList()
            val (categoryName, annotationName) = NameReach.imported(word, imports)
            val reachable = asker?.let { NameReach.families(it) }
            // The lookup ignores case, but the filter keeps only exact-case names. When the asker
            // has a language, only languages in reachable families are kept.
            val candidates = s.repository.symbolsNamed(setOf(categoryName.lowercase()))
                .filter { it.name == categoryName && (reachable == null || CodeIndexRepository.family(it.language) in reachable) }
            val packages = NameReach.packages(s.repository)
            // Import-based visibility applies only when the asker file is known and its language
            // reads imports; otherwise every candidate stays.
            val visibleCandidates = if (fromFile != null && asker != null && NameReach.readsImports(asker)) {
                NameReach.visible(candidates, packages(fromFile), annotationName, imports, packages)
            } else candidates
            val askerFamily = asker?.family
            // false sorts before true, so symbols in the asking file come first, then the same
            // family. An upper-case name prefers non-callables and a lower-case name callables. At
            // most 30 are returned.
            return visibleCandidates
                .sortedWith(compareBy(
                    { it.path != fromFile },
                    { askerFamily != null && CodeIndexRepository.family(it.language) != askerFamily },
                    { if (categoryName.first().isUpperCase()) it.callable else !it.callable },
                    { it.path },
                    { it.startLine },
                ))
                .take(30)
                .map { symbol(it) }
        }

        /** Ids of every language in the same family as [file]'s language. */
        private fun nameable(file: String): List<String> = Language.forFile(file) { "" }?.family
            ?.let { family -> Language.entries.filter { it.family == family }.map { it.id } }
            .orEmpty()

        override fun symbolsTyped(letters: String, fromFile: String, limit: Int) =
            snapshot?.repository?.symbolsTyped(letters, nameable(fromFile), limit)
                .orEmpty().map { symbol(it) }

        override fun membersOf(owner: String, fromFile: String, limit: Int) =
            snapshot?.repository?.symbolsOwnedBy(owner, nameable(fromFile), limit)
                .orEmpty().map { symbol(it) }

        override fun packageOf(file: String): String? =
            snapshot?.repository?.packageOf(file)

        /** One query per distinct name. */
        override fun resolveNames(names: Collection<String>, near: Collection<String>) =
            snapshot?.let { s ->
                val found = HashMap<String, List<SymbolResponse>>()
                // Names are deduplicated and capped at 200. found holds one query per queried name
                // across all names, and names that don't resolve are left out of the map.
                names.distinct().take(MAX_RESOLVED_NAMES).mapNotNull { name ->
                    CodeNames.resolve(name, near) { queried ->
                        found.getOrPut(queried) { s.repository.symbolsNamed(setOf(queried.lowercase())).map { symbol(it) } }
                    }?.let { name to it }
                }.toMap()
            } ?: emptyMap()

        override fun outline(file: String): List<SymbolResponse> {
            readFirst.file(file)
            return snapshot?.repository?.symbolsInFile(file)
                .orEmpty().map { symbol(it) }
        }

        override fun origins(query: OriginQuery): List<OriginMatch> =
            snapshot?.origins?.find(query) ?: emptyList()

        override fun classInfo(id: String): ClassResponse? =
            snapshot?.let { ClassQueries(it).classInfo(id) }

        override fun references(symbolId: String): ReferencesResponse? =
            snapshot?.let { ReferenceQueries(it).references(symbolId) }

        override fun callChain(
            id: String,
            file: String,
            line: Int,
            name: String,
            kind: UsageKind,
            depth: Int?,
            direction: String,
        ): CallChainResponse? =
            snapshot?.let {
                CallChainQueries(it).read(id, file, line, name, kind, depth, direction)
            }

        override fun fileKinds(): Map<String, String> =
            snapshot?.repository?.mainTypeKinds() ?: emptyMap()

        override fun typeLinks(): List<TypeLink> =
            snapshot?.repository?.typeLinks() ?: emptyList()

        override fun fileUsages(path: String, folder: Boolean): FileUsagesResponse? =
            snapshot?.let { UsageQueries(it).fileUsages(path, folder) }

        override fun structure(symbolId: String): WalkStructureResponse? {
            val s = snapshot ?: return null
            val symbol = s.repository.symbol(symbolId) ?: return null
            // Only callables have a walk structure; any other symbol gives null.
            if (!symbol.callable) return null
            val (params, blocks) = s.repository.structure(symbolId) ?: return null
            val calls = s.outgoing[symbolId].orEmpty()
            // A call is attached to a block only when its line equals the block's start line.
            // Calls on later lines inside the block are not listed there.
            return WalkStructureResponse(
                graphVersion = STRUCTURE_VERSION,
                symbolId = symbolId,
                path = symbol.path,
                language = symbol.language,
                startLine = symbol.startLine,
                endLine = symbol.endLine,
                params = params,
                blocks = blocks.map { block ->
                    WalkBlock(
                        line = block.line, endLine = block.endLine, kind = block.kind,
                        syntax = block.syntax, title = block.title, text = block.text,
                        calls = calls.filter { it.line == block.line }.map { it.id },
                    )
                },
            )
        }

        // With no folder open, this returns an empty tree rather than null.
        override fun tree(): TreeResponse =
            snapshot?.root?.let { trees.read(it) } ?: TreeResponse("", emptyList(), false)

        // Reads a file under the open folder; text reads refuse files with a NUL byte near the start.
        override fun file(path: String, binary: Boolean): ByteArray {
            // The root is read from the same snapshot as the index, so paths resolve against the
            // folder currently loaded.
            val src = snapshot?.root ?: throw WorkspaceException(404, "No folder open")
            readFirst.file(path)
            val file = src.resolve(path).normalize()
            // normalize() folds ".." before the startsWith check, so "../x" is refused.
            // isRegularFile must run before toRealPath(), which throws for a missing file; a link
            // whose real target leaves the root fails the second startsWith.
            if (
                path.isBlank() ||
                !file.startsWith(src) ||
                !Files.isRegularFile(file) ||
                // A symlink inside the root can point anywhere.
                !file.toRealPath().startsWith(src) ||
                // Paths through excluded directories are refused.
                (src.relativize(file).any { it.toString() in EXCLUDED_DIRECTORIES })
            ) throw WorkspaceException(404, "File unavailable")
            // Text reads stop at 2,000,000 bytes and binary reads at 64,000,000. The message
            // divides by 1,000,000, so it reads "2 MB" or "64 MB".
            val limit = if (binary) MAX_VIEWED_BYTES else MAX_FILE_BYTES
            if (Files.size(file) > limit) {
                throw WorkspaceException(413, "File is larger than ${limit / 1_000_000} MB")
            }
            val bytes = Files.readAllBytes(file)
            if (!binary) {
                // Only the first 8,000 bytes are checked, so a NUL further in passes as text. An
                // empty file gives sniff 0 and is returned as empty text.
                val sniff = minOf(bytes.size, 8_000)
                if ((0 until sniff).any { bytes[it].toInt() == 0 }) {
                    throw WorkspaceException(415, "Binary file")
                }
            }
            return bytes
        }

        override fun parseSnippet(language: String, source: String): GraphResponse {
            val lang = Language.forId(language) ?: throw WorkspaceException(400, "Unsupported language")
            if (source.isBlank()) throw WorkspaceException(400, "Source is empty")
            // HTML snippets also need the javascript grammar. If any grammar is missing, the first
            // message is thrown as a 503.
            Grammars.ensure(listOf(lang.id) + if (lang == Language.HTML) listOf("javascript") else emptyList())
                .takeIf { it.isNotEmpty() }?.let { missing ->
                    throw WorkspaceException(503, missing.values.first())
                }
            // The synthetic name carries the language's first extension, so the parser sees a file
            // of that language.
            val parsed = SourceParser.parse("Snippet.${lang.extensions.first()}", lang, source)
            val callables = parsed.symbols.filter { it.callable }
            val calls = CallResolver.resolve(
                callables.map { CallResolver.Callable(it.id, it.name, it.owner, it.kind, lang.family) },
                parsed.calls.map {
                    CallResolver.Call(it.callerId, it.name, it.receiver, it.receiverType, it.arguments, it.line, it.constructs, it.family)
                },
            )
            val graph = GraphResponse(
                "",
                nodes = callables.map {
                    FlowNode(it.id, "${it.name}()", it.owner, it.language, it.path, it.startLine, it.endLine, it.snippet)
                },
                edges = calls.edges,
                1,
                0,
                unresolvedCalls = calls.unresolved,
            )
            return layout(graph)
        }
    }

    override val root: Path?
        get() = snapshot?.root

    /**
     * Hand the server its notifications. From here on the tree cache goes stale only
     * when a file actually changes.
     */
    fun followChanges(feed: ChangeFeed, watching: () -> Watching?) {
        trees.follow(feed, watching)
    }

    /** The server changed a file itself; let the tree cache know. */
    fun wrote(path: String) = trees.wrote(path)

    /** Registers the tree cache and the folder indexes with the cache registry. */
    fun registerCaches(registry: CacheRegistry) {
        trees.register(registry)
        indexes.register(registry) { snapshot?.root }
    }

    /**
     * Where the agent has read up to in this workspace's file-change list, so it can
     * ask for everything newer instead of guessing what it missed. Null when none is
     * open.
     */
    val changed: Long?
        get() = snapshot?.root?.let(trees::position)

    /** Drops every cached file tree. */
    override fun forgetTree() = trees.clear()

    // Both entry points share one open and differ only in the takeOver flag.
    override suspend fun open(path: Path, background: Boolean): GraphResponse =
        open(path, background = background, takeOver = false)

    override suspend fun takeOver(path: Path, background: Boolean): GraphResponse =
        open(path, background = background, takeOver = true)

    override suspend fun release(token: String): Boolean {
        // MessageDigest.isEqual takes the same time wherever the bytes differ, so timing does not
        // reveal how much of the token matched. A wrong token changes nothing.
        if (!MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), releaseToken.toByteArray(Charsets.UTF_8))) return false
        // Holding the switch lock keeps the snapshot read below from being replaced while it is
        // being let go.
        switching.withLock {
            val current = snapshot ?: return true // nothing held, so the folder is already free
            // Stop a scan in flight: it should not write into an index the user has let go of.
            latest?.job?.cancelAndJoin()
            // Cleared after the scan has stopped, so no leftover work points at the released
            // folder.
            unscanned.set(Need.NOTHING)
            // The release runs on the IO dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) { releaseSnapshot(current) }
            // fileName is null for a filesystem root, so the whole path is shown instead.
            val name = current.root.fileName ?: current.root
            status.value = IndexStatusResponse(
                state = "idle",
                root = "",
                error = "Another wtfcode took over $name. Open it again here to take it back."
            )
        }
        // A matching token always yields true, whether or not a folder was held.
        return true
    }

    // Resolves the target folder, switches the snapshot under the lock if needed,
    // then hands the started scan to finish().
    private suspend fun open(path: Path, background: Boolean, takeOver: Boolean): GraphResponse {
        // Normalizing here lets the root comparison below treat different spellings of the same
        // folder as equal; the real path also folds links, as the watcher and the file checks see it.
        val target = withContext(Dispatchers.IO) { path.toAbsolutePath().normalize().let { runCatching { it.toRealPath() }.getOrDefault(it) } }
        val (graph, scan) = switching.withLock {
            val old = snapshot
            // Same folder as the current snapshot: reuse it.
            val base = if (old?.root == target) {
                old
            } else {
                // The previous scan is stopped and awaited before loading, so it cannot keep
                // running against a snapshot that is being replaced.
                latest?.job?.cancelAndJoin()
                unscanned.set(Need.NOTHING)
                withContext(Dispatchers.IO) {
                    val loaded = load(target, takeOver)
                    // The new snapshot is published before the old one is retired, so readers
                    // never see null mid-switch.
                    snapshot = loaded
                    if (old != null) retire(old)
                    loaded
                }
            }
            // For a freshly loaded snapshot, an existing watch mark means nothing needs rescanning.
            val replayed = if (replays && base !== old) {
                // runInterruptible lets cancelling this open interrupt the blocking watch-mark
                // read.
                val mark = runInterruptible(Dispatchers.IO) { watchMark(base.root) }
                mark != null
            } else {
                false
            }
            val need = if (replayed) Need.NOTHING else Need.EVERYTHING
            base.graph to start(base, need)
        }
        // Outside the lock: record the project and evict cached indexes for the target.
        withContext(Dispatchers.IO) {
            projects?.touch(target.toString())
            // Eviction failures are ignored.
            runCatching { indexes.evict(target) }
        }
        // Runs outside the lock, so finishing this scan does not block other opens.
        return finish(scan, background, graph)
    }

    // Waits up to 15 seconds for another process to release the search index lock.
    private fun lockFreed(search: Path): ChunkIndex {
        // With the 200 ms pause below that allows about 75 attempts before giving up.
        val deadline = System.nanoTime() + TAKEOVER_WAIT_MS * 1_000_000
        while (true) {
            try {
                return ChunkIndex(search)
            } catch (e: LockObtainFailedException) {
                if (System.nanoTime() > deadline) {
                    throw WorkspaceException(
                        409,
                        "The other wtfcode did not let go of this folder. Close it, then open the folder again.",
                        IndexTakeover.IN_USE,
                    )
                }
                Thread.sleep(LOCK_RETRY_MS)
            }
        }
    }

    private fun load(target: Path, takeOver: Boolean): IndexSnapshot {
        val file = indexFile(target)
        val search = Files.createDirectories(file.resolveSibling(IndexTakeover.SEARCH))
        val chunks = try {
            ChunkIndex(search)
        } catch (e: LockObtainFailedException) {
            // Without takeOver a held lock fails at once with 409 rather than waiting.
            if (!takeOver) {
                throw WorkspaceException(
                    409,
                    "Another wtfcode is already using this folder's index. Take it over, or close that one first.",
                    IndexTakeover.IN_USE,
                )
            }
            // The other holder is asked to let go first, then the lock is polled until it frees or
            // the wait runs out.
            IndexTakeover().takeFrom(file.parent)
            lockFreed(search)
        }
        // The search index is already locked here, so any later failure must release it before
        // rethrowing.
        try {
            val db = SqliteDatabase.open(file, IndexSchema.schema(EXTENSIONS))
            try {
                val repository = CodeIndexRepository(db)
                val snapshot = IndexSnapshot(
                    target,
                    db,
                    chunks,
                    repository,
                    known(target, repository),
                    repository.meta("scan_id"),
                )

                // Writing the owner claim is best effort; a failure does not stop the open.
                return snapshot.also {
                    runCatching { IndexClaim.mine(releaseAt(), releaseToken).write(file.parent) }
                }
            } catch (e: Exception) {
                // The database is closed before the outer handler discards the search index, so
                // neither stays open on a failed load.
                db.close()
                throw e
            }
        } catch (e: Exception) {
            chunks.discard()
            throw e
        }
    }

    private fun retire(old: IndexSnapshot) {
        old.close()
        // The claim is removed after closing, and only if it carries this process's token.
        IndexClaim.remove(indexFile(old.root).parent, releaseToken)
    }

    override fun close() {
        trees.close()
        scans.cancel()
        // Wait for the running scan to settle before its index is closed.
        latest?.job?.asCompletableFuture()?.let { future ->
            runCatching { future.join() }
        }
        // The watch position is only saved when nothing is left unscanned.
        val caughtUp = unscanned.get() == Need.NOTHING &&
            !(latest?.job?.let { !(it.isCompleted && !it.isCancelled) } ?: false)
        val mark = delivered.get()
        val open = snapshot
        // The mark is only written into the index of the folder it was recorded for.
        if (caughtUp && mark != null && open != null && open.root == mark.first) {
            runCatching {
                open.repository.putMeta(
                    mapOf(
                        WATCH_EVENT_ID to mark.second.id.toString(),
                        WATCH_DEVICE to mark.second.device,
                    ),
                )
            }
        }
        // The watch mark is written before this, while the repository is still open.
        snapshot?.let(::retire)
        snapshot = null
        status.value = IndexStatusResponse("idle", "")
    }

    override suspend fun rescan(full: Boolean, background: Boolean): GraphResponse {
        val (known, scan) = switching.withLock {
            // With no folder open there is nothing to scan, so EMPTY is returned.
            val base = snapshot ?: return EMPTY
            base.graph to start(base, Need(true, full, emptySet()))
        }
        return finish(scan, background, known)
    }

    override suspend fun rebuild(background: Boolean): GraphResponse {
        val (known, scan) = switching.withLock {
            val current = snapshot ?: return EMPTY
            // The running scan is stopped before its index is closed, so it never writes into a
            // retired snapshot.
            latest?.job?.cancelAndJoin()
            unscanned.set(Need.NOTHING)
            val replacement = withContext(Dispatchers.IO) {
                // The field is cleared before retiring, so readers never get a closed snapshot.
                this@DefaultWorkspaceManager.snapshot = null
                retire(current)
                try {
                    forgetIndex(current.root)
                    load(current.root, false)
                } catch (e: Exception) {
                    val reason = FailureReason.of(
                        e,
                        "This folder's index could not be rebuilt. Open the folder again to retry.",
                    )
                    // On failure the snapshot stays null and status names the folder, so the
                    // folder must be reopened.
                    status.value = IndexStatusResponse(
                        "failed",
                        current.root.toString(),
                        error = reason,
                    )
                    throw e
                }
            }
            snapshot = replacement
            replacement.graph to start(replacement, Need(true, true, emptySet()))
        }
        return finish(scan, background, known)
    }

    // deletes root's index database with its -wal/-shm files and the search directory
    private fun forgetIndex(root: Path) {
        val db = indexFile(root)
        // For index.db this removes index.db, index.db-wal and index.db-shm.
        listOf(db, db.resolveSibling("${db.fileName}-wal"), db.resolveSibling("${db.fileName}-shm"))
            .forEach { Files.deleteIfExists(it) }
        // the full-text search store, deepest entries first
        db.resolveSibling(IndexTakeover.SEARCH).takeIf { Files.isDirectory(it) }?.let { dir ->
            Files.walk(dir).use { it.sorted(Comparator.reverseOrder()).forEach(::deleteEntry) }
        }
    }

    /**
     * Queues [paths] for the next scan. Null means the extent is unknown and everything is
     * rescanned; an empty collection is ignored.
     */
    override fun filesChanged(paths: Collection<String>?) {
        // An empty collection returns early, so no scan is kicked.
        if (paths != null && paths.isEmpty()) return
        // toSet collapses duplicate paths.
        val need = if (paths == null) Need.EVERYTHING else Need(false, false, paths.toSet())
        unscanned.updateAndGet { it + need }
        kick()
    }

    private fun kick() {
        scans.launch {
            // under the switching lock so two kicks can't both start a scan
            switching.withLock {
                // With no snapshot yet there is nothing to scan against, so changes stay queued.
                val base = snapshot ?: return@withLock
                // While a scan is active, new changes stay queued in unscanned until it ends. Passing
                // NOTHING means the scan takes only what is already queued.
                if (latest?.job?.isActive != true && unscanned.get() != Need.NOTHING) {
                    start(base, Need.NOTHING)
                }
            }
        }
    }

    /**
     * Starts a scan of [base] for [need] plus whatever is unscanned, cancelling the previous
     * scan first. A scan that fails puts the needs it took back onto [unscanned].
     */
    private fun start(
        base: IndexSnapshot,
        need: Need,
    ): Scan {
        // EVERYTHING replaces whatever was queued
        unscanned.updateAndGet { if (need.everything) need else it + need }
        val previous = latest?.job
        // The new job joins this cancelled one before indexing, so two scans never index at once.
        previous?.cancel()
        status.value = IndexStatusResponse("indexing", base.root.toString(), "Starting")
        val job =
            scans.async {
                // wait for the cancelled scan to wind down, even if this one is cancelled meanwhile
                withContext(NonCancellable) { previous?.join() }
                ensureActive()
                // the delivered watch mark, only if it belongs to this root
                val mark = delivered.get()?.takeIf { it.first == base.root }?.second
                // The needs are taken only after ensureActive. A scan cancelled while waiting
                // leaves the queue intact for its successor.
                val taken = unscanned.getAndSet(Need.NOTHING)
                try {
                    // The scan prefers the current snapshot when it has the same root, since the
                    // previous scan may have stored a newer one during the join. Otherwise it uses
                    // base.
                    index(snapshot?.takeIf { it.root == base.root } ?: base, taken, mark)
                } catch (e: CancellationException) {
                    // cancelled: rethrow without requeueing
                    throw e
                } catch (e: Throwable) {
                    // This merges with anything queued during the scan rather than overwriting it,
                    // so no change is lost.
                    unscanned.updateAndGet { queued -> queued + taken }
                    throw e
                }
            }
        // final status once the scan's job completes; a scan that succeeded kicks what was queued meanwhile
        job.invokeOnCompletion { err ->
            status.update {
                when {
                    // Success only fills progress. phase and stage keep whatever the scan set.
                    err == null -> it.copy(progress = 1.0)
                    err !is CancellationException -> it.copy(
                        phase = "idle",
                        stage = LoadingStage.INDEX_FAILED,
                        progress = 1.0,
                    )

                    // supersession: status.phase now belongs to the newer scan
                    else -> it
                }
            }
            if (err == null) kick()
        }
        // latest is assigned only after the job exists. kick calls this under switching, so no two
        // kicks can each see an inactive scan.
        return Scan(base.root, job).also { latest = it }
    }

    /**
     * Records that the watch layer delivered the events for [root] up to [mark]; the next scan
     * of that root passes the mark to indexing.
     */
    fun delivered(
        root: Path,
        mark: WatchMark,
    ) {
        // Only the latest mark is kept. A mark for another root replaces it.
        delivered.set(root to mark)
    }

    /**
     * The [WatchMark] stored in the index meta of [root]'s snapshot. Null when [root] isn't the
     * current snapshot's root, or the mark can't be read.
     */
    fun watchMark(root: Path): WatchMark? {
        // snapshot is read once, so the root check and the repository come from the same instance.
        val snap = snapshot?.takeIf { it.root == root } ?: return null
        val repository = snap.repository
        val id =
            runCatching { repository.meta(WATCH_EVENT_ID)?.toLongOrNull() }.getOrNull()
                ?: return null
        val device = runCatching { repository.meta(WATCH_DEVICE) }.getOrNull() ?: return null
        return WatchMark(id, device)
    }

    /**
     * Stores [snap] together with [mark] on [Dispatchers.IO].
     */
    private suspend fun store(
        snap: IndexSnapshot,
        mark: WatchMark?,
    ): Result<Unit> = withContext(Dispatchers.IO) { storeSnapshot(snap, mark) }

    /** Writes the watch [mark] into [snap]'s index meta, so a reopen can replay from it. */
    private fun storeSnapshot(snap: IndexSnapshot, mark: WatchMark?): Result<Unit> = runCatching {
        if (mark != null) snap.repository.putMeta(mapOf(WATCH_EVENT_ID to mark.id.toString(), WATCH_DEVICE to mark.device))
    }

    /** Lets go of [current] after another process took the folder over. */
    private fun releaseSnapshot(current: IndexSnapshot) {
        snapshot = null
        retire(current)
    }

    private fun deleteEntry(path: Path) {
        Files.deleteIfExists(path)
    }

    /** A parked request completes on the scan for its root, which may be a newer one. */
    private suspend fun finish(scan: Scan, background: Boolean, known: GraphResponse): GraphResponse {
        // A background request does not wait for the scan and gets back the graph it already
        // knows.
        if (background) return known
        var waiting = scan
        while (true) {
            try {
                return waiting.job.await().graph
            } catch (e: CancellationException) {
                // Rethrows when the caller itself was cancelled, so only the cancellation of the
                // awaited scan is handled below.
                currentCoroutineContext().ensureActive()
                val newer = latest
                // Keeps waiting only when a newer scan for the same root replaced this one. No
                // newer scan, the same scan, or a different root ends the wait with a 409.
                if (newer == null || newer === waiting || newer.root != waiting.root) {
                    throw WorkspaceException(
                        409,
                        "Indexing ${waiting.root} was stopped: another folder was opened, or the app is closing."
                    )
                }
                // A request can follow several replacements in turn until one scan finishes.
                waiting = newer
            }
        }
    }

    /**
     * The graph the index actually holds, read back from the repository; an empty graph when nothing
     * was scanned yet or the read fails.
     */
    private fun known(root: Path, repository: CodeIndexRepository): GraphResponse = try {
        // A repository without a "scan_id" entry has never finished a scan, so the graph is empty
        // but still carries the root as its id.
        if (repository.meta("scan_id") == null) {
            EMPTY.copy(root = root.toString())
        } else {
            val counts = repository.counts()
            GraphResponse(
                root = root.toString(),
                nodes = repository.callableNodes(),
                edges = repository.links(),
                files = counts.getValue("files").toInt(),
                skippedFiles = counts.getValue("skipped").toInt(),
                unresolvedCalls = repository.meta("unresolved_calls")?.toIntOrNull() ?: 0,
            ).let(::layout)
        }
    } catch (e: Exception) {
        // Any failure while reading back yields the same empty graph, so the read itself never
        // throws.
        EMPTY.copy(root = root.toString())
    }

    /**
     * Indexes [base] for [need], publishes the resulting snapshot and status, and stores the newest
     * delivered watch mark for the root (or [mark]).
     */
    private suspend fun index(base: IndexSnapshot, need: Need, mark: WatchMark? = null): IndexSnapshot {
        val root = base.root
        val repository = base.repository
        // This is the scan's own job. Progress and ready updates check it so that a superseded
        // scan does not overwrite a newer one's status.
        val me = currentCoroutineContext().job
        val announcement = root.fileName ?: root
        val checkpoint =
            notifier.begin(
                Work("index", "Indexing $announcement", root.toString())
            )
        val outcome =
            try {
                val indexer =
                    Indexer(repository, base.chunks, EXTENSIONS, readFirst = readFirst)
                indexer.run(
                    root,
                    need.reparse,
                    need.paths.takeIf { !need.everything && !need.reparse },
                ) { phase, done, total ->
                    // Only a still-active scan reports progress.
                    if (me.isActive) {
                        status.value =
                            IndexStatusResponse(
                                "indexing",
                                root.toString(),
                                phase,
                                done,
                                total,
                                writeFresh = base.scanId == null,
                            )
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown without setting a "failed" status. The scan that
                // replaced it owns the status.
                checkpoint.cancelled()
                throw cancelled
            } catch (e: Exception) {
                val reason = FailureReason.of(e, "This folder could not be indexed. Open it again to retry.")
                status.value = IndexStatusResponse("failed", root.toString(), error = reason)
                checkpoint.failed(reason)
                throw e
            }
        val next: IndexSnapshot =
            if (!outcome.changed && base.scanId == outcome.scanId) {
                // Nothing changed: keep the current snapshot.
                base
            } else {
                val delta = outcome.graph
                // A delta covers only the files parsed this time. Use it only when this index held the
                // previous graph it was diffed against; otherwise rebuild the complete graph from the
                // repository.
                val basis = delta != null && base.scanId != null && base.scanId == outcome.previous
                val graph =
                    when {
                        !basis -> layout(
                            GraphResponse(
                                root.toString(),
                                repository.callableNodes(),
                                repository.links(),
                                outcome.stats.files,
                                outcome.stats.skipped,
                                outcome.unresolved,
                            )
                        )
                        else -> patched(base.graph, delta, outcome)
                    }
                IndexSnapshot(root, base.db, base.chunks, repository, graph, outcome.scanId)
            }
        snapshot = next

        // Prefer the newest mark delivered for this root when nothing is left unscanned.
        val accepted = delivered.get()?.takeIf { it.first == root }?.second
        // While unscanned work remains, the delivered mark is not stored, and only the caller's
        // [mark] is used.
        val rescan = accepted?.takeIf { unscanned.get() == Need.NOTHING }
        (rescan ?: mark)?.let { store(next, it) }

        // This counts every finished scan, including one that is no longer active, so each ready
        // status carries a distinct generation.
        val generation = scansFinished.incrementAndGet()

        val stats = outcome.stats
        // A truncated scan and unavailable extensions are reported as notes next to the ready state.
        val truncated =
            "Indexed ${"%,d".format(Locale.ROOT, Indexer.MAX_FILES)} source files, those Git tracks first; open a subfolder for the rest."
                .takeIf { outcome.truncated }
        val state =
            listOfNotNull(truncated, outcome.unavailable.values.distinct().joinToString(" ").ifBlank { null })
        // The reported byte count is the size of the database file, not the byte count from the
        // scan.
        val compact = stats.copy(bytes = indexBytes(base.db.file))
        // Only a still-active scan reports itself ready.
        if (me.isActive) {
            status.value =
                IndexStatusResponse(
                    "ready",
                    root.toString(),
                    "Ready",
                    compact.files,
                    compact.files,
                    state.joinToString(" ").ifBlank { null },
                    compact,
                    outcome.scanId,
                    generation,
                )
        }
        // The project entry is updated even when this scan is no longer active.
        projects?.touch(root.toString(), compact.files, compact.symbols)
        checkpoint.done("${compact.files} files, ${compact.parsed} read again.")
        val phases = outcome.phases.entries.joinToString(", ") { (name, d) ->
            "$name: ${d.inWholeMilliseconds} ms"
        }
        println(
            "Indexed $root: ${stats.files} files (${stats.parsed} parsed, ${stats.unchanged} unchanged, ${stats.removed} removed) in ${stats.durationMs} ms ($phases)"
        )
        // Only a large reindex is worth trimming memory after.
        if (stats.parsed >= 1000) trimAfter(stats.parsed)
        // Search indexing still pending is committed afterwards.
        if (outcome.searchPending) commitSearchAfter(base.chunks)
        return next
    }

    // Flushes the search index a few seconds after the last change unless a scan is running; a newer request
    // cancels the pending one.
    private fun commitSearchAfter(chunks: ChunkIndex) {
        // Created lazily so the job is stored in searchCommit and the previous one cancelled
        // before the new one can run.
        val next = scans.launch(start = CoroutineStart.LAZY) {
            delay(SEARCH_COMMIT_AFTER_MS.milliseconds)
            // Skips the flush while a scan is active, because that scan will bring more changes.
            if (latest?.job?.isActive == true) return@launch
            // A failed flush is dropped, and the next change schedules another.
            runCatching { chunks.flush() }
        }
        searchCommit.getAndSet(next)?.cancel()
        next.start()
    }

    // Gives back the memory a scan used, shortly after it finished, unless another scan has started meanwhile.
    private fun trimAfter(parsed: Int) {
        scans.launch {
            delay(TRIM_AFTER_MS.milliseconds)
            if (latest?.job?.isActive == true) return@launch
            HeapTrim.after(parsed)?.let { println("Gave back the memory indexing used: one collection, $it ms") }
        }
    }

    private fun patched(graph: GraphResponse, change: GraphChange, outcome: IndexOutcome): GraphResponse {
        // Nodes from changed files are swapped for the new ones. Sorting by file, then id, keeps
        // the order the same however the change arrived.
        val nodes = (graph.nodes.filter { it.file !in change.files } + change.nodes)
            .sortedWith(compareBy<FlowNode>({ it.file }, { it.id }))
        // Edges leaving relinked nodes are dropped and replaced by the change's edges.
        val edges = graph.edges.filter { it.from !in change.relinked } + change.edges
        return layout(
            GraphResponse(graph.root, nodes, edges, outcome.stats.files, outcome.stats.skipped, outcome.unresolved)
        )
    }

    // Total size of the files in the index's folder, or 0 if it can't be read.
    private fun indexBytes(dbFile: Path): Long = runCatching {
        // The stream from Files.walk holds open directories and must be closed. A null parent or
        // an unreadable file falls through to 0.
        Files.walk(dbFile.parent).use { paths ->
            paths.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum()
        }
    }.getOrDefault(0L)

    override fun status(): IndexStatusResponse = shown(status.value)

    override fun statuses(): Flow<IndexStatusResponse> =
        status.map { shown(it) }.distinctUntilChanged()

    internal fun shown(status: IndexStatusResponse): IndexStatusResponse {
        // A status without its own snapshot shows the current snapshot's scanId. scansFinished
        // always comes from the counter.
        val shown = if (status.snapshot == null) status.copy(snapshot = snapshot?.scanId) else status
        return shown.copy(scansFinished = scansFinished.get())
    }

    override fun graph(): GraphResponse = snapshot?.graph ?: EMPTY

    override fun node(id: String): FlowNode? = snapshot?.nodes?.get(id)

    override fun edges(id: String, outgoing: Boolean): List<FlowEdge> =
        snapshot?.let { if (outgoing) it.outgoing[id] else it.incoming[id] }.orEmpty()

    private fun lines(file: String, startLine: Int, endLine: Int, maxLines: Int): CodeSpanResponse? =
        snapshot?.lines(file, startLine, endLine, maxLines)

    /**
     * Interruptible on IO, so cancelling stops the blocking file checks.
     */
    override suspend fun projects(): List<ProjectResponse> = runInterruptible(Dispatchers.IO) {
        val current = snapshot?.root?.toString()
        projects?.list().orEmpty().map { record ->
            val folder = Path.of(record.path)
            val dir = indexFile(folder).parent
            ProjectResponse(
                path = record.path,
                name = folder.fileName?.toString() ?: record.path,
                lastOpenedAt = record.lastOpenedAt,
                files = record.files,
                symbols = record.symbols,
                onDiskBytes = if (Files.isDirectory(dir)) indexBytes(dir.resolve("index.db")) else 0L,
                exists = Files.isDirectory(folder),
                current = record.path == current,
            )
        }
    }

    override suspend fun forgetProject(path: String, deleteIndex: Boolean) {
        withContext(Dispatchers.IO) {
            projects?.forget(path)
            if (deleteIndex) {
                Files.deleteIfExists(indexFile(Path.of(path)))
            }
        }
    }

    internal data class Need(val everything: Boolean, val reparse: Boolean, val paths: Set<String>) {
        operator fun plus(other: Need): Need =
            if (everything || other.everything) {
                // A full scan covers every path, so the path set is dropped once either side asks
                // for everything; reparse is OR-ed so that request is never lost.
                Need(everything = true, paths = emptySet(), reparse = reparse || other.reparse)
            } else {
                Need(
                    everything = false,
                    reparse = reparse || other.reparse,
                    paths = paths + other.paths,
                )
            }

        companion object {
            val NOTHING = Need(everything = false, reparse = false, paths = emptySet())
            val EVERYTHING = Need(everything = true, reparse = false, paths = emptySet())
        }
    }

    private data class Quad(val file: String, val start: Int, val end: Int, val label: String?)

    override suspend fun dirs(path: String?): DirsResponse = runInterruptible(Dispatchers.IO) {
        /**
         * A blank path falls back to the current snapshot root, then to the user's home.
         */
        val requested = path?.takeIf { it.isNotBlank() } ?: snapshot?.root?.toString()
            ?: System.getProperty("user.home")
        val dir = try {
            // toRealPath resolves symlinks and throws for a missing path, so every failure here
            // becomes a 404.
            Path.of(expandHome(requested)).toAbsolutePath().normalize().toRealPath()
        } catch (_: Exception) {
            throw WorkspaceException(404, "Folder not found")
        }
        if (!Files.isDirectory(dir)) throw WorkspaceException(404, "Folder not found")
        val children = try {
            // use closes the stream, which holds an open directory handle.
            Files.list(dir).use { stream ->
                stream.filter { child ->
                    Files.isDirectory(child) &&
                        !child.fileName.toString().startsWith('.') &&
                        child.fileName.toString() !in EXCLUDED_DIRECTORIES
                }.map { it.fileName.toString() }.toList()
            }
        } catch (_: IOException) {
            // An unreadable directory lists no children instead of failing the request.
            emptyList()
        }
        // Files or folders whose presence marks a project root
        val markers = listOf(
            ".git",
            "settings.gradle.kts",
            "settings.gradle",
            "pom.xml",
            "package.json",
            "go.mod",
            "pyproject.toml",
            "composer.json",
            "Gemfile",
            "Package.swift",
            "CMakeLists.txt",
            "Makefile",
            "Cargo.toml",
        )
        DirsResponse(
            path = dir.toString(),
            parent = dir.parent?.toString(),
            home = System.getProperty("user.home"),
            children = children.sortedWith(String.CASE_INSENSITIVE_ORDER).take(500),
            hasProjectMarker = markers.any { Files.exists(dir.resolve(it)) },
        )
    }

    // Places the nodes on a grid, row by row
    private fun layout(graph: GraphResponse): GraphResponse {
        val columns = 5
        // Index 7 lands in column 2, row 1, giving x = 80 + 2 * 320 = 720 and y = 80 + 160 = 240.
        val nodes = graph.nodes.mapIndexed { index, node ->
            node.copy(x = 80 + index % columns * 320, y = 80 + index / columns * 160)
        }
        return graph.copy(nodes = nodes)
    }

    private fun expandHome(path: String): String =
        if (path == "~" || path.startsWith("~/")) {
            // "~/src" becomes the home directory plus "/src"; forms like "~name" are left
            // unchanged.
            System.getProperty("user.home") + path.removePrefix("~")
        } else {
            path
        }

    companion object {
        const val STRUCTURE_VERSION = 1
        /**
         * The values ending in _MS are milliseconds, so 15000 is 15 seconds.
         */
        private const val TAKEOVER_WAIT_MS = 15000L
        private const val LOCK_RETRY_MS = 200L
        private const val TRIM_AFTER_MS = 2000L
        private const val SEARCH_COMMIT_AFTER_MS = 3000L
        const val WATCH_EVENT_ID = "watch_event_id"
        const val WATCH_DEVICE = "watch_device"
        const val MAX_TREE_FILES = 50000
        const val MAX_RESOLVED_NAMES = 200
        /**
         * 2000000 bytes is 2 MB in decimal units.
         */
        const val MAX_FILE_BYTES = 2000000L
        /**
         * 64000000 bytes is the room for 32 files of MAX_FILE_BYTES each.
         */
        const val MAX_VIEWED_BYTES = 64000000L
        const val MAX_SPAN = 400
        const val MAX_USES = 80
        const val MAX_FILE_USES = 500
        const val MAX_HEADER_LINES = 60
        const val MAX_CHAINS = 5
        const val MAX_CHAIN_DEPTH = 8
        const val MAX_SITE_LINE = 4000

        /** The graph answered when there is nothing to show. */
        val EMPTY = GraphResponse("", emptyList(), emptyList(), 0, 0, 0)

        /** The indexers run on top of the code index. */
        val EXTENSIONS: List<IndexExtension> = listOf(LogIndexer, TestIndexer)
    }
}
