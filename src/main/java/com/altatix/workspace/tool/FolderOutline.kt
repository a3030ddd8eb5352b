package com.altatix.workspace.tool

/**
 * The files under a folder. Past [LISTED] entries, each subfolder folds into a count of what it
 * contains.
 */
class FolderOutline(val files: Int, val lines: List<String>) {

    companion object {
        const val LISTED = 120

        fun of(path: String, files: List<String>): FolderOutline {
            // An empty path matches every file, because the "" prefix removes nothing.
            val prefix = if (path.isEmpty()) "" else "$path/"
            val inside = files.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
            if (inside.size <= LISTED) return FolderOutline(inside.size, inside)

            // Direct files are never folded, so the outline can still exceed LISTED lines. Deeper
            // files collapse into one line per subfolder, sorted by name.
            val (direct, nested) = inside.partition { '/' !in it }
            val folded = nested.groupingBy { it.substringBefore('/') }.eachCount()
                .toSortedMap()
                .map { (folder, n) -> "$folder/  ($n files: list_files $prefix$folder)" }
            return FolderOutline(inside.size, direct + folded)
        }
    }
}
