package com.altatix.workspace.tool

import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.WorkspaceManager

/**
 * Turns the ways the model refers to a symbol (a bare symbol_id or name, or `path/File.kt:42`)
 * into a symbol id. The engine never sees a line.
 */
object SymbolRef {
    /** What the model is told to pass. */
    const val HOW = "its symbol_id when the question's context gave one, else `path/File.kt:42` (a line inside it) or `Owner.name`"

    /**
     * The path is lazy but the end is anchored, so the last ":digits" is the line: "a:1:42" gives
     * path "a:1", line 42. A "-50" range end is ignored.
     */
    private val AT = Regex("^(.+?):(\\d+)(?:-\\d+)?$")

    /**
     * A `path:line` resolves to the innermost symbol of the asked kind spanning that line, or null
     * if none does. Anything else is looked up as a name and kept only if it is of the asked kind.
     */
    suspend fun id(
        workspace: WorkspaceManager,
        ref: String,
        callable: Boolean,
    ): String? {
        val trimmed = ref.trim()
        val at = AT.matchEntire(trimmed)
        return if (at != null) {
            val line = at.groupValues[2].toInt()
            workspace
                .outline(at.groupValues[1]).orEmpty()
                .filter { it.callable == callable && line in it.startLine..it.endLine }
                .minByOrNull { it.endLine - it.startLine }
                ?.id
        } else {
            // A name of the wrong kind yields null rather than another match.
            workspace.resolveNames(listOf(trimmed), emptyList())?.get(trimmed)?.takeIf { it.callable == callable }?.id
        }
    }
}
