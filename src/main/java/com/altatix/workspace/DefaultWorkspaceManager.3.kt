package com.altatix.workspace

import com.altatix.cache.CacheRegistry
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatusResponse
import com.altatix.notification.Notifier
import com.altatix.workspace.watch.ChangeFeed
import com.altatix.workspace.watch.Watching
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultWorkspaceManager(
    registry: ProjectRegistry? = null,
    notifier: Notifier = Notifier.NONE,
    clientName: () -> String? = { null },
    readOnly: Boolean = false,
    onStatus: (IndexStatusResponse) -> Unit
) : WorkspaceManager, AutoCloseable {

    private val status = MutableStateFlow(IndexStatusResponse(state = "idle"))
    private val switching = Mutex()
    private val trees = FileTreeCache()
    private val indexes = FolderIndexes()

    /** Another instance has to present this for [release] to let go of the folder. */
    private val releaseToken = UUID.randomUUID().toString()

    /** What is still left to scan in the open folder. */
    private val unscanned = AtomicReference(Need.NOTHING)

    /** A background scan in flight, so a newer one can stop it. */
    private class Scan(val root: Path, val job: Deferred<IndexSnapshot>)

    // Volatile so a newer scan on another thread sees the current job to cancel.
    @Volatile private var latest: Scan? = null

    /** The open folder's completed index, or null when none is open. */
    @Volatile @JvmField internal var snapshot: IndexSnapshot? = null

    override val root: Path?
        get() = snapshot?.root

    /**
     * Hand the server its notifications. From here on the tree cache goes stale only
     * when a file actually changes.
     */
    fun followChanges(feed: ChangeFeed, watching: () -> Watching) {
        trees.follow(feed, watching)
    }

    /** The server changed a file itself; let the tree cache know. */
    fun wrote(path: String) = trees.wrote(path)

    /** Registers the tree cache and the folder indexes with the cache registry. */
    fun registerCaches(registry: CacheRegistry) {
        trees.register(registry)
        indexes.register(registry) { snapshot?.root }
    }

    /**
     * Where the agent has read up to in this workspace's file-change list, so it can
     * ask for everything newer instead of guessing what it missed. Null when none is
     * open.
     */
    val changed: Long?
        get() = snapshot?.root?.let(trees::position)

    /** Drops every cached file tree. */
    override fun forgetTree() = trees.clear()

    // Both entry points share one open and differ only in the takeOver flag.
    override suspend fun open(path: Path, background: Boolean): GraphResponse =
        open(path, background = background, takeOver = false)

    override suspend fun takeOver(path: Path, background: Boolean): GraphResponse =
        open(path, background = background, takeOver = true)

    override suspend fun release(token: String): Boolean {
        // MessageDigest.isEqual takes the same time wherever the bytes differ, so timing does not
        // reveal how much of the token matched. A wrong token changes nothing.
        if (!MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), releaseToken.toByteArray(Charsets.UTF_8))) return false
        // Holding the switch lock keeps the snapshot read below from being replaced while it is
        // being let go.
        switching.withLock {
            val current = snapshot ?: return true // nothing held, so the folder is already free
            // Stop a scan in flight: it should not write into an index the user has let go of.
            latest?.job?.cancelAndJoin()
            // Cleared after the scan has stopped, so no leftover work points at the released
            // folder.
            unscanned.set(Need.NOTHING)
            // The release runs on the IO dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) { releaseSnapshot(current) }
            // fileName is null for a filesystem root, so the whole path is shown instead.
            val name = current.root.fileName ?: current.root
            status.value = IndexStatusResponse(
                state = "idle",
                root = "",
                error = "Another wtfcode took over $name. Open it again here to take it back."
            )
        }
        // A matching token always yields true, whether or not a folder was held.
        return true
    }
}
