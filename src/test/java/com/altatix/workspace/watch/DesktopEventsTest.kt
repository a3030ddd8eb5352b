/*
 * Drives FileWatcher through DesktopEvents with a send function that plays the desktop app. When
 * the app answers the watch request, its absolute paths reach the feed relative to the root, its
 * upTo and device arrive as a WatchMark, and closing sends a watch of null. When no answer comes
 * within answerMs, the watcher falls back to the library and calls onChanged(null) to ask for a
 * full refresh. In that case the feed also marks earlier viewers behind.
 */
package com.altatix.workspace.watch

import com.altatix.client.response.FileChangeResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Polls [done] until it holds, failing after [seconds]. */
internal fun await(what: String, seconds: Long = 20, done: () -> Boolean) {
    // The deadline is in nanoseconds, seconds times 1e9. check throws IllegalStateException naming
    // what timed out, and the loop sleeps 20 ms between tries.
    val deadline = System.nanoTime() + seconds * 1_000_000_000
    while (!done()) {
        check(System.nanoTime() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/**
 * Timestamps are set to 0 so heard changes compare equal to ones built without a time. after = 0
 * reads every change still kept.
 */
internal fun ChangeFeed.heard(after: Long = 0) = since(after).changes.map { it.copy(timestamp = 0) }

class DesktopEventsTest {

    @Test
    fun `the desktop app's changes reach the feed and its mark is delivered`(@TempDir dir: Path) {
        val root = dir.toRealPath()
        val feed = ChangeFeed()
        val marks = ConcurrentLinkedQueue<WatchMark>()
        val sent = ConcurrentLinkedQueue<String>()
        // lateinit lets the send lambda call back into the DesktopEvents it is passed to.
        lateinit var desktop: DesktopEvents
        // Plays the desktop app: it answers the watch request at once.
        desktop = DesktopEvents(send = { line ->
            sent += line
            if (line.startsWith(DesktopEvents.PREFIX + """{"watch":"$root"""")) {
                desktop.received("""{"type":"watching","root":"$root","device":"d1"}""")
            }
        })
        FileWatcher({ root }, feed, events = desktop, onDelivered = { _, mark -> marks += mark }).use { watcher ->
            watcher.start()
            await("the watch") { watcher.watching != null }
            // The event carries an absolute path under the root, expected in the feed as "A.kt".
            // upTo 7 and device "d1" should come back as WatchMark(7, "d1").
            desktop.received(
                """{"type":"changes","root":"$root","upTo":7,""" +
                    """"events":[{"path":"${root.resolve("A.kt")}","kind":"created"}]}""",
            )
            await("the mark") { marks.isNotEmpty() }
            assertEquals(listOf(FileChangeResponse("A.kt", "created", false)), feed.heard())
            assertEquals(WatchMark(7, "d1"), marks.single())
        }
        // Closing tells the desktop app to stop.
        assertEquals(DesktopEvents.PREFIX + """{"watch":null,"since":null,"device":null}""", sent.last())
    }

    @Test
    fun `without an answer it watches through the library and asks for a full refresh`(@TempDir dir: Path) {
        val root = dir.toRealPath()
        val feed = ChangeFeed()
        val refreshes = AtomicInteger()
        // send drops every line, so no answer ever comes. answerMs = 100 keeps the wait before the
        // fallback short.
        val desktop = DesktopEvents(send = {}, answerMs = 100)
        FileWatcher({ root }, feed, onChanged = { if (it == null) refreshes.incrementAndGet() }, events = desktop).use { watcher ->
            watcher.start()
            await("the fallback") { watcher.watching != null }
            assertEquals(1, refreshes.get())
            assertTrue(feed.since(0).behind)
            // Taking the position here means only changes heard after the fallback are read.
            val after = feed.position
            root.resolve("B.kt").writeText("fun b() {}\n")
            await("the library's change") { feed.heard(after).isNotEmpty() }
            assertEquals(FileChangeResponse("B.kt", "created", false), feed.heard(after).first())
        }
    }
}
