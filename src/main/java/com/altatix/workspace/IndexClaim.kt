package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * The record written into an index folder to claim it.
 *
 * It holds the holder's pid and its start instant, so a recycled pid is never taken as the holder
 * still running, the release, and a [token] that tells one claim from the next.
 */
data class IndexClaim(val pid: Long, val started: Long?, val release: String?, val token: String) {

    /**
     * Whether the claim is still held by a process that is alive. The start instant must match too;
     * it catches a recycled pid, which would otherwise read this record as still in use.
     */
    fun live(): Boolean {
        val handle = ProcessHandle.of(pid).orElse(null) ?: return false
        // A record without a start instant is never live, since a recycled pid could not be ruled
        // out.
        val started = this.started ?: return false
        // If the running process's start instant cannot be read, null never equals started, so the
        // claim is not live.
        return handle.info().startInstant().map { it.toEpochMilli() }.orElse(null) == started
    }

    /** Writes this claim to [dir]/[FILE], owner-only where the file system keeps POSIX permissions. */
    fun write(dir: Path) {
        val props = Properties().apply {
            setProperty(PID, pid.toString())
            started?.let { setProperty(STARTED, it.toString()) }
            setProperty(TOKEN, token)
            release?.let { setProperty(RELEASE, it) }
        }
        // Created in the same folder, so the move stays on one file system, as ATOMIC_MOVE needs.
        val tmp = Files.createTempFile(dir, ".holder", ".tmp")
        try {
            // Ignored where the file system has no POSIX permissions; set before any content is
            // written.
            runCatching { Files.setPosixFilePermissions(tmp, OWNER_ONLY) }
            Files.newOutputStream(tmp).use { props.store(it, null) }
            // An atomic replace: a reader sees the old record or the new, never a truncated one.
            Files.move(tmp, dir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(tmp)
        }
    }

    companion object {
        /** The record's file name. */
        const val FILE = "holder.properties"

        private const val PID = "pid"
        private const val STARTED = "started"
        private const val TOKEN = "token"
        private const val RELEASE = "release"

        /** Owner-only read and write. */
        private val OWNER_ONLY = PosixFilePermissions.fromString("rw-------")

        /** The claim of this very process, stamped with [token]. */
        fun mine(release: String?, token: String): IndexClaim {
            val handle = ProcessHandle.current()
            return IndexClaim(
                pid = handle.pid(),
                started = handle.info().startInstant().map { it.toEpochMilli() }.orElse(null),
                release = release,
                token = token,
            )
        }

        /** The claim recorded in [dir], or null when there is none that can be read. */
        fun read(dir: Path): IndexClaim? = runCatching {
            val props = Properties().apply { Files.newInputStream(dir.resolve(FILE)).use { load(it) } }
            // A missing or unreadable file, or a missing or non-numeric pid, throws and so reads
            // as null.
            IndexClaim(
                pid = props.getProperty(PID).toLong(),
                started = props.getProperty(STARTED)?.toLongOrNull(),
                release = props.getProperty(RELEASE)?.takeIf { it.isNotBlank() },
                token = props.getProperty(TOKEN).orEmpty(),
            )
        }.getOrNull()

        /** Deletes [dir]'s record when it still carries [token]. */
        fun remove(dir: Path, token: String) {
            // The token check keeps this process from deleting a claim another has since written.
            if (read(dir)?.token == token) runCatching { Files.deleteIfExists(dir.resolve(FILE)) }
        }
    }
}
