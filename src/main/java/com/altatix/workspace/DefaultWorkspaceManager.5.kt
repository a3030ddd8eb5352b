package com.altatix.workspace

import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.codeindexer.ChunkIndex
import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.codeindexer.IndexExtension
import com.altatix.codeindexer.IndexSchema
import com.altatix.notification.FailureReason
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.watch.WatchMark
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.apache.lucene.store.LockObtainFailedException

class DefaultWorkspaceManager(
    private val releaseAt: () -> String,
    private val indexFile: (Path) -> Path,
) : WorkspaceManager, AutoCloseable {
    private class Scan(
        val root: Path,
        val job: Deferred<IndexSnapshot>,
    )

    private val unscanned = AtomicReference(Need.NOTHING)
    private val delivered = AtomicReference<Pair<Path, WatchMark>?>(null)
    @Volatile internal var snapshot: IndexSnapshot? = null
    private val scans = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var latest: Scan? = null
    private val switching = Mutex()
    private val status = MutableStateFlow(IndexStatusResponse("idle", ""))
    private val trees = FileTreeCache()

    // Identifies this process in the index's owner claim.
    private val releaseToken = UUID.randomUUID().toString()

    // Waits up to 15 seconds for another process to release the search index lock.
    private fun lockFreed(search: Path): ChunkIndex {
        // 15 seconds is 15_000_000_000 ns; with the 200 ms pause below that allows about 75
        // attempts before giving up.
        val deadline = System.nanoTime() + 15_000_000_000L
        while (true) {
            try {
                return ChunkIndex(search)
            } catch (e: LockObtainFailedException) {
                if (System.nanoTime() > deadline) {
                    throw WorkspaceException(
                        409,
                        "The other wtfcode did not let go of this folder. Close it, then open the folder again.",
                        "INDEX_IN_USE",
                    )
                }
                Thread.sleep(200)
            }
        }
    }

    private fun load(target: Path, takeOver: Boolean): IndexSnapshot {
        val file = indexFile(target)
        val search = Files.createDirectories(file.resolveSibling("search"))
        val chunks = try {
            ChunkIndex(search)
        } catch (e: LockObtainFailedException) {
            // Without takeOver a held lock fails at once with 409 rather than waiting.
            if (!takeOver) {
                throw WorkspaceException(
                    409,
                    "Another wtfcode is already using this folder's index. Take it over, or close that one first.",
                    "INDEX_IN_USE",
                )
            }
            // The other holder is asked to let go first, then the lock is polled until it frees or
            // the wait runs out.
            IndexTakeover().takeFrom(file.parent)
            lockFreed(search)
        }
        // The search index is already locked here, so any later failure must release it before
        // rethrowing.
        try {
            val db = SqliteDatabase.open(file, IndexSchema.schema(EXTENSIONS))
            try {
                val repository = CodeIndexRepository(db)
                val snapshot = IndexSnapshot(
                    target,
                    db,
                    chunks,
                    repository,
                    known(target, repository),
                    repository.meta("scan_id"),
                )

                // Writing the owner claim is best effort; a failure does not stop the open.
                return snapshot.also {
                    runCatching { IndexClaim.mine(releaseAt(), releaseToken).write(file.parent) }
                }
            } catch (e: Exception) {
                // The database is closed before the outer handler discards the search index, so
                // neither stays open on a failed load.
                db.close()
                throw e
            }
        } catch (e: Exception) {
            chunks.discard()
            throw e
        }
    }

    private fun retire(old: IndexSnapshot) {
        old.close()
        // The claim is removed after closing, and only if it carries this process's token.
        IndexClaim.remove(indexFile(old.root).parent, releaseToken)
    }


    override fun close() {
        trees.close()
        scans.cancel()
        // Wait for the running scan to settle before its index is closed.
        latest?.job?.asCompletableFuture()?.let { future ->
            runCatching { future.join() }
        }
        // The watch position is only saved when nothing is left unscanned.
        val caughtUp = unscanned.get() == Need.NOTHING &&
            !(latest?.job?.let { !(it.isCompleted && !it.isCancelled) } ?: false)
        val mark = delivered.get()
        val open = snapshot
        // The mark is only written into the index of the folder it was recorded for.
        if (caughtUp && mark != null && open != null && open.root == mark.first) {
            runCatching {
                open.repository.putMeta(
                    mapOf(
                        "watch_event_id" to mark.second.id.toString(),
                        "watch_device" to mark.second.device,
                    ),
                )
            }
        }
        // The watch mark is written before this, while the repository is still open.
        snapshot?.let(::retire)
        snapshot = null
        status.value = IndexStatusResponse("idle", "")
    }

    override suspend fun rescan(full: Boolean, background: Boolean): GraphResponse {
        val (known, scan) = switching.withLock {
            // With no folder open there is nothing to scan, so EMPTY is returned.
            val base = snapshot ?: return EMPTY
            base.graph to start(base, Need(true, full, emptySet()))
        }
        return finish(scan, background, known)
    }

    override suspend fun rebuild(background: Boolean): GraphResponse {
        val (known, scan) = switching.withLock {
            val current = snapshot ?: return EMPTY
            // The running scan is stopped before its index is closed, so it never writes into a
            // retired snapshot.
            latest?.job?.cancelAndJoin()
            unscanned.set(Need.NOTHING)
            val replacement = withContext(Dispatchers.IO) {
                // The field is cleared before retiring, so readers never get a closed snapshot.
                this@DefaultWorkspaceManager.snapshot = null
                retire(current)
                try {
                    forgetIndex(current.root)
                    load(current.root, false)
                } catch (e: Exception) {
                    val reason = FailureReason.of(
                        e,
                        "This folder's index could not be rebuilt. Open the folder again to retry.",
                    )
                    // On failure the snapshot stays null and status names the folder, so the
                    // folder must be reopened.
                    status.value = IndexStatusResponse(
                        "failed",
                        current.root.toString(),
                        lastError = reason,
                    )
                    throw e
                }
            }
            snapshot = replacement
            replacement.graph to start(replacement, Need(true, true, emptySet()))
        }
        return finish(scan, background, known)
    }

    companion object {
        val EMPTY = GraphResponse("", emptyList(), emptyList(), 0, 0, 0)
        val EXTENSIONS: List<IndexExtension> = emptyList()
    }
}
