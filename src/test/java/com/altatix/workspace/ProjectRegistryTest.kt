/*
 * Checks ProjectRegistry, which keeps recently opened project paths in a JSON file: touch moves a
 * path to the front and cuts the list to keep entries, a touch without counts keeps the stored
 * counts, a touch with counts keeps the open time, and an unreadable file reads as empty.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProjectRegistryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `most recent first, cut to the cap`() {
        val registry = ProjectRegistry(dir.resolve("projects.json"), keep = 2)
        listOf("/a", "/b", "/c").forEach { registry.touch(it) }
        registry.touch("/b")
        // Trace: touching /a, /b, /c leaves /c, /b after the cut to 2, and touching /b again
        // brings it to the front, giving /b, /c.
        assertEquals(listOf("/b", "/c"), registry.list().map { it.path })
    }

    @Test
    fun `a plain opening keeps the counts, an opening with counts keeps the time`() {
        val file = dir.resolve("projects.json")
        val registry = ProjectRegistry(file)
        registry.touch("/a", files = 10, symbols = 20)
        registry.touch("/a")
        val opened = registry.list().single()
        assertEquals(10 to 20, opened.files to opened.symbols)

        registry.touch("/a", files = 11, symbols = 21)
        // A fresh registry on the same file shows the counts were written to disk, and
        // lastOpenedAt equals the earlier one because this touch carried counts.
        val counted = ProjectRegistry(file).list().single()
        assertEquals(opened.lastOpenedAt, counted.lastOpenedAt)
        assertEquals(11 to 21, counted.files to counted.symbols)
    }

    @Test
    fun `an unreadable file is an empty registry that the next opening replaces`() {
        val file = dir.resolve("projects.json")
        Files.writeString(file, "not json")
        val registry = ProjectRegistry(file)
        assertTrue(registry.list().isEmpty())
        // The next touch writes a valid file over the bad one.
        registry.touch("/a")
        assertEquals(listOf("/a"), registry.list().map { it.path })
    }
}
