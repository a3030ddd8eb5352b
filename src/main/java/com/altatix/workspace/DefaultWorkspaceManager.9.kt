package com.altatix.workspace

import com.altatix.client.response.DirsResponse
import com.altatix.client.response.GraphResponse
import com.altatix.codeindexer.EXCLUDED_DIRECTORIES
import com.altatix.codeindexer.IndexExtension
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultWorkspaceManager : WorkspaceManager, AutoCloseable {
    private val unscanned = AtomicReference(Need.NOTHING)
    private class Scan(
        val root: Path,
        val job: Deferred<IndexSnapshot>,
    )

    @Volatile
    private var snapshot: IndexSnapshot? = null

    internal data class Need(val everything: Boolean, val reparse: Boolean, val paths: Set<String>) {
        operator fun plus(other: Need): Need =
            if (everything || other.everything) {
                // A full scan covers every path, so the path set is dropped once either side asks
                // for everything; reparse is OR-ed so that request is never lost.
                Need(everything = true, paths = emptySet(), reparse = reparse || other.reparse)
            } else {
                Need(
                    everything = false,
                    reparse = reparse || other.reparse,
                    paths = paths + other.paths,
                )
            }

        companion object {
            val NOTHING = Need(everything = false, reparse = false, paths = emptySet())
            val EVERYTHING = Need(everything = true, reparse = false, paths = emptySet())
        }
    }

    private data class Quad(val file: String, val start: Int, val end: Int, val label: String?)

    override suspend fun dirs(path: String?): DirsResponse = runInterruptible(Dispatchers.IO) {
        /**
         * A blank path falls back to the current snapshot root, then to the user's home.
         */
        val requested = path?.takeIf { it.isNotBlank() } ?: snapshot?.root?.toString()
            ?: System.getProperty("user.home")
        val dir = try {
            // toRealPath resolves symlinks and throws for a missing path, so every failure here
            // becomes a 404.
            Path.of(expandHome(requested)).toAbsolutePath().normalize().toRealPath()
        } catch (_: Exception) {
            throw WorkspaceException(404, "Folder not found")
        }
        if (!java.nio.file.Files.isDirectory(dir)) throw WorkspaceException(404, "Folder not found")
        val children = try {
            // use closes the stream, which holds an open directory handle.
            java.nio.file.Files.list(dir).use { stream ->
                stream.filter { child ->
                    java.nio.file.Files.isDirectory(child) &&
                        !child.fileName.toString().startsWith('.') &&
                        child.fileName.toString() !in EXCLUDED_DIRECTORIES
                }.map { it.fileName.toString() }.toList()
            }
        } catch (_: IOException) {
            // An unreadable directory lists no children instead of failing the request.
            emptyList()
        }
        // Files or folders whose presence marks a project root
        val markers = listOf(
            ".git",
            "settings.gradle.kts",
            "settings.gradle",
            "pom.xml",
            "package.json",
            "go.mod",
            "pyproject.toml",
            "composer.json",
            "Gemfile",
            "Package.swift",
            "CMakeLists.txt",
            "Makefile",
            "Cargo.toml",
        )
        DirsResponse(
            path = dir.toString(),
            parent = dir.parent?.toString(),
            home = System.getProperty("user.home"),
            children = children.sortedWith(String.CASE_INSENSITIVE_ORDER).take(500),
            hasProjectMarker = markers.any { java.nio.file.Files.exists(dir.resolve(it)) },
        )
    }

    // Places the nodes on a grid, row by row
    private fun layout(graph: GraphResponse): GraphResponse {
        val columns = 5
        // Index 7 lands in column 2, row 1, giving x = 80 + 2 * 320 = 720 and y = 80 + 160 = 240.
        val nodes = graph.nodes.mapIndexed { index, node ->
            node.copy(x = 80 + index % columns * 320, y = 80 + index / columns * 160)
        }
        return graph.copy(nodes = nodes)
    }

    private fun expandHome(path: String): String =
        if (path == "~" || path.startsWith("~/")) {
            // "~/src" becomes the home directory plus "/src"; forms like "~name" are left
            // unchanged.
            System.getProperty("user.home") + path.removePrefix("~")
        } else {
            path
        }

    companion object {
        val EMPTY =
            GraphResponse(rootPath = "", nodes = emptyList(), edges = emptyList(), totalNodes = 0, totalEdges = 0, 0)

        val EXTENSIONS: List<IndexExtension> = emptyList()
    }
}
