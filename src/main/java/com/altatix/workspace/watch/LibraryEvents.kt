/*
 * Adapts the directory-watcher library to FileEvents and turns its events into Heard values for
 * the caller's callback. Each watch call closes any running watcher and builds a new one over the
 * folder, using a WatchedTree walk. It uses the macOS listening service when the OS name points to
 * a Mac. The watcher's blocking loop then runs on the IO scope. Only one watcher is held in
 * current at a time, and close also cancels the scope that runs the loops.
 */
package com.altatix.workspace.watch

import com.altatix.git.GitIgnores
import io.methvin.watcher.DirectoryChangeEvent
import io.methvin.watcher.DirectoryWatcher
import io.methvin.watcher.hashing.FileHasher
import io.methvin.watcher.visitor.FileTreeVisitor
import io.methvin.watchservice.MacOSXListeningWatchService
import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.slf4j.helpers.NOPLogger

/**
 * File events through the directory-watcher library. Its tree walk is
 * replaced by [WatchedTree], so ignored folders are not watched; on macOS the
 * listening watch service is used with the same walk.
 */
class LibraryEvents : FileEvents {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the one live watcher; stop empties it with getAndSet, so a watcher is closed at most
     * once even if stop runs twice.
     */
    private val current = AtomicReference<DirectoryWatcher?>(null)
    // Runs the watcher's blocking loop as an interruptible job on the IO scope.
    private val eventLoop = Executor { job -> scope.launch { runInterruptible { job.run() } } }

    override fun watch(folder: Path, since: WatchMark?, ignores: GitIgnores, heard: (Heard) -> Unit) {
        // Closes any earlier watcher first, so a repeated watch call replaces the old loop instead
        // of adding a second one.
        stop()
        val tree = WatchedTree(folder, ignores)
        val builder = DirectoryWatcher.builder()
            .path(folder)
            .fileHashing(false)
            .fileTreeVisitor(tree)
        // The macOS service gets the same tree, so ignored folders stay unwatched there too, and
        // it judges file changes by last-modified time.
        if (MAC) builder.watchService(MacOSXListeningWatchService(object : MacOSXListeningWatchService.Config {
            override fun latency(): Double = MAC_LATENCY_S
            override fun fileHasher(): FileHasher = FileHasher.LAST_MODIFIED_TIME
            override fun fileLevelEvents(): Boolean = true
            override fun fileTreeVisitor(): FileTreeVisitor = tree
        }))
        val watcher = builder
            .logger(NOPLogger.NOP_LOGGER)
            .listener { event -> asHeard(event)?.let(heard) }
            .build()
        // Stored before the loop starts, so a stop that comes right after can find and close it.
        current.set(watcher)
        watcher.watchAsync(eventLoop)
        // Changes made while no watcher was running are unknown, so ask for a full rescan.
        if (since != null) {
            // This is sent from the calling thread after the loop has started, so early change
            // events from the new loop may reach the callback before or alongside it.
            heard(Heard.Everything("This watcher cannot say what changed while the app was closed."))
        }
    }

    private fun asHeard(event: DirectoryChangeEvent): Heard? {
        if (event.eventType() == DirectoryChangeEvent.EventType.OVERFLOW) {
            return Heard.Everything("The operating system dropped events.")
        }
        // An event that carries no path is dropped.
        val path = event.path() ?: return null
        // Any type other than create or delete, such as modify, is reported as "modified".
        val kind = when (event.eventType()) {
            DirectoryChangeEvent.EventType.CREATE -> "created"
            DirectoryChangeEvent.EventType.DELETE -> "deleted"
            else -> "modified"
        }
        // For example, /a/./b/../c is reported as /a/c.
        return Heard.Change(path.toAbsolutePath().normalize(), kind, event.isDirectory())
    }

    override fun stop() {
        // A failure while closing is swallowed, so stop never throws.
        current.getAndSet(null)?.let { runCatching { it.close() } }
    }

    override fun close() {
        stop()
        // Cancelling the scope interrupts any loop still running inside runInterruptible.
        scope.cancel()
    }

    private companion object {
        // If this is ever raised, the reason is a measurement, not a feeling.
        const val MAC_LATENCY_S = 0.02

        /**
         * A missing os.name counts as not macOS.
         */
        val MAC = (System.getProperty("os.name") ?: "")
            .lowercase().let { it.contains("mac") || it.contains("darwin") }
    }
}
