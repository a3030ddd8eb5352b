/*
 * Gives the directory-watcher library a file walk that leaves out ignored folders. A start folder
 * that lies in an ignored place is dropped whole. Otherwise Files.walkFileTree reports each kept
 * folder and every file to the library's callbacks and prunes ignored subfolders with
 * SKIP_SUBTREE. Subfolders met during the walk are judged by their own name and git rules, while a
 * start folder is judged by its whole path relative to root.
 */
package com.altatix.workspace.watch

import com.altatix.git.GitIgnores
import io.methvin.watcher.visitor.FileTreeVisitor
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * What a watcher walks and watches: the project, minus the folders that
 * [FileWatcher] or [GitIgnores] say to ignore.
 */
internal class WatchedTree(
    private val root: Path,
    private val ignores: GitIgnores,
) : FileTreeVisitor {

    override fun recursiveVisitFiles(
        start: Path,
        onDirectory: FileTreeVisitor.Callback,
        onFile: FileTreeVisitor.Callback,
    ) {
        // A start folder below the root that is itself ignored is not walked at all.
        if (start != root && Files.isDirectory(start) && ignoredFolder(start))
            return
        Files.walkFileTree(start, object : SimpleFileVisitor<Path>() {
                // The start folder itself is never skipped here, so a walk from root always
                // reports root.
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir != start && skipped(dir)) FileVisitResult.SKIP_SUBTREE
                    else { onDirectory.call(dir); FileVisitResult.CONTINUE }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Files are never filtered; only folders are.
                    onFile.call(file)
                    return FileVisitResult.CONTINUE
                }

                // Entries that cannot be read are skipped instead of failing the walk.
                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            })
    }

    /** Whether a folder met during the walk is left out, by its name or by git's ignore rules. */
    private fun skipped(dir: Path): Boolean {
        // Only the last name is checked, for example /proj/src/build is checked as build.
        val name = Path.of(dir.fileName.toString())
        return FileWatcher.ignored(name) || ignores.ignored(dir, directory = true)
    }

    /** Whether a start folder lies in an ignored place; a folder outside the root is not. */
    private fun ignoredFolder(dir: Path): Boolean {
        // relativize throws when the paths cannot be related, such as on different roots, and that
        // case counts as outside.
        val inside = runCatching { root.relativize(dir) }.getOrNull() ?: return false
        return FileWatcher.ignored(inside) ||
            ignores.inIgnoredFolder(dir, directory = true)
    }
}
