/*
 * Answers a text query by gathering index chunks in three passes: exact symbol names, then file
 * paths, then word matches. All three go into one ordered, de-duplicated map keyed by chunk id.
 * The first `limit` entries become hits, each with a short excerpt, and the response also carries
 * a total count.
 */
package com.altatix.codeindexer

import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse

/** Search over the index: symbols by exact name first, then files by path, then chunks by their words. */
class CodeSearch(private val repository: CodeIndexRepository, private val chunks: ChunkIndex) {

    fun search(query: String, limit: Int): SearchResponse {
        val q = query.trim().take(MAX_QUERY)
        if (q.isEmpty()) return SearchResponse(q, emptyList(), 0)
        val found = LinkedHashMap<String, ChunkIndex.Chunk>()
        // `putIfAbsent` keeps the place a chunk first took, so an earlier pass's rank wins and a
        // later pass never duplicates it; a null from `byId` is dropped.
        fun add(chunk: ChunkIndex.Chunk?) = chunk?.let { found.putIfAbsent(it.id, it) }

        // The same case wins over a name that differs only in case.
        repository.symbolsNamed(setOf(q.lowercase()))
            .filter { it.name.equals(q, ignoreCase = true) }
            .sortedWith(compareBy({ it.name != q }, { it.callable }, { it.path }, { it.startLine }))
            .forEach { add(chunks.byId(ChunkIndex.symbolChunk(it.id))) }
        // A path has no spaces; a file whose name matches comes before one matching higher up its path.
        if (q.none(Char::isWhitespace)) {
            val needle = q.lowercase().trim('/')
            repository.pathsContaining(needle)
                .sortedWith(compareBy({ needle !in it.lowercase().substringAfterLast('/') }, { it.length }, { it }))
                .take(limit)
                .forEach { add(chunks.byId(ChunkIndex.fileChunk(it))) }
        }
        val terms = ChunkIndex.words(q)
        val before = found.size
        // Asking for `limit + before` leaves enough fresh word matches even if every chunk already
        // found is among them.
        val (matched, total) = chunks.words(terms, limit + before)
        matched.forEach(::add)
        // The word matches that were found first already are not counted twice.
        val all = before + total - (matched.size - (found.size - before))
        // With 3 chunks found before, 10 word matches in all, and 5 returned of which 2 were
        // already found, the total is 3 + 10 - (5 - 3) = 11.
        return SearchResponse(q, found.values.take(limit).map { hit(it, terms) }, all)
    }

    /** The hit shows a few lines from the first line holding a query word, or from the chunk's start. */
    private fun hit(chunk: ChunkIndex.Chunk, terms: List<String>): SearchHit {
        val lines = chunk.text.lines()
        val first = lines.indexOfFirst { line -> ChunkIndex.words(line).any { it in terms } }.coerceAtLeast(0)
        val start = (first - 1).coerceAtLeast(0)
        val excerpt = lines.subList(start, minOf(lines.size, start + EXCERPT)).joinToString("\n")
        return SearchHit(
            chunk.id, chunk.path, chunk.startLine, chunk.endLine, chunk.kind, chunk.language,
            chunk.symbolName, chunk.symbolId, excerpt, chunk.startLine + start,
        )
    }

    private companion object {
        const val MAX_QUERY = 300
        const val EXCERPT = 8
    }
}
