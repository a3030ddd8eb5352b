/*
 * Declares the query surface over an indexed code base: flow graph nodes and edges, symbol and
 * name lookups, source spans, references, call chains, file trees and raw file bytes.
 * Implementations must supply every member without a body. Members with bodies fall back to null
 * or empty results, so callers should read those results as "nothing reported" and not as proof
 * that nothing exists.
 */
package com.altatix.workspace

import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkStructureResponse
import com.altatix.logindexer.OriginQuery
import com.altatix.sourceparser.UsageKind
import com.altatix.testindexer.IndexedTests
import java.nio.file.Path

// Read access to an indexed code base; optional queries default to empty results.
interface CodeIndex {
    /**
     * Nullable, so any caller resolving paths against it must handle a missing root.
     */
    val root: Path?

    fun graph(): GraphResponse

    fun node(id: String): FlowNode?

    fun edges(
        id: String,
        outgoing: Boolean,
    ): List<FlowEdge>

    /**
     * The empty-map default makes an implementation without source lookup look the same as ids
     * that have no source.
     */
    fun sources(ids: Collection<String>): Map<String, String> = emptyMap()

    /**
     * Overrides inherit these default arguments and may not redeclare them, so an omitted limit is
     * 8 in every implementation.
     */
    fun search(
        query: String,
        limit: Int = 8,
    ): SearchResponse

    /**
     * An omitted maxLines is 160 here, and callers must handle a null span.
     */
    fun code(
        id: String,
        maxLines: Int = 160,
    ): CodeSpanResponse?

    fun lines(
        file: String,
        startLine: Int,
        endLine: Int,
    ): CodeSpanResponse?

    fun isIndexed(file: String): Boolean

    /**
     * The default is null rather than an empty result, so callers need a null check.
     */
    fun declaredTests(file: String): IndexedTests? = null

    fun files(): List<IndexedFileResponse> = emptyList()

    /**
     * Of the given paths, those that differ from what was indexed.
     */
    fun changed(paths: Collection<String>): Set<String> = emptySet()

    /**
     * An omitted kinds argument is passed as null, so implementations must accept null.
     */
    fun symbols(
        query: String,
        limit: Int = 50,
        kinds: Set<String>? = null,
    ): List<SymbolResponse>

    fun definitions(
        name: String,
        fromFile: String?,
    ): List<SymbolResponse>

    fun symbolsTyped(
        letters: String,
        fromFile: String,
        limit: Int,
    ): List<SymbolResponse> = emptyList()

    fun membersOf(
        owner: String,
        fromFile: String,
        limit: Int,
    ): List<SymbolResponse> = emptyList()

    fun packageOf(file: String): String? = null

    fun resolveNames(
        names: Collection<String>,
        near: Collection<String>,
    ): Map<String, SymbolResponse>

    fun outline(file: String): List<SymbolResponse>

    fun origins(query: OriginQuery): List<OriginMatch> = emptyList()

    fun classInfo(id: String): ClassResponse?

    fun references(symbolId: String): ReferencesResponse?

    fun callChain(
        id: String,
        file: String,
        line: Int,
        name: String,
        kind: UsageKind,
        depth: Int?,
        direction: String,
    ): CallChainResponse? = null

    fun fileUsages(
        path: String,
        folder: Boolean,
    ): FileUsagesResponse?

    fun typeLinks(): List<TypeLink> = emptyList()

    fun fileKinds(): Map<String, String>

    fun structure(symbolId: String): WalkStructureResponse?

    fun tree(): TreeResponse

    /**
     * An omitted binary is false, and the result is never null.
     */
    fun file(
        path: String,
        binary: Boolean = false,
    ): ByteArray

    fun parseSnippet(
        language: String,
        source: String,
    ): GraphResponse
}
