/*
 * Loads each tree-sitter grammar at most once per language id and caches the outcome, failure
 * included, so a native library that failed is never retried. `ensure` turns unknown ids and
 * cached failures into messages a caller can report up front. `of` hands back the loaded grammar,
 * or throws with that same message.
 */
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TreeSitterHtml
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import java.util.concurrent.ConcurrentHashMap

/**
 * The tree-sitter grammars, each loaded once. A grammar ships as a native library inside its jar,
 * so loading can fail on a platform the jar has no library for; that failure is kept and reported.
 */
object Grammars {
    private val loaded = ConcurrentHashMap<String, Result<TSLanguage>>()

    /** Id -> a message for each grammar in [ids] that cannot be loaded; empty when all load. */
    fun ensure(ids: Collection<String>): Map<String, String> =
        ids.distinct().mapNotNull { id ->
            val language = Language.forId(id) ?: return@mapNotNull id to "No grammar for language '$id'"
            // Only problems make entries, so a fully loadable set gives an empty map; repeated ids
            // were dropped by `distinct`.
            load(language).exceptionOrNull()?.let { id to "The ${language.id} grammar could not be loaded: ${it.message ?: it}" }
        }.toMap()

    /** The grammar [language]'s text is parsed with; HTML's own grammar only finds its scripts. */
    internal fun of(language: Language): TSLanguage =
        load(language).getOrElse { throw IllegalStateException(ensure(listOf(language.id)).values.first(), it) }

    /**
     * `computeIfAbsent` runs the loader once per id even under concurrent calls, and stores a
     * failed `Result` just like a successful one.
     */
    private fun load(language: Language): Result<TSLanguage> = loaded.computeIfAbsent(language.id) {
        // Errors, not exceptions, come out of a failed native load (UnsatisfiedLinkError and the like).
        try {
            Result.success(
                when (language) {
                    Language.JAVA -> TreeSitterJava()
                    Language.KOTLIN -> TreeSitterKotlin()
                    Language.JAVASCRIPT -> TreeSitterJavascript()
                    Language.HTML -> TreeSitterHtml()
                },
            )
        } catch (e: LinkageError) {
            Result.failure(e)
        } catch (e: RuntimeException) {
            Result.failure(e)
        }
    }
}
