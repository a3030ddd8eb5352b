/*
 * Runs every agent tool through AgentTool.call on a fixture of its own, opened once: a shop whose
 * PriceList shares Cart's package, a Kotlin and a Java Receipt, a 230-line report, a notes file
 * and two commits of Cart.kt. call turns named arguments into a JSON tree, runs the tool and
 * returns its text with the summary and locations outputs, and symbolId finds ids through the
 * manager. Map tools get shopMap or a supplier of null, Git tools a supplier of the folder root,
 * and a refusal arrives as a thrown SessionRefusal whose message mostly ends in a Next: hint.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.TestFinder
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Every tool through AgentTool.call, on one folder opened once: a small shop in Kotlin and Java, a test, a Git history. */
class AgentToolsTest {

    @Test
    fun `read_code reads by id and by lines, and cuts a long body at 200 lines`() = runBlocking {
        val total = symbolId("Cart.total")
        val byId = call(ReadCodeTool(manager), "id" to total)
        // Lines of CART_TEXT count from one, so total spans 5-14; numbers are padded to the width
        // of the largest, so 7 shows as " 7".
        assertContains(byId.text, "$CART:5-14")
        assertContains(byId.text, " 7 |         for (item in items) {")
        // One location, for the symbol read.
        assertEquals(listOf(CodeLocation(CART, 5, 14, "shop.Cart.total")), byId.locations)

        val lines = call(ReadCodeTool(manager), "file" to CART, "start_line" to 3, "end_line" to 4)
        assertEquals("$CART:3-4 (kotlin)\n3 | class Cart(private val prices: PriceList) {\n4 | ", lines.text)
        assertEquals("Cart.kt · lines 3-4", lines.summary)

        val long = call(ReadCodeTool(manager), "id" to symbolId("report"))
        assertContains(long.text, "\n202 |     println(199)\n\nNext: ")
        assertContains(long.text, "Next: this was cut at 200 lines. Read on with file=$REPORT, start_line=203")
    }

    @Test
    fun `find_symbol lists declarations narrowed by kind`() = runBlocking {
        val types = call(FindSymbolTool(manager), "name" to "Cart", "kind" to "type")
        // Kind type returns only the class, not its function total.
        assertContains(types.text, "- class Cart · $CART:3-19 · symbol_id=")
        assertTrue("Cart.total" !in types.text)
        val functions = call(FindSymbolTool(manager), "name" to "total", "kind" to "function")
        // Kind function finds the one total, and its location covers the declaration line only.
        assertContains(functions.text, "1 declaration matching \"total\"")
        assertEquals("Cart.total", functions.summary)
        assertEquals(listOf(CodeLocation(CART, 5, 5, "Cart.total")), functions.locations)
    }

    @Test
    fun `find_references gives call sites with their use, loops, branches and chains, and callees`() = runBlocking {
        val callers = call(FindReferencesTool(manager), "symbol_id" to "$PRICES:4", "direction" to "callers")
        // A caller entry gives owner and function, the caller's id, the call line and what happens
        // to the result, then the call's source line with its number.
        assertContains(callers.text, "- Cart.total() · symbol_id=${symbolId("Cart.total")} · $CART:9 · " +
            "result stored in cost, inside a loop, inside a branch, resolved by exact\n    9 | val cost = prices.price(item)")
        // Chains read from the top caller down to the target.
        assertContains(callers.text, "- .main() → Cart.checkout() → Cart.total() → PriceList.price()")
        assertEquals(listOf(CodeLocation(CART, 9, 9, "Cart.total()")), callers.locations)

        // A Class.member name also serves as symbol_id; main ignores checkout's result.
        val checkout = call(FindReferencesTool(manager), "symbol_id" to "Cart.checkout", "direction" to "callers")
        assertContains(checkout.text, "result unused")
        val callees = call(FindReferencesTool(manager), "symbol_id" to "Cart.checkout", "direction" to "callees")
        assertContains(callees.text, "- Cart.total() · $CART:5-14 · symbol_id=${symbolId("Cart.total")} · called at $CART:17")
        assertEquals("1 callee of checkout()", callees.summary)
    }

    @Test
    fun `find_tests finds tests named after a file and tests that mention a name`() = runBlocking {
        val tool = FindTestsTool(TestFinder(manager.index))
        // A path finds test files named after the file's class.
        val named = call(tool, "path" to CART)
        assertContains(named.text, "Test files named after Cart:\n- $CART_TEST")
        val mentioning = call(tool, "name" to "PriceList")
        // Each mention shows its line number and its text without indent.
        assertContains(mentioning.text, "Test files that mention PriceList:\n- $CART_TEST\n    8: assertEquals(5, Cart(PriceList()).total(listOf(\"apple\", \"\")))")
        assertEquals("1 test files for PriceList", mentioning.summary)
        // Finding nothing is an answer, not a refusal.
        assertContains(call(tool, "name" to "Invoice").text, "No test file is named after Invoice")
    }

    @Test
    fun `describe_class describes by symbol_id and by name, and refuses a name two classes share`() = runBlocking {
        val byId = call(DescribeClassTool(manager), "symbol_id" to symbolId("PriceList"))
        // PriceList is used from three places: main and the test construct it, resolved by name,
        // and total calls price, resolved exactly.
        assertContains(byId.text, "Used from outside (3), static links:")
        assertContains(byId.text, "- .main() constructs it at $MAIN:4 (name)\n- CartTest.skipsEmptyItems() constructs it at $CART_TEST:8 (name)\n- Cart.total() calls price at $CART:9 (exact)")
        val byName = call(DescribeClassTool(manager), "name" to "Cart")
        assertContains(byName.text, "class Cart · $CART:3-19")
        // Collaborators list the called members with a call count and the first call site.
        assertContains(byName.text, "- PriceList: price() (1 call, first at $CART:9)")
        assertContains(byName.text, "Cart.checkout")
        // Receipt is declared in shop and in legacy, so the name alone is refused as ambiguous.
        val twice = assertFailsWith<SessionRefusal> { call(DescribeClassTool(manager), "name" to "Receipt") }
        assertContains(twice.message!!, "2 classes are named Receipt")
    }

    @Test
    fun `list_files lists one directory with counts`() = runBlocking {
        val top = call(ListFilesTool(manager))
        // With no path the top level shows src with its 7 source files and notes.txt marked not
        // source; the text is compared up to the Next hint.
        assertEquals("Top level: 1 directory, 1 file.\n- src/ (7 files)\n- notes.txt (not source)", top.text.substringBefore("\n\nNext:"))
        assertEquals("top level: 1 dirs, 1 files", top.summary)
        // A path with leading and trailing slashes is accepted and lists the files under it.
        assertContains(call(ListFilesTool(manager), "path" to "/src/main/kotlin/shop/").text, "- $CART\n")
    }

    @Test
    fun `outline_file lists declarations, with the map's summary when the caller has one`() = runBlocking {
        val plain = call(OutlineFileTool(manager), "file" to CART)
        // Five declarations in Cart.kt, one location each.
        assertContains(plain.text, "$CART declares 5:\n- class Cart · $CART:3-19")
        assertEquals("Cart.kt: 5 declarations", plain.summary)
        assertEquals(5, plain.locations.size)
        // Given a map, the tool first quotes the map's summary of the file.
        val mapped = call(OutlineFileTool(manager) { shopMap }, "file" to CART)
        assertTrue(mapped.text.startsWith("What it is for (written by a model from its outline): Adds up a cart.\n"))
    }

    @Test
    fun `search_code finds by name with excerpts`() = runBlocking {
        val found = call(SearchCodeTool(manager), "query" to "checkout", "limit" to 3)
        // checkout spans 16-18; excerpts show numbered source lines.
        assertContains(found.text, "1. $CART:16-18 · checkout (method, kotlin)")
        assertContains(found.text, "16 |     fun checkout(")
        // The summary names the three hits in order: checkout, main and the Main.kt file.
        assertEquals("3 hits: checkout, main, Main.kt", found.summary)
    }

    @Test
    fun `git_history blames lines with their commits and lists the file's recent ones`() = runBlocking {
        val blamed = call(GitHistoryTool { manager.root }, "path" to CART, "start_line" to 8, "end_line" to 10)
        assertContains(blamed.text, "Who last changed $CART lines 8-10 (git blame):")
        assertContains(blamed.text, "Ada: \"Price only named items\": lines 8-10")
        // The commit body is shown indented under its subject.
        assertContains(blamed.text, "    An empty name has no price.")
        assertContains(blamed.text, "Recent commits to $CART:")
        assertEquals("1 commit behind $CART:8", blamed.summary)
        val recent = call(GitHistoryTool { manager.root }, "path" to CART)
        // Without a line range only the file's recent commits are listed, both of them.
        assertEquals("2 recent commits to $CART", recent.summary)
    }

    @Test
    fun `git_log lists commits newest first with their files`() = runBlocking {
        val log = call(GitLogTool { manager.root }, "limit" to 5)
        // The newest commit comes first, with its body and the files it touched, before the next
        // "- " entry.
        assertContains(log.text, "Ada: \"Price only named items\"\n    An empty name has no price.\n    files: $CART\n- ")
        assertEquals("2 commits to the repository", log.summary)
    }

    @Test
    fun `git_show resolves a short sha and shows its diff of a file`() = runBlocking {
        // A seven-character prefix is resolved to the full id, and the summary shows eight
        // characters.
        val shown = call(GitShowTool { manager.root }, "sha" to second.take(7), "path" to CART)
        assertContains(shown.text, "$second ")
        assertContains(shown.text, "+            if (item.isNotEmpty()) {")
        assertEquals("${second.take(8)} on $CART", shown.summary)
    }

    @Test
    fun `the map tools answer from the caller's map`() = runBlocking {
        val map = { shopMap }
        // Each map tool answers with shopMap's text, compared before the Next hint where one is
        // added.
        assertEquals("Layers: app, domain.", call(DescribeArchitectureTool(map)).text.substringBefore("\n\nNext:"))
        assertEquals("Role of Cart.kt", call(DescribeArchitectureTool(map), "file" to CART).summary)
        assertEquals("Sales: carts and prices.", call(DescribeDomainsTool(map)).text)
        assertEquals("Impact of one function", call(DescribeImpactTool(map), "symbol_id" to "x").summary)
        assertContains(call(DescribeImpactTool(map)).text, "Main.kt reaches Cart.kt.")
        assertEquals("Start here: rules", call(DescribeStartHereTool(map), "section" to "rules").summary)
        // findByRole's listing is followed by a hint to outline_file.
        assertContains(call(FindByRoleTool(map), "query" to "prices items").text, "$PRICES\n\nNext: outline_file")
        // Summaries name files by their last path segment.
        assertEquals("Path from Main.kt to PriceList.kt", call(FindPathTool(map), "from" to MAIN, "to" to PRICES).summary)
    }

    @Test
    fun `refusals say what to do next`() = runBlocking {
        // A map supplier that gives null makes every map tool refuse with one message; the same
        // arguments go to all six.
        val none = { null }
        for (tool in listOf(DescribeArchitectureTool(none), DescribeDomainsTool(none), DescribeImpactTool(none),
            DescribeStartHereTool(none), FindByRoleTool(none), FindPathTool(none))) {
            val refusal = assertFailsWith<SessionRefusal>(tool.name) { call(tool, "query" to "q", "from" to MAIN, "to" to CART) }
            assertEquals("The codebase map is not available here.\nNext: list_files and describe_class show the structure instead.", refusal.message)
        }
        // A temp folder outside Git, for the Git tools to refuse.
        val plain = Files.createTempDirectory("plain")
        val refused = listOf(
            // Missing arguments.
            FindTestsTool(TestFinder(manager.index)) to arrayOf(),
            SearchCodeTool(manager) to arrayOf(),
            // Unknown ids, names and paths.
            ReadCodeTool(manager) to arrayOf("id" to "nothing#here"),
            FindReferencesTool(manager) to arrayOf("symbol_id" to "Nowhere.nothing", "direction" to "callers"),
            DescribeClassTool(manager) to arrayOf("name" to "Invoice"),
            OutlineFileTool(manager) to arrayOf("file" to "src/Nope.kt"),
            ListFilesTool(manager) to arrayOf("path" to "nope"),
            DescribeArchitectureTool { shopMap } to arrayOf("file" to "src/Nope.kt"),
            GitHistoryTool { manager.root } to arrayOf("path" to "src/Nope.kt", "start_line" to 1),
            GitShowTool { manager.root } to arrayOf("sha" to "0000000", "path" to CART),
            // No folder open, or one outside Git.
            GitHistoryTool { null } to arrayOf("path" to CART),
            GitHistoryTool { plain } to arrayOf("path" to CART),
            GitLogTool { plain } to arrayOf(),
        )
        // Each listed case must refuse with a message carrying a Next hint; the tool's name labels
        // a failure.
        for ((tool, args) in refused) {
            val refusal = assertFailsWith<SessionRefusal>(tool.name) { call(tool, *args) }
            assertContains(refusal.message!!, "\nNext: ", message = tool.name)
        }
        plain.toFile().deleteRecursively()
        // Some say only what is missing.
        for (tool in listOf(ReadCodeTool(manager), FindSymbolTool(manager), OutlineFileTool(manager), GitLogTool { null }, GitShowTool { manager.root })) {
            assertFailsWith<SessionRefusal>(tool.name) { call(tool) }
        }
    }

    companion object {
        /**
         * These paths differ from Shop's: PriceList sits in package shop beside Cart.
         */
        const val CART = "src/main/kotlin/shop/Cart.kt"
        const val PRICES = "src/main/kotlin/shop/PriceList.kt"
        const val MAIN = "src/main/kotlin/shop/Main.kt"
        const val REPORT = "src/main/kotlin/shop/Report.kt"
        const val CART_TEST = "src/test/kotlin/shop/CartTest.kt"

        private val CART_TEXT = """
            package shop

            class Cart(private val prices: PriceList) {

                fun total(items: List<String>): Int {
                    var sum = 0
                    for (item in items) {
                        if (item.isNotEmpty()) {
                            val cost = prices.price(item)
                            sum += cost
                        }
                    }
                    return sum
                }

                fun checkout(items: List<String>): Int {
                    return total(items)
                }
            }
        """.trimIndent()

        private lateinit var folder: Path
        private lateinit var manager: DefaultWorkspaceManager
        /**
         * Full id of the second commit, set in open.
         */
        private lateinit var second: String

        /** The map a caller hands in: what a model wrote about the fixture's files. */
        private val shopMap = object : ProjectMapFacts {
            override suspend fun architecture() = "Layers: app, domain."
            override suspend fun fileRole(path: String) = if (path == CART) "domain layer, called by Main.kt" else null
            override suspend fun findByRole(query: String, limit: Int) = "- $PRICES"
            override suspend fun summary(path: String) = "Adds up a cart."
            override suspend fun startHere(section: String?) = "Rules: prices are whole numbers."
            override suspend fun impact(symbolId: String?) = "Main.kt reaches Cart.kt."
            override suspend fun domains() = "Sales: carts and prices."
            // The path joins the two ends through Cart.kt.
            override suspend fun path(from: String, to: String) = "$from → $CART → $to"
        }

        /**
         * Same as Shop.write but relative to this fixture's folder.
         */
        private fun write(path: String, text: String) =
            folder.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")

        @JvmStatic
        @BeforeAll
        fun open() {
            folder = Files.createTempDirectory("tools")
            // The first commit prices every item; the second wraps lines 8-10 in a check.
            val lines = CART_TEXT.lines()
            write(CART, (lines.take(7) + lines.subList(8, 10).map { it.removePrefix("    ") } + lines.drop(11)).joinToString("\n"))
            write(PRICES, "package shop\n\nclass PriceList {\n    fun price(item: String): Int = item.length\n}")
            write(MAIN, "package shop\n\nfun main() {\n    val cart = Cart(PriceList())\n    cart.checkout(listOf(\"apple\"))\n}")
            // Two classes named Receipt, one Kotlin and one Java, for the ambiguous-name refusal.
            write("src/main/kotlin/shop/Receipt.kt", "package shop\n\nclass Receipt(val total: Int)")
            write("src/main/java/legacy/Receipt.java", "package legacy;\n\npublic class Receipt {\n    int total;\n}")
            // 230 println lines make report longer than read_code's 200-line cut.
            write(REPORT, "package shop\n\nfun report() {\n" + (1..230).joinToString("") { "    println($it)\n" } + "}")
            write(CART_TEST, """
                package shop

                import kotlin.test.Test
                import kotlin.test.assertEquals

                class CartTest {
                    @Test fun skipsEmptyItems() {
                        assertEquals(5, Cart(PriceList()).total(listOf("apple", "")))
                    }
                }
            """)
            // A non-source file, listed but not counted as source.
            write("notes.txt", "Prices are whole numbers.")
            Git.init().setDirectory(folder.toFile()).setInitialBranch("main").call().use { git ->
                val ada = PersonIdent("Ada", "ada@example.com")
                git.add().addFilepattern("src").addFilepattern("notes.txt").call()
                git.commit().setMessage("Add the shop").setAuthor(ada).setCommitter(ada).setSign(false).call()
                write(CART, CART_TEXT)
                git.add().addFilepattern(CART).call()
                second = git.commit().setMessage("Price only named items\n\nAn empty name has no price.")
                    .setAuthor(ada).setCommitter(ada).setSign(false).call().name
            }
            // Opened after both commits, so the index sees the final Cart.
            manager = DefaultWorkspaceManager()
            runBlocking { manager.open(folder) }
        }

        @JvmStatic
        @AfterAll
        fun close() {
            manager.close()
            folder.toFile().deleteRecursively()
        }

        /**
         * Searches by the part after the dot and keeps the hit whose name matches and whose owner
         * is the part before it; with no dot, as in "report", substringBefore returns its default,
         * the hit's own owner, so any owner passes; first throws when nothing matches.
         */
        private suspend fun symbolId(name: String): String =
            manager.symbols(name.substringAfter('.'), 20).orEmpty()
                .first { it.name == name.substringAfter('.') && (it.owner == name.substringBefore('.', it.owner)) }.id

        /**
         * The arguments become a JSON object tree through the shared mapper; a null result fails
         * at !!, and single needs exactly one summary and one locations output.
         */
        private suspend fun call(tool: AgentTool, vararg args: Pair<String, Any>): Answer {
            val result: ToolResult = tool.call(ToolCall(Json.mapper.valueToTree(mapOf(*args))))!!
            @Suppress("UNCHECKED_CAST")
            return Answer(result.text, result.outputs.single { it.name == "summary" }.value as String,
                result.outputs.single { it.name == "locations" }.value as List<CodeLocation>)
        }
    }

    /** What a tool gave: the model's text and the two outputs. */
    class Answer(val text: String, val summary: String, val locations: List<CodeLocation>)
}
