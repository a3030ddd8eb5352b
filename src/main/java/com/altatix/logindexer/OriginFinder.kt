/*
 * Matches a pasted log line against the indexed statements. SQL narrows the rows by their longest
 * literal, then each pattern is checked as a regex, files gone from disk are dropped, and the ten
 * best scores are returned.
 */
package com.altatix.logindexer

import com.altatix.client.response.OriginMatch
import java.nio.file.Files
import java.nio.file.Path

/** A line of log output to trace back to the statement that wrote it. */
data class OriginQuery(val line: String)

/** Says which log statements of the code under [root] a log line may have come from. */
class OriginFinder(private val repository: LogIndexRepository, private val root: Path) {

    /**
     * The statements whose literal text all occurs in the line, in order, with anything in between; the more
     * literal text matched, the better. A file gone from disk since the last scan is left out.
     */
    fun find(query: OriginQuery): List<OriginMatch> {
        val line = query.line.trim()
        if (line.isEmpty()) return emptyList()
        return repository.candidates(line).mapNotNull { statement ->
            val literals = statement.pattern.split(LogIndexer.WILDCARD)
            // Each literal is escaped and joined by a lazy .*?, so for "user {} done" the line
            // must hold "user " and, somewhere after it, " done".
            val pattern = literals.joinToString(".*?") { Regex.escape(it) }
            if (!Regex(pattern, RegexOption.DOT_MATCHES_ALL).containsMatchIn(line)) return@mapNotNull null
            if (!Files.isRegularFile(root.resolve(statement.path))) return@mapNotNull null
            // The score is the number of literal characters matched, so more specific statements
            // rank first.
            OriginMatch(statement.path, statement.line, statement.symbolId, statement.message, literals.sumOf { it.length })
        }
            .sortedWith(compareBy({ -it.score }, { it.file }, { it.line }))
            .take(MATCHES)
    }

    private companion object {
        const val MATCHES = 10
    }
}
