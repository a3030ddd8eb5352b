package com.altatix.workspace

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import tools.jackson.core.type.TypeReference

/**
 * The projects this machine has opened, kept on disk so they survive a restart.
 *
 * One JSON array, most-recent first, holding at most [keep] entries.
 */
class ProjectRegistry(
    private val file: Path,
    private val keep: Int = 50,
) {

    data class Entry(
        val path: String,
        val lastOpenedAt: String,
        val files: Int = 0,
        val symbols: Int = 0,
    )

    /** Most-recent first. A file we cannot read is an empty registry and a warning. */
    @Synchronized
    fun list(): List<Entry> =
        try {
            if (Files.isRegularFile(file)) {
                Json.mapper
                    .readValue(Files.readString(file), ENTRIES)
                    .sortedByDescending { it.lastOpenedAt }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            System.err.println("Ignoring ${file.fileName}: it could not be read (${e::class.simpleName}).")
            emptyList()
        }

    /**
     * Record that a project was opened.
     *
     * Null counts mean "not re-indexed this time", not zero: the previously recorded counts are
     * kept. When counts are supplied, the previously recorded opening time is kept.
     */
    @Synchronized
    fun touch(
        path: String,
        files: Int? = null,
        symbols: Int? = null,
    ) {
        // Reads under the same lock. An unreadable file counts as empty here, so this save
        // replaces it with just this entry.
        val all = list()
        val previous = all.firstOrNull { it.path == path }
        val next =
            Entry(
                path = path,
                lastOpenedAt =
                if (files == null) {
                    // A plain opening stamps now. A call with counts keeps the earlier time, and
                    // uses now only for a path not yet listed.
                    Instant.now().toString()
                } else {
                    previous?.lastOpenedAt ?: Instant.now().toString()
                },
                files = files ?: previous?.files ?: 0,
                symbols = symbols ?: previous?.symbols ?: 0,
            )
        // The path appears once, then all are sorted by timestamp string and cut to keep. With
        // keep 50 and 50 listed, a new path drops the one sorting last.
        write((listOf(next) + all.filterNot { it.path == path }).sortedByDescending { it.lastOpenedAt }.take(keep))
    }

    @Synchronized
    fun forget(path: String) = write(list().filterNot { it.path == path })

    private fun write(entries: List<Entry>) {
        try {
            Files.createDirectories(file.parent)
            // A sibling, so the move cannot cross a filesystem, and a crash in the middle leaves
            // the previous version in place instead of a half-written one.
            val temp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(temp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(entries))
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Throwable) {
            // A failed save is reported, not thrown.
            System.err.println("Could not save ${file.fileName}: ${e.message?.take(200)}")
        }
    }

    private companion object {
        /**
         * Keeps the element type at runtime, so Jackson builds Entry objects rather than maps.
         */
        val ENTRIES: TypeReference<List<Entry>> = object : TypeReference<List<Entry>>() {}
    }
}
