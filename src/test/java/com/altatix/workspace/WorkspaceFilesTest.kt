/*
 * Exercises the manager's file, folder, snippet and repository calls on one Shop copy in a temp
 * folder, committed to Git on branch main, with an empty nested repository at libs/extra on branch
 * trunk. The companion opens it once before all tests and closes it after, so manager and folder
 * are shared and whatever one test writes (Coupon.kt, logo.png, big.txt, node_modules) stays for
 * the rest. Each test wraps its body in runBlocking because the manager's calls suspend.
 */
package com.altatix.workspace

import com.altatix.client.response.DirsResponse
import com.altatix.client.response.FileChangeResponse
import com.altatix.client.response.git.GitRepositoriesResponse
import com.altatix.client.response.git.GitRepositoryResponse
import com.altatix.git.GitScopes
import com.altatix.workspace.Shop.CART
import com.altatix.workspace.Shop.LEDGER
import com.altatix.workspace.Shop.MAIN
import com.altatix.workspace.Shop.OTHER
import com.altatix.workspace.Shop.PRICES
import com.altatix.workspace.Shop.TEST
import com.altatix.workspace.watch.ChangeFeed
import com.altatix.workspace.watch.Watching
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** Files, folders, snippets, repositories and caches through the manager, on one shop folder in Git opened once. */
class WorkspaceFilesTest {

    @Test
    fun `tree follows the change feed, file refuses what it must, files, isIndexed and changed read the index`() = runBlocking {
        // followChanges subscribes the manager to this feed, with the lambda handing it the
        // Watching for the folder.
        val feed = ChangeFeed()
        val watching = Watching(folder)
        m.followChanges(feed) { watching }
        // Files come in plain path-string order, so java/legacy precedes kotlin/other and
        // shop/Cart and shop/Main precede shop/prices; the empty libs/extra adds none.
        assertEquals(listOf(LEDGER, OTHER, CART, MAIN, PRICES, TEST), m.tree()!!.files)
        val coupon = "src/main/kotlin/shop/Coupon.kt"
        Shop.write(folder, coupon, "class Coupon")
        // Kept until the feed tells of the change, then patched.
        assertFalse(coupon in m.tree()!!.files)
        feed.publish(listOf(FileChangeResponse(coupon, "created", false)))
        assertTrue(coupon in m.tree()!!.files)
        // changed counts the applied changes: the single created event gives 1.
        assertEquals(1L, m.changed)
        assertEquals("class Coupon\n", m.file(coupon).decodeToString())
        // The feed updates the tree but not the index, so Coupon.kt is readable yet not indexed,
        // and files(), read from the index, still lists the original six.
        assertEquals(listOf(false, true), listOf(m.isIndexed(coupon), m.isIndexed(CART)))
        assertEquals(listOf(LEDGER, OTHER, CART, MAIN, PRICES, TEST), m.files()!!.map { it.path })
        assertEquals(21, m.files()!!.single { it.path == CART }.lines)
        // This lands beside the shop folder, outside it, which is why the companion deletes the
        // parent.
        Shop.write(folder, "../secret.txt", "no")
        Files.write(folder.resolve("logo.png"), byteArrayOf(1, 0, 2))
        Files.write(folder.resolve("big.txt"), ByteArray(2_000_001) { 'a'.code.toByte() })
        // A path leaving the folder and one inside .git both give 404, a file with a zero byte
        // 415, and one of 2,000,001 bytes 413; each path is its assertion's message.
        val refused = listOf("../secret.txt", ".git/HEAD", "logo.png", "big.txt")
            .map { assertFailsWith<WorkspaceException>(it) { m.file(it) }.status }
        assertEquals(listOf(404, 404, 415, 413), refused)
        // With binary set the same logo comes back as its three raw bytes.
        assertEquals(3, m.file("logo.png", binary = true).size)
        Shop.write(folder, LEDGER, "package legacy;")
        // Only the rewritten Ledger is reported: Cart is unchanged and Coupon.kt, never indexed,
        // is not listed.
        assertEquals(setOf(LEDGER), m.index.changed(listOf(LEDGER, CART, coupon)))
    }

    @Test
    fun `dirs lists child folders and project markers, createProjectFolder makes or reuses an empty folder`() = runBlocking {
        // node_modules/left is made so the listing below shows it skipped, leaving only libs and
        // src.
        Files.createDirectories(folder.resolve("node_modules/left"))
        val home = System.getProperty("user.home")
        val real = folder.toRealPath()
        // The fields are the real path, its parent, the user's home, the child folders and whether
        // a project marker is present, true at the shop root and false in src.
        assertEquals(DirsResponse(real.toString(), real.parent.toString(), home, listOf("libs", "src"), true), m.dirs(folder.toString()))
        // A null path lists the open folder.
        assertEquals(m.dirs(folder.toString()), m.dirs(null))
        assertFalse(m.dirs("$folder/src")!!.hasProjectMarker)
        // "~" expands to the home folder, compared after resolving links.
        assertEquals(Path.of(home).toRealPath().toString(), m.dirs("~")!!.path)
        assertEquals(404, assertFailsWith<WorkspaceException> { m.dirs("$folder/nope") }.status)
        // The name is trimmed and the folder made beside the shop; a second call with the bare
        // name reuses it while it is empty, and "../app" is a bad name, 400.
        val made = m.createProjectFolder(real.parent, " app ")!!
        assertEquals(real.parent.resolve("app"), made)
        assertEquals(made, m.createProjectFolder(real.parent, "app"))
        assertEquals(400, assertFailsWith<WorkspaceException> { m.createProjectFolder(real.parent, "../app") }.status)
    }

    @Test
    fun `parseSnippet gives the graph of a Kotlin or HTML snippet and refuses an unknown language or empty source`() = runBlocking {
        // Kotlin snippet ids use Snippet.kt as their file, and b() called inside a() becomes one
        // edge from a() to b().
        val kotlin = m.parseSnippet("kotlin", "fun a() { b() }\nfun b() = 1")!!
        assertEquals(listOf("a()", "b()"), kotlin.nodes.map { it.label })
        assertEquals(listOf("Snippet.kt#a()" to "Snippet.kt#b()"), kotlin.edges.map { it.from to it.to })
        val html = m.parseSnippet("html", "<html><script>\nfunction a() { b() }\nfunction b() {}\n</script></html>")!!
        assertEquals(listOf("a() 2", "b() 3"), html.nodes.map { "${it.label} ${it.startLine}" })
        assertEquals(listOf("call"), html.edges.map { it.type })
        // An unknown language and a blank source are both 400, told apart by the message.
        val refused = listOf("cobol" to "x", "kotlin" to " ").map { (language, source) ->
            assertFailsWith<WorkspaceException> { m.parseSnippet(language, source) }.let { it.status to it.message }
        }
        assertEquals(listOf(400 to "Unsupported language", 400 to "Source is empty"), refused)
    }

    @Test
    fun `GitRepositoryChoice lists the repositories under the folder and chooses one`() = runBlocking {
        val choice = GitRepositoryChoice(m, GitScopes)
        // The root repository has an empty path, the folder's name and branch main; the nested one
        // is found under libs/extra on branch trunk although it has no commits.
        val all = listOf(GitRepositoryResponse("", folder.fileName.toString(), "main"), GitRepositoryResponse("libs/extra", "extra", "trunk"))
        // With nothing chosen the root is current; choose returns the full list with the new
        // choice, null goes back to the root, and an unknown path is 404.
        assertEquals(GitRepositoriesResponse("", all), choice.repositories())
        assertEquals(GitRepositoriesResponse("libs/extra", all), choice.choose("libs/extra"))
        assertEquals("", choice.choose(null).chosen)
        assertEquals(404, assertFailsWith<WorkspaceException> { choice.choose("nope") }.status)
        // A manager with no folder open has no repositories and answers 404.
        DefaultWorkspaceManager().use { none ->
            assertEquals(404, assertFailsWith<WorkspaceException> { GitRepositoryChoice(none, GitScopes).repositories() }.status)
        }
    }

    companion object {
        private lateinit var folder: Path
        private lateinit var m: DefaultWorkspaceManager

        @JvmStatic
        @BeforeAll
        fun open() {
            // The shop is a subfolder of the temp folder, whose other entries are what tests write
            // beside it.
            folder = Shop.into(Files.createTempDirectory("files").resolve("shop"), git = true)
            // An empty repository, closed at once, gives the chooser a second one to find.
            Git.init().setDirectory(folder.resolve("libs/extra").toFile()).setInitialBranch("trunk").call().close()
            m = DefaultWorkspaceManager()
            runBlocking { m.open(folder) }
        }

        @JvmStatic
        @AfterAll
        fun close() {
            m.close()
            // The parent is deleted, not just the folder, because ../secret.txt and app were made
            // there.
            folder.parent.toFile().deleteRecursively()
        }
    }
}
