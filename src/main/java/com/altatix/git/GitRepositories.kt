/*
 * Finds Git repositories by walking folders depth-first in sorted order, up to four levels below
 * the root, and names each one after its folder.
 */
package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** Finding the Git repositories under a folder, and naming them. */
object GitRepositories {

    /** How deep below the root repositories are looked for. */
    private const val DEPTH = 4

    /** Folders that hold dependencies or build output, never a project's own repository. */
    private val SKIPPED = setOf("node_modules", "build", "target", "out", "dist", "vendor")

    /** The name shown for repository [dir] (relative to [root], "" for the root): its folder's name. */
    fun nameOf(root: Path, dir: String): String {
        val folder = if (dir.isEmpty()) root else root.resolve(dir)
        // A root with no file name, such as a file-system root, is named by its whole path.
        return folder.fileName?.toString() ?: root.toString()
    }

    /**
     * The repositories under [root], relative to it with '/': "" first when the root
     * lies in one, then the folders with a `.git` of their own, in path order.
     */
    internal fun under(root: Path): List<String> {
        val found = mutableListOf<String>()
        fun look(folder: Path, depth: Int) {
            val children = runCatching { folder.listDirectoryEntries().sorted() }.getOrDefault(emptyList())
            for (child in children) {
                // Links are not followed, so a loop of links cannot hold the scan.
                if (!child.isDirectory() || Files.isSymbolicLink(child)) continue
                if (child.name.startsWith(".") || child.name in SKIPPED) continue
                // Files.exists accepts a .git file as well as a folder, and a folder that holds
                // one is still descended into, so nested repositories are found too.
                if (Files.exists(child.resolve(".git"))) found.add(root.relativize(child).joinToString("/"))
                if (depth < DEPTH) look(child, depth + 1)
            }
        }
        look(root, 1)
        // The root's own repository may lie above the root; it is opened only to learn that it
        // exists, and use closes it at once.
        val own = GitRepository.find(root)?.use { true } ?: false
        return if (own) listOf("") + found else found
    }
}
