package com.altatix.workspace.watch

import com.altatix.client.response.AgentResponse
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Finds the agentic-CLI processes running in a project folder and tells which of
 * them were recently busy, so an edit can be attributed to them (see [AgentWatcher]).
 *
 * Activity is read as CPU time growing between two looks.
 */
class DefaultAgentWatcher(
    private val root: () -> Path?,
    private val processes: ProcessSource = ProcessSource.system(),
    private val now: () -> Long = { System.currentTimeMillis() },
    // How long after its last burst of CPU an agent still counts as active.
    private val activeWindowMs: Long = 12_000L,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AgentWatcher {
    /** How an agent shows up in the process list. */
    data class Kind(
        val id: String,
        val name: String,
        val everywhere: Boolean = false,
        val matches: (exe: String, args: String) -> Boolean,
    )

    /** One running process, stripped to what matching and scoring need. */
    data class Proc(val pid: Long, val exe: String, val args: String, val cpu: Long)

    /** Where the processes come from. */
    interface ProcessSource {
        /** The running processes, with the CPU time each has used. */
        fun list(): List<Proc>

        /** Where these processes are working. */
        fun cwds(pids: List<Long>): Map<Long, Path>

        companion object {
            fun system(): ProcessSource = SystemProcessSource()
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /** Every agent seen in the last look, by pid, and when it was last busy. */
    private val seen = AtomicReference<Map<Long, Seen>>(emptyMap())
    private val started = AtomicBoolean(false)
    private val published = MutableStateFlow<List<AgentResponse>>(emptyList())

    override val changes: StateFlow<List<AgentResponse>> = published.asStateFlow()

    override fun start() {
        // Only the first call starts the loop; later calls, including any after close, do nothing.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            while (isActive) {
                try {
                    // runInterruptible lets cancellation interrupt a blocking process listing
                    // instead of waiting for it to finish.
                    runInterruptible { refresh() }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the generic catch below cannot swallow it and
                    // keep the loop running.
                    throw e
                } catch (e: Exception) {
                    // A failed look is skipped; the next one tries again.
                }
                delay(LOOK_MS)
            }
        }
    }

    /** Take a look and hand out what it found. Synchronous. */
    fun refresh() {
        look()
        // StateFlow only emits when the new list differs from the last one, so an unchanged look
        // notifies no one.
        published.value = agents()
    }

    private fun look() {
        // Clearing on a missing root means every agent is new again, and asked for its directory,
        // once a root returns.
        if (root() == null) {
            seen.set(emptyMap())
            return
        }

        val running = processes.list().mapNotNull { process ->
            KINDS.firstOrNull { it.matches(process.exe, process.args) }?.let { process to it }
        }
            .sortedBy { it.first.pid }

        // Only an agent met for the first time gets asked where it is working; the
        // rest keep the working directory found when they were first seen.
        val before = seen.get()
        val fresh = running.filter { it.first.pid !in before }
        val cwds = if (fresh.isEmpty()) emptyMap() else processes.cwds(fresh.map { it.first.pid })

        val time = now()
        // A process seen for the first time starts with its current CPU and activeAt 0, so its
        // first look shows no growth and it can only become busy on a later look.
        val next = running.associate { (process, kind) ->
            val previous = before[process.pid]
                ?: Seen(process.pid, kind, cwds[process.pid], process.cpu, activeAt = 0)
            // Only a CPU jump above CPU_ACTIVE_NANOS since the last look counts as work.
            val lastActiveAt = if (process.cpu - previous.cpu > CPU_ACTIVE_NANOS) time else previous.activeAt
            process.pid to previous.copy(cpu = process.cpu, activeAt = lastActiveAt)
        }

        // An agent that has gone away drops out.
        seen.set(next)
    }

    override fun agents(): List<AgentResponse> {
        val root = root() ?: return emptyList()
        // A folder that cannot be resolved, for example one that no longer exists, yields no
        // agents rather than an error.
        val folder = runCatching { root.toRealPath() }.getOrNull() ?: return emptyList()
        val timestamp = now()
        return seen.get().values
            .filter { it.inFolder(folder) || it.kind.everywhere }
            .sortedBy { it.pid }
            .map {
                AgentResponse(
                    id = it.kind.id,
                    displayName = it.kind.name,
                    pid = it.pid,
                    cwd = it.cwd?.toString(),
                    active = timestamp - it.activeAt <= activeWindowMs,
                    inProjectFolder = it.inFolder(folder),
                )
            }
    }

    override fun attribute(at: Long): Pair<String, String>? {
        val root = root() ?: return null
        val folder = runCatching { root.toRealPath() }.getOrNull() ?: return null
        val all = seen.get().values
        val here = all.filter { it.inFolder(folder) }
        // Agents busy in the folder first; failing that, the only kind of agent in
        // the folder, busy or not; failing that, any busy agent that works everywhere.
        val kinds = here.filter { at - it.activeAt <= activeWindowMs }.map { it.kind }.distinct()
            .takeIf { it.isNotEmpty() }
            ?: when {
                // A single kind in the folder is named even when idle; here.first() is safe
                // because one distinct kind means at least one agent.
                here.map { it.kind }.distinct().size == 1 ->
                    listOf(here.first().kind)
                else -> all.filter { it.kind.everywhere && at - it.activeAt <= activeWindowMs }
                    .map { it.kind }.distinct()
            }
        if (kinds.isEmpty()) return null
        // For example, claude-code and codex give "claude-code+codex" to "Claude Code or Codex".
        return kinds.joinToString("+") { it.id } to kinds.joinToString(" or ") { it.name }
    }

    /** An agent process as last seen, and when it was last busy. */
    private data class Seen(val pid: Long, val kind: Kind, val cwd: Path?, val cpu: Long, val activeAt: Long)

    // A path shallower than three names, such as "/" or "/home/x", never counts as in the folder,
    // so an agent started in a home directory is not placed in every project below it. An agent
    // started in a parent of the folder does count.
    private fun Seen.inFolder(folder: Path): Boolean =
        cwd != null && (cwd.startsWith(folder) || folder.startsWith(cwd)) && cwd.nameCount > 2

    override fun close() {
        scope.cancel()
    }

    companion object {
        /**
         * At one look per 2 s, the 50 ms threshold means about 2.5% of one core.
         */
        private const val LOOK_MS = 2_000L

        /**
         * How much CPU time, in nanoseconds, has to accrue between two looks for an
         * agent to count as working.
         */
        const val CPU_ACTIVE_NANOS = 50_000_000L

        // Ordered: the first kind that matches a process wins.
        val KINDS = listOf(
            Kind("claude-code", "Claude Code") { exe, args ->
                exe.named("claude") || args.runs("@anthropic-ai/claude-code")
            },
            Kind("codex-app", "Codex app", everywhere = true) { exe, args ->
                exe.named("codex") && args.contains("app-server") && !args.contains("daemon")
            },
            // second clause: the CLI run under node from its npm package
            Kind("codex", "Codex") { exe, args ->
                (exe.named("codex") && !args.contains("app-server")) || args.runs("@openai/codex")
            },
            Kind("gemini-cli", "Gemini CLI") { exe, args ->
                exe.named("gemini") || args.runs("@google/gemini-cli")
            },
            Kind("cursor-agent", "Cursor agent") { exe, _ -> exe.named("cursor-agent") },
            // second clause: aider run as a python command line
            Kind("aider", "Aider") { exe, args ->
                exe.named("aider") || args.runs("/aider ", "-m aider")
            },
            Kind("copilot", "Copilot CLI") { exe, args ->
                exe.named("copilot") || args.runs("@github/copilot/")
            },
            Kind("opencode", "OpenCode") { exe, _ -> exe.named("opencode") },
        )

        /**
         * For example, "/usr/local/bin/Claude.exe" becomes "claude".
         */
        private fun String.named(vararg names: String): Boolean =
            substringAfterLast('/').substringBefore(".exe").lowercase() in names

        private fun String.runs(vararg packages: String): Boolean =
            packages.any { contains(it) }
    }
}
