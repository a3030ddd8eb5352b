/*
 * Builds a JGit repository with two commits from fixed authors at fixed times, plus one
 * uncommitted edit. It then checks `GitRepository`'s blame, log, commits, show, resolve and
 * branch. It also checks `GitScopes`, which finds nested repositories under a root and lets one be
 * chosen as the active scope. `repository()` returns Ann's and Bob's shas so each assertion can
 * name the commit it expects.
 */
package com.altatix.git

import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.io.TempDir

class GitRepositoryTest {

    @TempDir
    lateinit var root: Path

    /** src/a.txt and b.txt by Ann, then a.txt line 2 by Bob, then line 3 edited and not committed. */
    private fun repository(): Pair<String, String> = Git.init().setDirectory(root.toFile()).setInitialBranch("main").call().use { git ->
        fun commit(name: String, second: Long, message: String): String {
            // Staging "." adds every file, including new ones, before each commit.
            git.add().addFilepattern(".").call()
            // The same identity serves as author and committer, in UTC, so commit times are fixed
            // by the epoch seconds given.
            val who = PersonIdent(name, "$name@example.com", Instant.ofEpochSecond(second), ZoneOffset.UTC)
            return git.commit().setAuthor(who).setCommitter(who).setMessage(message).call().name
        }
        root.resolve("src").createDirectories().resolve("a.txt").writeText("one\ntwo\nthree\n")
        root.resolve("b.txt").writeText("b\n")
        val ann = commit("Ann", 1_000_000_000, "Start")
        root.resolve("src/a.txt").writeText("one\nTWO\nthree\n")
        val bob = commit("Bob", 1_100_000_000, "Shout two\n\nBecause it matters.")
        root.resolve("src/a.txt").writeText("one\nTWO\n3\n")
        ann to bob
    }

    @Test
    fun `blame names the commits behind each line and marks the uncommitted one`() {
        val (ann, bob) = repository()
        // Opened from a subfolder: paths are relative to it.
        GitRepository.shared(root.resolve("src"))!!.use { git ->
            val blamed = git.blame("a.txt", 1, 9)!!
            assertEquals(listOf(ann, bob, null), blamed.map { it.sha })
            assertEquals(listOf(listOf(1), listOf(2), listOf(3)), blamed.map { it.lines })
            assertEquals("Bob", blamed[1].author)
            // Time is in milliseconds: 1_100_000_000 seconds times 1000.
            assertEquals(1_100_000_000_000, blamed[1].time)
            // The body is the message after the blank line; the subject is the part before it.
            assertEquals("Because it matters.", blamed[1].body)
            // A file that is not in the repository gives null rather than an exception.
            assertNull(git.blame("missing.txt", 1, 1))
        }
    }

    @Test
    fun `log and commits of a path and of the whole repository`() {
        val (ann, bob) = repository()
        GitRepository.find(root)!!.use { git ->
            assertEquals(listOf(bob, ann), git.commits("src/a.txt", 10).map { it.sha })
            assertEquals(listOf(ann), git.log("b.txt", 5).map { it.sha })
            // An empty path means the whole repository.
            val all = git.commits("", 10)
            assertEquals(listOf(bob, ann), all.map { it.sha })
            assertEquals(listOf(listOf("src/a.txt"), listOf("b.txt", "src/a.txt")), all.map { it.files })
            assertEquals("Shout two", all[0].subject)
            // A limit of 1 keeps only the newest commit.
            assertEquals(listOf(bob), git.commits("", 1).map { it.sha })
        }
    }

    @Test
    fun `show gives the diff of a touched file only, and resolve takes a short sha`() {
        val (_, bob) = repository()
        GitRepository.shared(root)!!.use { git ->
            assertEquals(bob, git.resolve(bob.take(7))?.sha)
            assertNull(git.resolve("0000000"))
            val shown = git.show(bob, "src/a.txt")!!
            assertTrue("-two\n+TWO" in shown.diff!!, shown.diff)
            // For a file the commit did not touch, `show` returns a result whose diff is null.
            assertNull(git.show(bob, "b.txt")!!.diff)
        }
        assertEquals("main", GitRepository.find(root)!!.use { it.branch() })
    }

    @Test
    fun `scopes find nested repositories and refuse an unknown one`() {
        repository()
        // Two nested repositories are created, one under `libs` and one under `node_modules`.
        for (dir in listOf("libs/inner", "node_modules/dep")) Git.init().setDirectory(root.resolve(dir).toFile()).call().close()
        GitScopes.refresh(root)
        // Repository ids are relative to the root, with the root itself as "". The one under
        // `node_modules` is not listed.
        assertEquals(listOf("", "libs/inner"), GitScopes.repositories(root))
        assertEquals("", GitScopes.scope(root)?.id)
        GitScopes.choose(root, "libs/inner")
        assertEquals("libs/inner", GitScopes.scope(root)?.id)
        // Choosing an id that is not listed throws.
        assertFailsWith<IllegalArgumentException> { GitScopes.choose(root, "node_modules/dep") }
        // Choosing null restores the root as the scope.
        GitScopes.choose(root, null)
        assertEquals("", GitScopes.scope(root)?.id)
        // The name is the last segment of the repository's id.
        assertEquals("inner", GitRepositories.nameOf(root, "libs/inner"))
    }
}
