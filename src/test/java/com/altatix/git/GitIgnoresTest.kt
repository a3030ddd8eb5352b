/*
 * Tests that `GitIgnores` applies the rules from root and nested .gitignore files without a git
 * repository. It covers negation, anchored and folder-only patterns, rules scoped to a subfolder,
 * the check for files below an ignored folder, and the caching of rules until `forget` is called.
 */
package com.altatix.git

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class GitIgnoresTest {

    @TempDir
    lateinit var root: Path

    @Test
    fun `git's rules from the root and nested ignore files, without a repository`() {
        root.resolve(".gitignore").writeText("*.log\n!keep.log\nbuild/\n/top.txt\n")
        root.resolve("sub").createDirectories().resolve(".gitignore").writeText("secret.txt\n!again.log\n")
        val ignores = GitIgnores(root)
        fun ignored(path: String, directory: Boolean = false) = ignores.ignored(root.resolve(path), directory)
        // `/top.txt` is anchored to the root, so `sub/top.txt` is kept. `secret.txt` applies only
        // under `sub`. `!again.log` in `sub` overrides the root's `*.log`.
        val rules = mapOf(
            "a.log" to true, "keep.log" to false, "sub/again.log" to false,
            "top.txt" to true, "sub/top.txt" to false,
            "sub/secret.txt" to true, "secret.txt" to false,
        )
        assertEquals(rules, rules.mapValues { ignored(it.key) })
        // Folder-only: a folder named build is ignored, a file of that name is not.
        assertEquals(listOf(true, false), listOf(ignored("sub/build", true), ignored("sub/build")))
        // An ignored file is not in an ignored folder; anything below an ignored folder is.
        assertEquals(false, ignores.inIgnoredFolder(root.resolve("x/a.log"), false))
        // `keep.log` is negated, but it lies below the ignored `build/` folder, so it still counts
        // as being in an ignored folder.
        assertEquals(true, ignores.inIgnoredFolder(root.resolve("build/deep/keep.log"), false))
        // Rules are kept until forgotten.
        root.resolve(".gitignore").writeText("")
        // The old rules still apply after the file is emptied, because they are cached.
        assertEquals(true, ignored("a.log"))
        ignores.forget()
        assertEquals(false, ignored("a.log"))
    }
}
