package com.altatix.workspace.watch

import com.altatix.client.Json
import com.altatix.git.GitIgnores
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Watches through the desktop app's watcher when the app answers within
 * [answerMs], and through [fallback] when it does not.
 */
class DesktopEvents(
    /** Put one control line on the wire to the desktop app. */
    private val send: (String) -> Unit,
    private val fallback: FileEvents = LibraryEvents(),
    private val answerMs: Long = ANSWER_MS,
) : FileEvents {

    /** The folder being watched and what to do with what it hears. */
    private class Watched(
        val folder: Path,
        val heard: (Heard) -> Unit,
    ) {
        val answered = CountDownLatch(1)
        @Volatile
        var device: String? = null
    }

    private val current = AtomicReference<Watched?>(null)

    override fun watch(folder: Path, since: WatchMark?, ignores: GitIgnores, heard: (Heard) -> Unit) {
        // Ends any earlier watch, desktop or fallback, before this one begins.
        stop()
        val mine = Watched(folder, heard)
        current.set(mine)

        // Where this workspace left off, the id and device of the [Heard.UpTo] it
        // last showed, so the desktop can answer for what happened since.
        send(PREFIX + Json.write(Request(watch = folder.toString(), since = since?.id, device = since?.device)))

        // Blocks the caller for at most answerMs, until the watching reply releases the latch.
        if (mine.answered.await(answerMs, TimeUnit.MILLISECONDS)) return

        // No desktop app answered: watch with the fallback instead.
        current.compareAndSet(mine, null)
        // A desktop marker means nothing to the fallback, so no since is passed.
        fallback.watch(folder, null, ignores, heard)
        // Without the desktop, what happened since the last marker cannot be known.
        heard(Heard.Everything("The desktop app did not answer."))
    }

    /** One line the desktop sent back. */
    fun received(line: String) {
        // A line that is not a JSON object is ignored rather than thrown.
        val message = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: return
        if (!message.isObject) return
        val watched = current.get() ?: return
        // Replies for any other folder, including earlier watches, are ignored.
        if (message.text("root") != watched.folder.toString()) return

        when (message.text("type")) {
            "watching" -> {
                // Recorded before the latch is released, so it is set once watch returns.
                watched.device = message.text("device")
                watched.answered.countDown()
            }
            "changes" -> {
                message.get("events")?.forEach { event ->
                    val path = event.text("path") ?: return@forEach
                    val kind = event.text("kind") ?: "modified"
                    // An event without a dir flag is taken as a file.
                    val dir = event.get("dir")
                    watched.heard(Heard.Change(Path.of(path), kind, dir?.asBoolean() ?: false))
                }
                // Sent after the batch's changes, so the marker covers them.
                mark(watched, message)?.let { watched.heard(Heard.UpTo(it)) }
            }
            "replayed" -> {
                mark(watched, message)?.let { watched.heard(Heard.UpTo(it)) }
            }
            "everything" -> {
                watched.heard(Heard.Everything(
                    message.text("reason") ?: "The desktop app could not say what changed."
                ))
            }
        }
    }

    /**
     * A marker is an id together with the device that issued it, and only once
     * both are known.
     *
     * null when there is no integral id, or no device to read it in.
     */
    private fun mark(watched: Watched, message: JsonNode): WatchMark? {
        // A device given in the message wins over the one from the watching reply.
        val device = message.text("device") ?: watched.device ?: return null
        return message.get("upTo")?.takeIf { it.isIntegralNumber }
            ?.let { WatchMark(it.asLong(), device) }
    }

    private fun JsonNode.text(field: String): String? =
        get(field)?.takeIf { it.isString }?.asString()

    override fun stop() {
        // Get-and-set means the stop line is sent at most once per desktop watch.
        if (current.getAndSet(null) != null) {
            send(PREFIX + Json.write(Request(null, null, null)))
        }
        fallback.stop()
    }

    override fun close() {
        stop()
        fallback.close()
    }

    /**
     * The body of a request. [watch] null is what stops one.
     */
    private data class Request(
        val watch: String?,
        val since: Long?,
        val device: String?,
    )

    companion object {
        /** Prefixed to every control line. */
        const val PREFIX = "wtfcode-watch "

        /** How long to wait for the desktop app to answer before watching alone. */
        const val ANSWER_MS = 2_000L
    }
}
