/*
 * Runs FileWatcher against a real DefaultWorkspaceManager in a temporary folder. Creating, editing
 * and deleting one file must reach the feed, the file tree and the graph, while files written
 * under build and generated, the latter gitignored, add nothing. The tree cache follows the feed,
 * so it walks the folder only once. Closing the watcher stops further changes. A second test gives
 * a FileEvents whose first watch throws and expects the watcher to try again.
 */
package com.altatix.workspace.watch

import com.altatix.cache.CacheRegistry
import com.altatix.client.response.FileChangeResponse
import com.altatix.git.GitIgnores
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.FileTreeCache
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class FileWatcherTest {

    @Test
    fun `an edit in the open folder reaches the feed, the graph and the tree, ignored folders stay out`(
        @TempDir dir: Path,
    ) = runBlocking {
        val root = dir.toRealPath()
        root.resolve(".gitignore").writeText("generated/\n")
        root.resolve("src").createDirectories()
        root.resolve("src/A.kt").writeText("fun a() {}\n")
        val caches = CacheRegistry()
        DefaultWorkspaceManager().use { manager ->
            manager.open(root)
            manager.registerCaches(caches)
            val feed = ChangeFeed()
            // The root is read from the manager on each call. since supplies the mark to resume
            // from, and onDelivered hands each delivered mark back to the manager.
            val watcher = FileWatcher(
                root = { manager.root }, feed, onChanged = manager::filesChanged,
                since = manager::watchMark, onDelivered = manager::delivered,
            )
            watcher.start()
            manager.followChanges(feed) { watcher.watching }
            await("the watch") { watcher.watching != null }
            val listed = listOf(".gitignore", "src/A.kt")
            assertEquals(listed, manager.tree()?.files)
            fun graphHas(name: String) = manager.graph().nodes.any { it.label == "$name()" }

            // These files are written before B.kt. The distinct feed comparison below then shows
            // that neither ignored folder added a change, and the tree check shows they stay out
            // of the tree.
            for (ignored in listOf("build/X.kt", "generated/Y.kt")) {
                root.resolve(ignored).createParentDirectories().writeText("fun x() {}\n")
            }
            val file = root.resolve("src/B.kt")
            file.writeText("fun b() {}\n")
            val created = FileChangeResponse("src/B.kt", "created", false)
            await("the creation") { created in feed.heard() }
            assertEquals(listed + "src/B.kt", manager.tree()?.files)
            await("b in the graph") { graphHas("b") }

            file.writeText("fun b() {}\nfun c() {}\n")
            await("c in the graph") { graphHas("c") }
            Files.delete(file)
            await("b gone from the graph") { !graphHas("b") }
            val kinds = listOf("created", "modified", "deleted")
            // distinct folds repeats of the same event, so only the order created, modified,
            // deleted for src/B.kt is checked.
            assertEquals(kinds.map { created.copy(kind = it) }, feed.heard().distinct())
            assertEquals(listed, manager.tree()?.files)
            // The tree followed the feed: only the first read walked the folder.
            val report = caches.reports().single { it.name == FileTreeCache.NAME }
            // The window text ends with the walk count, and the whole text is the failure message
            // when it does not.
            assertTrue(report.window.endsWith("(1 walks)"), report.window)

            // Closing stops the watch; a stopped watch hears nothing, so there is nothing to poll for.
            watcher.close()
            assertNull(watcher.watching)
            val position = feed.position
            root.resolve("src/D.kt").writeText("fun d() {}\n")
            // Nothing should arrive, so the test waits a fixed 500 ms rather than polling for a
            // change.
            Thread.sleep(500)
            assertEquals(position, feed.position)
        }
    }

    @Test
    fun `a watch that fails to start is tried again on the next look`(@TempDir dir: Path) {
        var tries = 0
        // The first call to watch throws IOException and the second returns normally. tries counts
        // both calls.
        val events = object : FileEvents {
            override fun watch(folder: Path, since: WatchMark?, ignores: GitIgnores, heard: (Heard) -> Unit) {
                if (++tries == 1) throw IOException("not yet")
            }

            override fun stop() {}
        }
        FileWatcher(root = { dir }, ChangeFeed(), events = events).use { watcher ->
            watcher.start()
            await("the second try") { watcher.watching != null }
        }
        // Exactly two tries means the watcher retried once after the failure and did not start
        // again once watching.
        assertEquals(2, tries)
    }
}
