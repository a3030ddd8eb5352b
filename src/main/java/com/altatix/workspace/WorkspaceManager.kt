package com.altatix.workspace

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
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ProjectResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkStructureResponse
import com.altatix.logindexer.OriginQuery
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.UsageKind
import com.altatix.sourceparser.UsagePlace
import com.altatix.sourceparser.UsageSites
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

/**
 * Owns the workspace and exposes it: opening and indexing it, and queries that most backends answer straight off
 * the [index] on the IO dispatcher.
 */
interface WorkspaceManager {

  /** Workspace root, or `null` when none is open. */
  val root: Path?

  /** The code index the default queries answer from. */
  val index: CodeIndex

  /** Open `path` as the workspace and index it (in the background if [background]). */
  suspend fun open(path: Path, background: Boolean = false): GraphResponse?

  /** Take over `path` as this backend's workspace. Default: just [open] it. */
  suspend fun takeOver(path: Path, background: Boolean = false): GraphResponse? = open(path, background)

  /** Release the presence registered under [token] — `true` if there was one. Default `false`. */
  suspend fun release(token: String): Boolean = false

  /** Re-scan the sources into the index — [full] for a complete rescan. */
  suspend fun rescan(full: Boolean = false, background: Boolean = false): GraphResponse?

  /** Rebuild the whole index — same as [rescan] with `full`. */
  suspend fun rebuild(background: Boolean = false): GraphResponse? = rescan(full = true, background = background)

  /** Tells the backend that the files at [paths] changed on disk. Default no-op. */
  fun filesChanged(paths: Collection<String>?) {}

  /** Drop the cached workspace tree so the next [tree] walks it again. Default no-op. */
  fun forgetTree() {}

  /**
   * Current index status as one snapshot, taken without suspending. [statuses] streams the same
   * type.
   */
  fun status(): IndexStatusResponse

  /**
   * Index status updates as a flow of the same type [status] returns.
   */
  fun statuses(): Flow<IndexStatusResponse>

  /**
   * The whole code graph, returned without suspending.
   */
  fun graph(): GraphResponse

  /**
   * One node by its id, or null when the backend has none for it.
   */
  fun node(id: String): FlowNode?

  /** `id → source text` for the given nodes. Default: straight off the index. */
  suspend fun sources(ids: Collection<String>): Map<String, String>? = runInterruptible(Dispatchers.IO) { index.sources(ids) }

  /**
   * Edges attached to node [id]. If [outgoing] is true they are the edges leaving the node,
   * otherwise the ones entering it.
   */
  fun edges(id: String, outgoing: Boolean): List<FlowEdge>

  /** Search nodes by [query], at most [limit] results. Default: off the index. */
  suspend fun search(query: String, limit: Int = 8): SearchResponse? =
    runInterruptible(Dispatchers.IO) { index.search(query, limit) }

  /** Source text for one node, capped at [maxLines]. Default: off the index. */
  suspend fun code(id: String, maxLines: Int = 160): CodeSpanResponse? =
    runInterruptible(Dispatchers.IO) { index.code(id, maxLines) }

  /** Lines [startLine]..[endLine] of [file]. Default: off the index. */
  suspend fun lines(file: String, startLine: Int, endLine: Int): CodeSpanResponse? =
    runInterruptible(Dispatchers.IO) { index.lines(file, startLine, endLine) }

  /** `true` if [file] is in the index. Default: off the index. */
  suspend fun isIndexed(file: String): Boolean? = runInterruptible(Dispatchers.IO) { index.isIndexed(file) }

  /** The indexed files. Default: off the index. */
  suspend fun files(): List<IndexedFileResponse>? = runInterruptible(Dispatchers.IO) { index.files() }

  /** Symbol search by [query], at most [limit], optionally narrowed to [kinds]. Default: off the index. */
  suspend fun symbols(
    query: String,
    limit: Int = 50,
    kinds: Set<String>? = null,
  ): List<SymbolResponse>? = runInterruptible(Dispatchers.IO) { index.symbols(query, limit, kinds) }

  /** Symbols named [name], looked up from [fromFile]. Default: off the index. */
  suspend fun definitions(name: String, fromFile: String?): List<SymbolResponse>? =
    runInterruptible(Dispatchers.IO) { index.definitions(name, fromFile) }

  /** Resolve [names] to definitions near the [near] files. Default: off the index. */
  suspend fun resolveNames(names: List<String>, near: List<String>): Map<String, SymbolResponse>? =
    runInterruptible(Dispatchers.IO) { index.resolveNames(names, near) }

  /** Origin matches for [query]. Default: off the index. */
  suspend fun origins(query: OriginQuery): List<OriginMatch>? =
    runInterruptible(Dispatchers.IO) { index.origins(query) }

  /** Declarations of [file] — its outline. Default: off the index. */
  suspend fun outline(file: String): List<SymbolResponse>? =
    runInterruptible(Dispatchers.IO) { index.outline(file) }

  /** One class's details. Default: off the index. */
  suspend fun classInfo(id: String): ClassResponse? =
    runInterruptible(Dispatchers.IO) { index.classInfo(id) }

  /** Every reference to a symbol. Default: off the index. */
  suspend fun references(symbolId: String): ReferencesResponse? =
    runInterruptible(Dispatchers.IO) { index.references(symbolId) }

  /** Call chain for [id] up to [depth] in [direction]. Default: off the index. */
  suspend fun callChain(id: String, depth: Int?, direction: String): CallChainResponse? =
    runInterruptible(Dispatchers.IO) { index.callChain(id, "", 0, "", UsageKind.DECLARATION, depth, direction) }

  /** Call chain for the token at [file]'s 1-based [line], 0-based [character]; with [declarationOnly], only when that
   * token is a declaration. `null` for a bad position or a token without a name. */
  suspend fun callChainAt(
    file: String,
    line: Int,
    character: Int,
    declarationOnly: Boolean,
    depth: Int?,
    direction: String,
  ): CallChainResponse? {
    // Rejects positions that cannot be valid before reading the file. The line is 1-based, so it
    // must be at least 1, and the character is 0-based, so it must be at least 0. A bad position
    // gives null rather than an error.
    if (file.isBlank() || line < 1 || character < 0) return null
    // Reads through this interface's own [file], so an override of [file] also changes what gets
    // parsed here. The bytes are decoded as UTF-8.
    val source = file(file).decodeToString()
    // Classify the token at the position.
    val site = withContext(ParseLimit.dispatcher) {
      // UsagePlace takes a 0-based line, so a requested line of 10 becomes 9. Exactly one place is
      // passed, and single() throws if describe returns anything other than exactly one site.
      UsageSites.describe(file, source, listOf(UsagePlace(line - 1, character))).single()
    }
    // A token without a name cannot be looked up, so the result is null.
    val name = site.name ?: return null
    // With declarationOnly, any usage kind other than DECLARATION yields null and no lookup is
    // made.
    if (declarationOnly && site.kind != UsageKind.DECLARATION) return null
    // runInterruptible lets cancelling the coroutine interrupt the blocking index lookup on the IO
    // dispatcher. The parsing step runs separately on ParseLimit's dispatcher.
    return runInterruptible(Dispatchers.IO) {
      // The id argument is left empty because the lookup goes by file, line and name instead.
      // [callChain] does the reverse: it passes only the id, with an empty file and name and line
      // 0. The requested line is used when the site reports no callLine.
      index.callChain(
        "",
        file,
        site.callLine ?: line,
        name,
        site.kind,
        depth,
        direction,
      )
    }
  }

  /** Usages of a file's declarations, or a folder's with [folder]. Default: off the index. */
  suspend fun fileUsages(path: String, folder: Boolean): FileUsagesResponse? =
    runInterruptible(Dispatchers.IO) { index.fileUsages(path, folder) }

  /** Every type link in the index. Default: off the index. */
  suspend fun typeLinks(): List<TypeLink>? =
    runInterruptible(Dispatchers.IO) { index.typeLinks() }

  /** Every indexed file path → its kind. Default: off the index. */
  suspend fun fileKinds(): Map<String, String>? =
    runInterruptible(Dispatchers.IO) { index.fileKinds() }

  /** The known projects. */
  suspend fun projects(): List<ProjectResponse>?

  /** Drop the project at [path] — and, when [deleteIndex], its index. */
  suspend fun forgetProject(path: String, deleteIndex: Boolean)

  /** Structure walk under [symbolId]. Default: off the index. */
  suspend fun structure(symbolId: String): WalkStructureResponse? =
    runInterruptible(Dispatchers.IO) { index.structure(symbolId) }

  /** The workspace tree. Default: off the index. */
  suspend fun tree(): TreeResponse? =
    runInterruptible(Dispatchers.IO) { index.tree() }

  /** One workspace file's bytes, [binary] passed on to the index. Default: off the index. */
  suspend fun file(path: String, binary: Boolean = false): ByteArray =
    runInterruptible(Dispatchers.IO) { index.file(path, binary) }

  /** Directory listing for [path]. */
  suspend fun dirs(path: String?): DirsResponse?

  /** Create folder [name] under [parent] and return its path. Default: [NewProjectFolder]. */
  suspend fun createProjectFolder(parent: Path, name: String): Path? =
    runInterruptible(Dispatchers.IO) { NewProjectFolder.create(parent, name) }

  /** Graph for a [source] snippet in [language]. Default: off the index. */
  suspend fun parseSnippet(language: String, source: String): GraphResponse? =
    runInterruptible(Dispatchers.IO) { index.parseSnippet(language, source) }
}
