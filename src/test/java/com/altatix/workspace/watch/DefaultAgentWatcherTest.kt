/*
 * Starts real processes under agent names in a temporary project folder and checks how
 * DefaultAgentWatcher reads them after each refresh. It should list each process with its resolved
 * working folder and mark as active only the one whose CPU time grew between looks. Attribution
 * names the busy agent, or the only agent left when one remains.
 */
package com.altatix.workspace.watch

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class DefaultAgentWatcherTest {
    @TempDir lateinit var dir: Path
    /**
     * Every process that agent starts is kept here and killed forcibly after each test, so a
     * failed assertion leaves no sleep or yes running.
     */
    private val started = mutableListOf<Process>()

    @AfterTest
    fun stop() = started.forEach { it.destroyForcibly() }

    /** Runs a copy of [program] named [name], working in [folder]. */
    private fun agent(program: String, name: String, folder: Path, vararg args: String): Process {
        // The copy carries the agent's name, which is how the watcher tells the kinds apart. Both
        // copies share one bin folder, so each call needs its own name or Files.copy fails on the
        // existing target.
        val bin = Files.createDirectories(dir.resolve("bin")).resolve(name)
        Files.copy(Path.of(program), bin)
        bin.toFile().setExecutable(true)
        return ProcessBuilder(listOf(bin.toString()) + args).directory(folder.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().also { started += it }
    }

    @Test
    fun `finds the agents working in the folder and attributes a change to the busy one`() {
        val project = Files.createDirectories(dir.resolve("work/project"))
        val idle = agent("/bin/sleep", "aider", project, "60")
        val busy = agent("/usr/bin/yes", "opencode", project)
        val watcher = DefaultAgentWatcher(root = { project })
        watcher.refresh()

        // Only the two pids started here are kept, because other agents may be running on the
        // machine. Sorting by id gives a fixed order to compare.
        val mine = { watcher.agents().filter { it.pid == idle.pid() || it.pid == busy.pid() }.sortedBy { it.id } }
        assertEquals(listOf("aider", "opencode"), mine().map { it.id })
        mine().forEach {
            assertEquals(project.toRealPath().toString(), it.cwd)
            assertEquals(true, it.inProjectFolder)
        }
        // Neither has shown CPU growth yet, and two kinds in the folder name no one.
        assertNull(watcher.attribute(System.currentTimeMillis()))

        // The busy one's CPU grows between looks; the sleeping one's does not.
        val deadline = System.currentTimeMillis() + 10_000
        // Activity needs CPU growth between two refreshes, so the test polls every 200 ms for up
        // to 10 seconds until some agent turns active.
        do {
            Thread.sleep(200)
            watcher.refresh()
        } while (mine().none { it.active } && System.currentTimeMillis() < deadline)
        assertEquals(mapOf("aider" to false, "opencode" to true), mine().associate { it.id to it.active })
        assertEquals("opencode" to "OpenCode", watcher.attribute(System.currentTimeMillis()))

        // With the busy one gone, the only kind left in the folder is named even though idle.
        busy.destroyForcibly().waitFor()
        watcher.refresh()
        assertEquals("aider" to "Aider", watcher.attribute(System.currentTimeMillis()))
        watcher.close()
    }
}
