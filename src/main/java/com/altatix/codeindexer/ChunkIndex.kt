/*
 * Stores code chunks as Lucene documents and answers word queries over them. Each chunk is written
 * as stored fields, read back by chunk, plus an unstored words field of split, lowercased
 * identifiers. replace and remove delete by path, so a file's chunks are swapped as a set.
 * Searches go through a SearcherManager opened on the writer and refreshed before each query,
 * which is how uncommitted writes become visible.
 */
package com.altatix.codeindexer

import java.nio.file.Path
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.Query
import org.apache.lucene.search.SearcherManager
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.FSDirectory

/**
 * The searchable chunks of code, one per symbol and one per file, in a Lucene index at [dir]. Opening takes the
 * index's `write.lock`; while another writer holds it, the constructor throws `LockObtainFailedException`.
 * Writes are searchable at once but reach the disk only on [flush] or [close].
 */
class ChunkIndex(dir: Path) : AutoCloseable {
    /** A span of [path]; [symbolName] and [symbolId] are null for a file's own chunk. */
    data class Chunk(
        val id: String,
        val path: String,
        val startLine: Int,
        val endLine: Int,
        val symbolName: String?,
        val symbolId: String?,
        val kind: String,
        val language: String,
        val text: String,
    )

    private val directory = FSDirectory.open(dir)
    /**
     * If the writer fails to open, for example because the lock is held, the directory is closed
     * before the error is rethrown.
     */
    private val writer = try {
        IndexWriter(directory, IndexWriterConfig(StandardAnalyzer()))
    } catch (e: Exception) {
        directory.close()
        throw e
    }
    /**
     * Opening the manager on the writer rather than the directory lets searches see documents that
     * are not yet committed.
     */
    private val searchers = SearcherManager(writer, null)

    /**
     * Exact match on the untokenized id field.
     */
    fun byId(id: String): Chunk? = find(TermQuery(Term(ID, id)), 1).first.firstOrNull()

    /** The chunks whose words best match [words], at most [limit], and how many matched in all. */
    internal fun words(words: List<String>, limit: Int): Pair<List<Chunk>, Int> {
        if (words.isEmpty()) return emptyList<Chunk>() to 0
        val query = BooleanQuery.Builder().apply {
            // SHOULD clauses let any one word match, and chunks matching more or rarer words score
            // higher. TermQuery skips the analyzer, so the words must already be lowercased split
            // forms such as those from words.
            words.distinct().forEach { add(TermQuery(Term(WORDS, it)), BooleanClause.Occur.SHOULD) }
        }.build()
        return find(query, limit)
    }

    internal fun replace(path: String, chunks: List<Chunk>) {
        // Deleting by the path term removes the file's own chunk and all its symbol chunks before
        // the new ones go in.
        writer.deleteDocuments(Term(PATH, path))
        writer.addDocuments(chunks.map(::document))
    }

    internal fun remove(path: String) {
        writer.deleteDocuments(Term(PATH, path))
    }

    fun flush() {
        writer.commit()
    }

    /** Commits and lets go of the index and its lock. */
    override fun close() {
        // A failure closing the searchers is ignored so the writer still closes. The directory
        // closes even if writer.close throws.
        runCatching { searchers.close() }
        try {
            writer.close()
        } finally {
            directory.close()
        }
    }

    /** Lets go of the index and its lock, dropping what was not committed. */
    fun discard() {
        runCatching { searchers.close() }
        try {
            // rollback also closes the writer, without committing.
            writer.rollback()
        } finally {
            directory.close()
        }
    }

    private fun find(query: Query, limit: Int): Pair<List<Chunk>, Int> {
        // Blocks until a refresh, so a write made just before is found.
        searchers.maybeRefreshBlocking()
        val searcher = searchers.acquire()
        try {
            // Lucene rejects asking for zero top hits, so the limit is raised to at least 1.
            // totalHits counts every match, not just those returned.
            val top = searcher.search(query, limit.coerceAtLeast(1))
            val stored = searcher.storedFields()
            return top.scoreDocs.map { chunk(stored.document(it.doc)) } to top.totalHits.value.toInt()
        } finally {
            searchers.release(searcher)
        }
    }

    private fun document(chunk: Chunk) = Document().apply {
        add(StringField(ID, chunk.id, Field.Store.YES))
        add(StringField(PATH, chunk.path, Field.Store.YES))
        add(StoredField(START, chunk.startLine))
        add(StoredField(END, chunk.endLine))
        chunk.symbolName?.let { add(StoredField(SYMBOL, it)) }
        chunk.symbolId?.let { add(StoredField(SYMBOL_ID, it)) }
        add(StoredField(KIND, chunk.kind))
        add(StoredField(LANGUAGE, chunk.language))
        // A huge file keeps only its head for excerpts; all its words are searchable.
        add(StoredField(TEXT, chunk.text.take(MAX_STORED)))
        // Stored text is capped at MAX_STORED characters, but the words come from the whole text
        // plus the symbol name. That way a name is searchable even when it is absent from the
        // chunk text.
        add(TextField(WORDS, words(listOfNotNull(chunk.symbolName, chunk.text).joinToString("\n")).joinToString(" "), Field.Store.NO))
    }

    private fun chunk(doc: Document) = Chunk(
        doc.get(ID), doc.get(PATH), doc.getField(START).numericValue().toInt(), doc.getField(END).numericValue().toInt(),
        doc.get(SYMBOL), doc.get(SYMBOL_ID), doc.get(KIND), doc.get(LANGUAGE), doc.get(TEXT),
    )

    companion object {
        private const val ID = "id"
        private const val PATH = "path"
        private const val START = "start"
        private const val END = "end"
        private const val SYMBOL = "symbol"
        private const val SYMBOL_ID = "symbolId"
        private const val KIND = "kind"
        private const val LANGUAGE = "language"
        private const val TEXT = "text"
        private const val WORDS = "words"
        private const val MAX_STORED = 64_000

        // An identifier starts with a letter, "_" or "$"; a run of digits on its own also counts
        // as a word.
        private val IDENTIFIER = Regex("[\\p{L}_$][\\p{L}\\p{N}_$]*|\\p{N}+")
        // Splits where a lowercase letter or digit meets a capital, and before the last capital of
        // a run that leads into lowercase, so XMLParser gives XML and Parser. Underscores and
        // dollars are cut out.
        private val PARTS = Regex("(?<=[\\p{Ll}\\p{N}])(?=\\p{Lu})|(?<=\\p{Lu})(?=\\p{Lu}\\p{Ll})|[_$]+")

        internal fun symbolChunk(symbolId: String) = "chunk:$symbolId"

        internal fun fileChunk(path: String) = "file:$path"

        /** The lowercased words of [text]: each identifier whole and split (orderTotal and order_total give order, total). */
        internal fun words(text: String): List<String> = IDENTIFIER.findAll(text).flatMap { match ->
            val word = match.value
            // For example, "parseXMLFile" gives parse, xml, file, parsexmlfile, while "id" gives
            // only id.
            val parts = word.split(PARTS).filter { it.isNotEmpty() }
            (if (parts.size > 1) parts + word else parts).map { it.lowercase() }
        }.toList()
    }
}
