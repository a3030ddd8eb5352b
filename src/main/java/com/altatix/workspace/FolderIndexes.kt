/*
 * Treats each folder's on-disk index as one cache entry. A folder counts only if it is registered
 * with the project registry and the path that `indexFile` maps it to is an existing regular file;
 * a null registry gives no entries. `evict` drops the indexes of folders that no longer exist, and
 * `register` hands a stats supplier and a clear action to a `CacheRegistry`. Clearing deletes
 * every stored index except the one for the folder that `current` returns at that moment. Both
 * routes share `delete`, which removes the database, its -wal and -shm companions and the search
 * folder beside it.
 */
package com.altatix.workspace

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

/**
 * The on-disk indexes of the folders in [projects], seen as a cache: each known folder whose index file
 * exists is one entry, and clearing deletes them all but the open folder's.
 */
class FolderIndexes(
    private val projects: ProjectRegistry?,
    private val indexFile: (Path) -> Path,
) {
    /** The index files of the known projects that have one on disk. */
    private fun stored(): List<Pair<Path, Path>> = projects?.list().orEmpty()
        .map { Path.of(it.path) }
        .map { it to indexFile(it) }
        .filter { (_, db) -> Files.isRegularFile(db) }

    /** Deletes the indexes of known folders that are gone from disk; [target] keeps its own. */
    fun evict(target: Path) {
        // The folders are compared with Path equality, which compares the path text. So `target`
        // keeps its index only when it is written the same way as the registered path, for example
        // both absolute.
        stored().filter { (folder, _) -> folder != target && !Files.isDirectory(folder) }
            .forEach { (_, db) -> delete(db) }
    }

    /** Reports the indexes to [registry]; clearing keeps the index of the folder [current] names. */
    fun register(registry: CacheRegistry, current: () -> Path?) {
        // `stats` is called on every report, so `entries` counts the files on disk at that moment.
        // The hit, load and failure counts are always zero because nothing here counts them.
        // `invalidate` reads `current()` when the clear runs, and a null result deletes every
        // stored index.
        registry.register(
            name = NAME,
            stats = {
                CacheReport(
                    name = NAME,
                    backing = "disk",
                    entries = stored().size,
                    hits = 0,
                    loads = 0,
                    failures = 0,
                    window = "the folders opened before, until cleared",
                )
            },
            invalidate = {
                val open = current()
                stored().filter { (folder, _) -> folder != open }.forEach { (_, db) -> delete(db) }
            },
        )
    }

    /** Deletes the index file with its -wal/-shm files and the search folder beside it. */
    private fun delete(db: Path) {
        // `deleteIfExists` passes over companion files that are absent, so a database with no -wal
        // or -shm file is deleted without error.
        listOf(db, db.resolveSibling("${db.fileName}-wal"), db.resolveSibling("${db.fileName}-shm"))
            .forEach { Files.deleteIfExists(it) }
        // Sorting the walk in reverse order puts each child path before its parent, so every
        // directory is already empty when its turn to be deleted comes.
        db.resolveSibling(IndexTakeover.SEARCH).takeIf { Files.isDirectory(it) }?.let { dir ->
            Files.walk(dir).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        }
    }

    /**
     * `NAME` is both the key the registry clears by and the name shown in the report, so the two
     * always match.
     */
    private companion object {
        const val NAME = "Folder indexes"
    }
}
