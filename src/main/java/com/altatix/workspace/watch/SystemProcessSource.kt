/*
 * Supplies `DefaultAgentWatcher` with this machine's processes and their working directories.
 * `list` takes a snapshot of every process that `ProcessHandle` can see. `cwds` resolves the
 * working directories of the chosen pids, from the `/proc` symlinks when `/proc` exists, or
 * otherwise from a single `lsof` run whose field output is parsed. Lookups that fail drop the
 * affected pids instead of throwing, so the caller can receive fewer entries than it asked for.
 */
package com.altatix.workspace.watch

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.call
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * This machine's processes as [ProcessHandle] sees them. Working directories come from
 * `/proc/PID/cwd` where there is a `/proc`, and from `lsof` elsewhere.
 */
class SystemProcessSource : DefaultAgentWatcher.ProcessSource {

    /**
     * Missing arguments become an empty string and missing CPU time becomes 0, so only the command
     * is required. CPU time is given in nanoseconds.
     */
    override fun list(): List<DefaultAgentWatcher.Proc> =
        ProcessHandle.allProcesses().toList().mapNotNull { handle ->
            val info = handle.info()
            // Processes of other users often show no command; nothing can match them.
            val exe = info.command().orElse(null) ?: return@mapNotNull null
            DefaultAgentWatcher.Proc(
                pid = handle.pid(),
                exe = exe,
                args = info.arguments().map { it.joinToString(" ") }.orElse(""),
                cpu = info.totalCpuDuration().map { it.toNanos() }.orElse(0L),
            )
        }

    override fun cwds(pids: List<Long>): Map<Long, Path> {
        // An empty pid list returns at once, before any lookup or any `lsof` run.
        if (pids.isEmpty()) return emptyMap()
        if (Files.isDirectory(PROC)) {
            // A process that ended, or one we may not look into, is left out.
            return pids.mapNotNull { pid ->
                runCatching { pid to Files.readSymbolicLink(PROC.resolve("$pid/cwd")) }.getOrNull()
            }.toMap()
        }
        return fromLsof(pids)
    }

    // `lsof -Fn` prints a "p<pid>" line, then an "n<path>" line for the cwd it was asked for.
    private fun fromLsof(pids: List<Long>): Map<Long, Path> {
        // The first listed path that is executable is used. If there is none, every pid is left
        // out.
        val lsof = LSOF.map(Path::of).firstOrNull(Files::isExecutable) ?: return emptyMap()
        // The run is limited to three seconds. Any exception from the call gives an empty map.
        val output = runCatching {
            LocalProcesses().call(
                ProcessSpec(listOf(lsof.toString(), "-a", "-d", "cwd", "-Fn", "-p", pids.joinToString(","))),
                3.seconds,
            ).output
        }.getOrNull() ?: return emptyMap()
        val found = HashMap<Long, Path>()
        // `pid` holds the most recent p line for the n lines that follow it. For example, "p42"
        // followed by "n/home/x" maps 42 to /home/x.
        var pid: Long? = null
        for (line in output.lines()) {
            when {
                // A p line whose rest is not a number sets `pid` to null, so the n line after it
                // is ignored. Lines starting with any other field letter are skipped.
                line.startsWith("p") -> pid = line.drop(1).toLongOrNull()
                line.startsWith("n") -> pid?.let { found[it] = Path.of(line.drop(1)) }
            }
        }
        return found
    }

    private companion object {
        val PROC: Path = Path.of("/proc")

        /** Fixed `lsof` locations; PATH is not searched. */
        val LSOF = listOf("/usr/sbin/lsof", "/usr/bin/lsof")
    }
}
