/*
 * Keeps up to 32 lowercase keys, newest first, from queries and opened files, and moves paths
 * matching any of them to the front of a scan's order.
 */
package com.altatix.codeindexer

/** What the user just read or searched for, so a scan parses those files first. */
class ReadFirst {
    private val recent = ArrayDeque<String>()

    /** Files named like the query's words come first. */
    fun search(query: String) = remember(query.split(Regex("[^\\w$]+")).filter { it.length >= 3 })

    fun file(path: String) = remember(listOf(path.trim('/')))

    /** [paths] with the wanted ones first, otherwise in their order. */
    internal fun order(paths: List<String>): List<String> {
        val wanted = synchronized(recent) { recent.toList() }
        if (wanted.isEmpty()) return paths
        return paths.sortedBy { path ->
            val lower = path.lowercase()
            val name = lower.substringAfterLast('/')
            // The sort is stable: with key "foo", [a/x.kt, b/foo.kt] becomes [b/foo.kt, a/x.kt],
            // since a key matches a whole path or part of its file name.
            if (wanted.any { lower == it || it in name }) 0 else 1
        }
    }

    private fun remember(keys: List<String>) = synchronized(recent) {
        for (key in keys) {
            recent.remove(key.lowercase())
            recent.addFirst(key.lowercase())
        }
        while (recent.size > KEEP) recent.removeLast()
    }

    private companion object {
        const val KEEP = 32
    }
}
