package com.altatix.workspace

import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkStructureResponse
import com.altatix.codeindexer.CallResolver
import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.codeindexer.EXCLUDED_DIRECTORIES
import com.altatix.codeindexer.Indexer
import com.altatix.codeindexer.ReadFirst
import com.altatix.logindexer.OriginQuery
import com.altatix.notification.Notifier
import com.altatix.sourceparser.Grammars
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.UsageKind
import com.altatix.testindexer.IndexedTests
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

// Sets up the manager's state and the CodeIndex view that answers lookups over the
// current index snapshot.
class DefaultWorkspaceManager(
    override val projects: ProjectRegistry? = null,
    private val notifier: Notifier,
    private val releaseAt: () -> String? = { null },
    private val replays: Boolean = false,
    private val indexFile: (Path) -> Path = { it.resolve(".value/index.db") },
) : WorkspaceManager, AutoCloseable {

    @Volatile
    private var snapshot: IndexSnapshot? = null

    private val unscanned = AtomicReference(Need.NOTHING)
    private val delivered = AtomicReference<Pair<Path, WatchMark>?>(null)
    private val readFirst = ReadFirst()

    /** Background index scans. */
    private val scans = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("index-scan"))
    private val switching = Mutex()

    override val status = MutableStateFlow(IndexStatusResponse("idle", ""))

    override val scansFinished = AtomicInteger()

    /** Memory for [tree]. */
    override val trees = FileTreeCache(maxEntries = 50_000)

    /** 32 random bytes, hex-encoded, drawn once per instance. */
    override val releaseToken: String = SecureRandom().let { rng -> ByteArray(32).also(rng::nextBytes) }
        .let(HexFormat.of()::formatHex)

    private val indexes = FolderIndexes(projects, indexFile)

    private val searchCommit = AtomicReference<Job?>(null)

    private val index: CodeIndex = object : CodeIndex {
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
            return engine.search(query, limit) ?: SearchResponse(query, emptyList(), 0)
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
            return lines(file, start, end, maxLines)?.copy(label = label)
        }

        // Without an explicit cap, a span is limited to 400 lines.
        override fun lines(file: String, startLine: Int, endLine: Int): CodeSpanResponse? =
            lines(file, startLine, endLine, 400)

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
                .map { it.symbol() }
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
                .map { it.symbol() }
        }

        /** Ids of every language in the same family as [file]'s language. */
        private fun nameable(file: String): List<String> = Language.forFile(file) { "" }?.family
            ?.let { family -> Language.entries.filter { it.family == family }.map { it.id } }
            .orEmpty()

        override fun symbolsTyped(letters: String, fromFile: String, limit: Int) =
            snapshot?.repository?.symbolsTyped(letters, nameable(fromFile), limit)
                .orEmpty().map { it.symbol() }

        override fun membersOf(owner: String, fromFile: String, limit: Int) =
            snapshot?.repository?.symbolsOwnedBy(owner, nameable(fromFile), limit)
                .orEmpty().map { it.symbol() }

        override fun packageOf(file: String): String? =
            snapshot?.repository?.packageOf(file)

        /** One query per distinct name. */
        override fun resolveNames(names: Collection<String>, near: Collection<String>) =
            snapshot?.let { s ->
                val found = HashMap<String, List<SymbolResponse>>()
                // Names are deduplicated and capped at 200. found holds one query per queried name
                // across all names, and names that don't resolve are left out of the map.
                names.distinct().take(200).mapNotNull { name ->
                    CodeNames.resolve(name, near) { queried ->
                        found.getOrPut(queried) { s.repository.symbolsNamed(setOf(queried.lowercase())).map { it.symbol() } }
                    }?.let { name to it }
                }.toMap()
            } ?: emptyMap()

        override fun outline(file: String): List<SymbolResponse> {
            readFirst.file(file)
            return snapshot?.repository?.symbolsInFile(file)
                .orEmpty().map { it.symbol() }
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
                graphVersion = 1,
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
            val limit = if (binary) 64_000_000L else 2_000_000L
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
                unresolvedCount = calls.unresolved,
            )
            return layout(graph)
        }
    }
}
