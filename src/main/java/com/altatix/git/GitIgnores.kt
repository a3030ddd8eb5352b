/*
 * Answers whether a path under a root folder is ignored by the .gitignore files found there,
 * reading each folder's file lazily into a shared cache. Both public checks turn the path into a
 * root-relative string with '/' and hand it to matches. That method walks up from the path's own
 * folder to the root and lets the first file with a rule for the path decide. Calling forget
 * clears the cache, so edited files are read again.
 */
package com.altatix.git

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.jgit.ignore.IgnoreNode

/**
 * The `.gitignore` rules of a folder: the root's file and every nested one, read
 * when first needed and kept until [forget]. JGit matches the patterns; this class
 * only decides which file speaks for a path. No `.git` folder is needed.
 */
class GitIgnores(private val root: Path) {

    /** Rules by folder, relative to the root with '/'; a folder without a file has empty rules. */
    private val rules = ConcurrentHashMap<String, IgnoreNode>()

    /**
     * Whether the rules ignore [path] itself, a file or a folder under the root.
     * The folders above it are not looked at: a walk has already skipped ignored ones.
     */
    fun ignored(path: Path, directory: Boolean): Boolean {
        val relative = relative(path) ?: return false
        return matches(relative, directory)
    }

    /**
     * Whether [path] lies in an ignored folder, counting the path itself when it is
     * a folder. An ignored file in a kept folder is not in an ignored folder.
     */
    fun inIgnoredFolder(path: Path, directory: Boolean): Boolean {
        val parts = relative(path)?.split('/') ?: return false
        // For a file the last part is left out: a/b/c.txt checks the folders a and a/b, while a
        // folder a/b checks a and a/b.
        val folders = if (directory) parts.size else parts.size - 1
        return (1..folders).any { matches(parts.take(it).joinToString("/"), true) }
    }

    /** Drops the rules read so far, so the next check reads the files again. */
    fun forget() = rules.clear()

    /** The path relative to the root with '/', or null for the root itself or a path outside it. */
    private fun relative(path: Path): String? {
        val absolute = root.resolve(path).normalize()
        if (absolute == root || !absolute.startsWith(root)) return null
        return root.relativize(absolute).joinToString("/")
    }

    /** As git does: the nearest `.gitignore` with a rule for the path decides, its last matching rule first. */
    private fun matches(relative: String, directory: Boolean): Boolean {
        var folder = relative.substringBeforeLast('/', "")
        while (true) {
            // Each file's patterns are relative to its own folder, so for a/b/c.txt the rules of
            // a/b see c.txt and the root's rules see the whole path.
            val rest = if (folder.isEmpty()) relative else relative.substring(folder.length + 1)
            // A null answer means this file has no rule for the path, so the walk goes one folder
            // up.
            rulesOf(folder).checkIgnored(rest, directory)?.let { return it }
            if (folder.isEmpty()) return false
            folder = folder.substringBeforeLast('/', "")
        }
    }

    private fun rulesOf(folder: String): IgnoreNode = rules.getOrPut(folder) {
        val file = root.resolve(folder).resolve(".gitignore")
        val node = IgnoreNode()
        try {
            if (Files.isRegularFile(file)) Files.newInputStream(file).use { node.parse(file.toString(), it) }
        } catch (e: IOException) {
            // An unreadable file counts as no rules.
            return@getOrPut IgnoreNode()
        }
        node
    }
}
