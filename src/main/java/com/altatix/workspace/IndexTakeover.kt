package com.altatix.workspace

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.call
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds

/**
 * Frees a folder's index from whatever process holds it. A live claim with a release endpoint is asked to
 * let go first; otherwise the holders of the index lock are found with `lsof` (or taken from the claim)
 * and terminated.
 */
class IndexTakeover(
    private val patience: Duration = Duration.ofSeconds(5),
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build(),
) {
    /**
     * Takes the index out from under whatever holds it.
     *
     * A live holder with a release endpoint is asked once; a 2xx answer ends the takeover. Otherwise every
     * holder other than this process is terminated. Throws [WorkspaceException] when no other holder is found.
     */
    fun takeFrom(dir: Path) {
        val self = ProcessHandle.current().pid()
        val claim = IndexClaim.read(dir)?.takeIf { it.live() }
        // A 2xx from the holder ends the takeover with nothing terminated; any other outcome falls
        // through to termination.
        if (claim?.release != null && asked(claim)) return

        val lock = dir.resolve(SEARCH).resolve(LOCK)
        // The claim's pid is used only when lsof is unavailable or fails (null), not when lsof
        // reports no holders.
        val holders = (lockHolders(lock) ?: listOfNotNull(claim?.pid)).filterNot { it == self }
        // This process is filtered out above, so an empty list means only this app holds the lock.
        if (holders.isEmpty()) {
            throw WorkspaceException(
                status = 409,
                message = "This folder's index is held by this app itself. " +
                    "Close its other window, or restart the app.",
                code = IN_USE,
            )
        }
        holders.forEach(::end)
    }

    /** True when the holder answered the release request with a 2xx status. */
    private fun asked(claim: IndexClaim): Boolean = runCatching {
        // The caller has already checked release for null; a malformed URI or failed send is
        // caught below and counts as false.
        val request = HttpRequest.newBuilder(URI.create(claim.release!!))
            .timeout(patience)
            .header(IndexRelease.HEADER, claim.token)
            .POST(HttpRequest.BodyPublishers.noBody())
            .build()
        http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() in 200..299
    }.getOrDefault(false)

    /** Polite termination first; forcible if the holder does not exit in time. */
    private fun end(pid: Long) {
        val handle = ProcessHandle.of(pid).orElse(null) ?: return
        handle.destroy()
        // A timeout makes get throw, so isSuccess is false and the holder is killed forcibly.
        if (runCatching { handle.onExit().get(patience.toMillis(), TimeUnit.MILLISECONDS) }.isSuccess) return
        handle.destroyForcibly()
        // This outcome is ignored, so the holder may still be running when this returns.
        runCatching { handle.onExit().get(patience.toMillis(), TimeUnit.MILLISECONDS) }
    }

    private fun lockHolders(lock: Path): List<Long>? {
        val lsof = LSOF.map(Path::of).firstOrNull(Files::isExecutable) ?: return null
        return runCatching {
            // With -t, lsof prints one PID per line; lines that do not parse as numbers are
            // dropped.
            LocalProcesses().call(ProcessSpec(listOf(lsof.toString(), "-t", lock.toString())), 3.seconds).output
                .lines()
                .mapNotNull { it.trim().toLongOrNull() }
                .distinct()
        }.getOrNull()
    }

    companion object {
        /** Error code used when no holder other than this process can be evicted. */
        const val IN_USE = "INDEX_IN_USE"

        /**
         * The lock lives at dir/search/write.lock.
         */
        const val SEARCH = "search"
        private const val LOCK = "write.lock"

        /** Fixed `lsof` locations; PATH is not searched. */
        private val LSOF = listOf("/usr/sbin/lsof", "/usr/bin/lsof")
    }
}
