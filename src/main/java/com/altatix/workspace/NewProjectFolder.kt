package com.altatix.workspace

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Makes the folder a brand-new project is written into.
 */
object NewProjectFolder {

    /** The longest project name accepted, in UTF-8 bytes. */
    private const val NAME_BYTES = 255

    /**
     * @return the real path of the folder, ready to be indexed.
     */
    fun create(parent: Path, name: String): Path {
        // The trimmed name is both checked and used, so " app " becomes the folder "app".
        val clean = name.trim()
        problem(clean)?.let { throw WorkspaceException(400, it) }

        val home = parent.toAbsolutePath().normalize()
        // A missing parent is allowed; createDirectories makes it below.
        if (Files.exists(home) && !Files.isDirectory(home)) {
            throw WorkspaceException(400, "$home is a file, not a folder.")
        }
        val folder = home.resolve(clean)

        // An existing folder is reused when it is empty.
        if (Files.isDirectory(folder)) {
            if (!empty(folder)) throw WorkspaceException(409, "$folder already has files in it. Choose another name.")
        } else if (Files.exists(folder)) {
            throw WorkspaceException(409, "$folder is a file. Choose another name.")
        }

        try {
            Files.createDirectories(folder)
        } catch (e: IOException) {
            throw WorkspaceException(400, "Could not make the folder $folder. Check that you can write to $home.")
        }
        // Symlinks are resolved, so the indexer receives the canonical location.
        return folder.toRealPath()
    }

    /** The name alone: folder-name rules, not a question of what exists on disk. */
    fun problem(name: String): String? = when {
        name.isEmpty() -> "Give the project a name."
        // "." or ".." would resolve to the parent or the parent's parent.
        name == "." || name == ".." -> "Give the project a name."
        name.any { it == '/' || it == '\\' || it == ':' || it.code < 0x20 } ->
            "A project's name cannot have / \\ : or control characters in it."
        name.startsWith('.') -> "A project's name cannot start with a dot."
        // The limit is in bytes, so 100 three-byte characters (300 bytes) are rejected.
        name.toByteArray(Charsets.UTF_8).size > NAME_BYTES -> "That name is too long for a folder."
        else -> null
    }

    /** A folder holding nothing but `.DS_Store` counts as empty. */
    private fun empty(folder: Path): Boolean =
        Files.list(folder).use { entries -> entries.noneMatch { it.fileName.toString() != ".DS_Store" } }
}
