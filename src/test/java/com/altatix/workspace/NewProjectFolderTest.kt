/*
 * Checks NewProjectFolder: problem explains why a name cannot be one new folder and returns null
 * for a usable one, while create trims the name, makes missing parents, reuses a folder holding
 * nothing but .DS_Store, and throws WorkspaceException with status 400 for a bad name and 409 for
 * a taken one.
 */
package com.altatix.workspace

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class NewProjectFolderTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `names that cannot be folders are refused with 400`() {
        // Each name is also the assertion message, so a failure shows which one slipped through;
        // the last is 128 copies of a letter that takes two bytes in UTF-8.
        listOf("", "..", "a/b", "a:b", "tab\there", ".hidden", "é".repeat(128)).forEach {
            assertNotNull(NewProjectFolder.problem(it), it)
        }
        assertNull(NewProjectFolder.problem("my-app"))
        // " / " trims to a lone slash, a bad name.
        assertEquals(400, assertFailsWith<WorkspaceException> { NewProjectFolder.create(dir, " / ") }.status)
    }

    @Test
    fun `a new name is made under a missing parent, trimmed`() {
        val made = NewProjectFolder.create(dir.resolve("parent"), " app ")
        // create returns the resolved real path, hence toRealPath on the expected side.
        assertEquals(dir.resolve("parent/app").toRealPath(), made)
        assertEquals(true, Files.isDirectory(made))
    }

    @Test
    fun `an empty folder is reused, a full one or a file is refused with 409`() {
        Files.createDirectories(dir.resolve("empty")).also { Files.writeString(it.resolve(".DS_Store"), "") }
        assertEquals(dir.resolve("empty").toRealPath(), NewProjectFolder.create(dir, "empty"))

        Files.createDirectories(dir.resolve("full")).also { Files.writeString(it.resolve("a.kt"), "") }
        Files.writeString(dir.resolve("plain"), "")
        // A folder holding a source file and a plain file both count as taken.
        listOf("full", "plain").forEach {
            assertEquals(409, assertFailsWith<WorkspaceException> { NewProjectFolder.create(dir, it) }.status)
        }
    }
}
