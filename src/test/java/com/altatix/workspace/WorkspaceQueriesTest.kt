package com.altatix.workspace

import com.altatix.client.response.ClassCollaborator
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ReferenceSite
import com.altatix.logindexer.OriginQuery
import com.altatix.testindexer.IndexedTest
import com.altatix.testindexer.IndexedTests
import com.altatix.workspace.Shop.ADDS
import com.altatix.workspace.Shop.CART
import com.altatix.workspace.Shop.CHECKOUT
import com.altatix.workspace.Shop.LEDGER
import com.altatix.workspace.Shop.MAIN
import com.altatix.workspace.Shop.MAIN_FN
import com.altatix.workspace.Shop.OTHER
import com.altatix.workspace.Shop.PRICE
import com.altatix.workspace.Shop.PRICES
import com.altatix.workspace.Shop.TEST
import com.altatix.workspace.Shop.TOTAL
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

/** The query jobs through the manager, on one shop folder opened once. */
class WorkspaceQueriesTest {

    @Test
    fun `graph, node, edges and GraphQueries read the open folder's graph`() = runBlocking {
        assertEquals(8, m.graph().nodes.size)
        // A node's label is the short callable with empty parentheses and its owner the enclosing
        // class.
        assertEquals("total()" to "Cart", m.node(TOTAL)!!.let { it.label to it.owner })
        // Incoming edges reach total from checkout and the test; outgoing ones include both a call
        // and a data edge, from the price call whose result is stored.
        assertEquals(setOf(CHECKOUT, ADDS), m.edges(TOTAL, outgoing = false).map { it.from }.toSet())
        assertEquals(setOf("call", "data"), m.edges(TOTAL, outgoing = true).map { it.type }.toSet())
        val q = GraphQueries(m)
        // The summary counts 8 nodes, 9 edges and 6 files; Cart.kt alone holds 3 nodes, its
        // constructor, total and checkout.
        assertEquals(listOf(8, 9, 6), q.summary().let { listOf(it.nodes, it.edges, it.files) })
        assertEquals(3, q.counts().counts[CART])
        // functions takes a path prefix, an empty name filter and a limit of 2: matches counts all
        // 5 callables under shop, Cart's 3 plus main and price, but only the first two come back.
        val shop = q.functions(null, "src/main/kotlin/shop", "", 2)
        assertEquals(5 to listOf("$CART#shop.Cart.Cart(PriceList)", TOTAL), shop.matches to shop.nodes.map { it.id })
        // The lower-case query still matches PriceList in both ids, so the name filter ignores
        // case.
        assertEquals(listOf("$OTHER#other.cheapest(PriceList)", PRICE), q.functions(null, "", "pricelist", 9).nodes.map { it.id })
        // Unknown ids are dropped, and each found node carries its source text.
        assertEquals(listOf("fun price(item: String): Int = item.length"), q.nodes(listOf(PRICE, "nope")).map { it.source })
        // around gives direct neighbours both ways: callers checkout and the test, callee price.
        assertEquals(setOf(CHECKOUT, ADDS, PRICE), q.around(TOTAL)!!.neighbours.map { it.id }.toSet())
        // neighbourhood lists the start, then its callee, then its callers; with 2 only the first
        // two of that order remain.
        assertEquals(listOf(TOTAL, PRICE, CHECKOUT, ADDS), q.neighbourhood(TOTAL)!!.nodes.map { it.id })
        assertEquals(listOf(TOTAL, PRICE), q.neighbourhood(TOTAL, 2)!!.nodes.map { it.id })
        assertNull(q.around("nope"))
    }

    @Test
    fun `search finds the exact name first, then paths, then words`() = runBlocking {
        // The chunk with the exact name leads, then files whose path holds "price", in path order,
        // up to the limit of 3.
        assertEquals(listOf("chunk:$PRICE", "file:$OTHER", "file:$PRICES"), m.search("price", 3)!!.hits.map { it.id })
        // For Ledger the class chunk comes before the file.
        assertEquals(listOf("chunk:$LEDGER#legacy.Ledger", "file:$LEDGER"), m.search("Ledger", 2)!!.hits.map { it.id })
        // Words match inside identifiers: isNotEmpty holds "not" and "empty".
        assertEquals(TOTAL, m.search("not empty")!!.hits.first().symbolId)
    }

    @Test
    fun `code reads a symbol or a chunk, lines a span, sources the snippets`() = runBlocking {
        val total = m.code(TOTAL)!!
        // Lines count from one and span the whole function, header to closing brace.
        assertEquals(listOf(6, 15), listOf(total.startLine, total.endLine))
        assertEquals("shop.Cart.total" to "    fun total(items: List<String>): Int {", total.symbol to total.text.lines().first())
        // A cap of 3 lines stops at 8, the third line from 6, and marks the result truncated.
        val cut = m.code(TOTAL, 3)!!
        assertEquals(8 to true, cut.endLine to cut.truncated)
        // A chunk: prefix reads the search chunk, whose symbol is the bare name and whose text
        // keeps the line's indent.
        val chunk = m.code("chunk:$PRICE")!!
        assertEquals("price" to "    fun price(item: String): Int = item.length", chunk.symbol to chunk.text)
        // Both ends are inclusive and the lines join without a trailing newline.
        assertEquals("import shop.prices.PriceList\n\nclass Cart(private val prices: PriceList) {", m.lines(CART, 3, 5)!!.text)
        assertNull(m.lines("src/Nope.kt", 1, 2))
        assertNull(m.code("nope"))
        // Unknown ids are left out of the map, and each source comes without its leading indent,
        // unlike the chunk text above.
        assertEquals(mapOf(PRICE to "fun price(item: String): Int = item.length"), m.sources(listOf(PRICE, "nope")))
    }

    @Test
    fun `symbols rank by name, definitions follow imports and packages, names resolve near a file`() = runBlocking {
        // The exact name comes first, then longer names starting with it (the Cart field prices
        // and the two PriceList classes), and last addsPrices, which holds it mid-name.
        assertEquals(listOf("price", "prices", "PriceList", "PriceList", "addsPrices"), m.symbols("Price")!!.map { it.name })
        // A dotted query narrows by owner.
        assertEquals(listOf(TOTAL), m.symbols("Cart.total")!!.map { it.id })
        // From Cart.kt the name follows its import to shop.prices; from other/PriceList.kt the
        // file's own package wins; with no file both come back in path order.
        assertEquals(listOf(PRICES), m.definitions("PriceList", CART)!!.map { it.file })
        assertEquals(listOf(OTHER), m.definitions("PriceList", OTHER)!!.map { it.file })
        assertEquals(listOf(OTHER, PRICES), m.definitions("PriceList", null)!!.map { it.file })
        // zz resolves to nothing and is absent from the map instead of mapped to null.
        val resolved = m.resolveNames(listOf("Cart.checkout", "PriceList", "zz"), listOf(CART))!!
        assertEquals(mapOf("Cart.checkout" to CHECKOUT, "PriceList" to "$PRICES#shop.prices.PriceList"), resolved.mapValues { it.value.id })
        // The outline is in source order: the class and its constructor, both named Cart, then the
        // prices property, total and checkout.
        assertEquals(listOf("Cart", "Cart", "prices", "total", "checkout"), m.outline(CART)!!.map { it.name })
        // Typing chec in Main.kt completes to checkout; the same prefix in the Java Ledger file
        // yields nothing.
        assertEquals(listOf(CHECKOUT), m.index.symbolsTyped("chec", MAIN, 5).map { it.id })
        assertEquals(emptyList(), m.index.symbolsTyped("chec", LEDGER, 5))
        // Members of Cart seen from Main.kt, up to 9: constructor, property and both functions.
        assertEquals(listOf("Cart", "prices", "total", "checkout"), m.index.membersOf("Cart", MAIN, 9).map { it.name })
        assertEquals("shop.prices", m.index.packageOf(PRICES))
    }

    @Test
    fun `classInfo gives members, who constructs and calls the class, and what it calls into`() = runBlocking {
        // classInfo takes the class's own id; a function id gives null.
        val cart = m.classInfo("$CART#shop.Cart")!!
        assertEquals("class Cart(private val prices: PriceList) {", cart.header!!.text)
        // These members leave out the prices property that the outline lists.
        assertEquals(listOf("Cart", "total", "checkout"), cart.members.map { it.name })
        // Constructions come before calls, each with the caller and one-based line: main makes a
        // Cart on 6 and calls checkout on 7, the test makes one and calls total on 8.
        assertEquals(
            listOf("constructs .main() 6", "constructs CartTest.addsPrices() 8", "calls .main() 7 checkout", "calls CartTest.addsPrices() 8 total"),
            cart.usedBy.map { "${it.kind} ${it.caller} ${it.line}" + if (it.kind == "calls") " ${it.member}" else "" },
        )
        assertEquals(listOf(ClassCollaborator("PriceList", 1, listOf("price()"), CART, 10)), cart.collaborators)
        // checkout is the one entry point; total, which checkout calls, is not.
        assertEquals(listOf(CHECKOUT), cart.entryPoints)
        assertNull(m.classInfo(TOTAL))
    }

    @Test
    fun `references tell what each call site does with the result, the caller chains and the callees`() = runBlocking {
        val price = m.references(PRICE)!!
        assertEquals(ReferenceSite(TOTAL, "Cart.total()", CART, 10, "val cost = prices.price(item)", "prices", "exact", "stored", "cost",
            inLoop = true, conditional = true), price.sites.single())
        // One chain per path from a top caller down to price: the test through total, and main
        // through checkout and total.
        assertEquals(listOf(listOf(ADDS, TOTAL, PRICE), listOf(MAIN_FN, CHECKOUT, TOTAL, PRICE)), price.chains.map { c -> c.map { it.id } })
        assertEquals("Its result is stored in a variable at 1.", price.summary[1])
        val total = m.references(TOTAL)!!
        // checkout returns total's result; the test discards it.
        assertEquals(listOf("returned", "unused"), total.sites.map { it.result })
        // Callees come with the line of the call.
        assertEquals(listOf(PRICE to 10), total.callees.map { it.id to it.line })
        // A class id has no references and gives null.
        assertNull(m.references("$CART#shop.Cart"))
    }

    @Test
    fun `a call on the first line of an expression body is returned, not unused`(@TempDir dir: Path) = runBlocking {
        Shop.write(dir, "A.kt", "fun a() = 1\nfun b() = a()")
        // A separate manager on a temp folder, its index file kept inside that folder.
        DefaultWorkspaceManager(indexFile = { dir.resolve("i/index.db") }).use { w ->
            w.open(dir)
            assertEquals("returned", w.references("A.kt#a()")!!.sites.single().result)
        }
    }

    @Test
    fun `a type link follows an explicit import over the own package, and a file's usages only its own type`(@TempDir dir: Path) = runBlocking {
        // Two Cart classes, in shop and legacy; Archive lives in legacy but imports shop.Cart, so
        // its field and parameter link to shop.Cart exactly, while Main in shop reaches it through
        // its own package.
        Shop.write(dir, "shop/Cart.java", "package shop;\n\npublic class Cart {}")
        Shop.write(dir, "legacy/Cart.java", "package legacy;\n\npublic class Cart {}")
        Shop.write(dir, "legacy/Archive.java", "package legacy;\n\nimport shop.Cart;\n\nclass Archive {\n    Cart last;\n    void keep(Cart cart) {}\n}")
        Shop.write(dir, "shop/Main.java", "package shop;\n\nclass Main {\n    void run(Cart cart) {}\n}")
        DefaultWorkspaceManager(indexFile = { dir.resolve("i/index.db") }).use { w ->
            w.open(dir)
            assertEquals(setOf("shop/Cart.java#shop.Cart exact"),
                w.typeLinks()!!.filter { it.from == "legacy/Archive.java" }.map { "${it.toId} ${it.confidence}" }.toSet())
            // Only shop's Cart has users, grouped by file; legacy's Cart, named in no other file,
            // has none.
            assertEquals(listOf("legacy/Archive.java", "shop/Main.java"), w.fileUsages("shop/Cart.java", false)!!.groups.map { it.file })
            assertEquals(emptyList(), w.fileUsages("legacy/Cart.java", false)!!.groups)
        }
    }

    @Test
    fun `callChain walks from an id, callChainAt from a position in a file`() = runBlocking {
        // Callers come first, nearest first, then main two levels up, then the callee price.
        assertEquals(listOf(TOTAL, CHECKOUT, ADDS, MAIN_FN, PRICE), m.callChain(TOTAL, null, "both")!!.nodes.map { it.id })
        // With a depth of 1 main is out of reach, and truncatedDepth says the walk stopped early.
        val near = m.callChain(TOTAL, 1, "callers")!!
        assertEquals(listOf(TOTAL, CHECKOUT, ADDS) to true, near.nodes.map { it.id } to near.truncatedDepth)
        // Line 19 is `return total(items)`: a call names its target; line 6 declares total.
        assertEquals(CHECKOUT, m.callChainAt(CART, 19, 16, false, 1, "callers")!!.nodes[1].id)
        assertEquals(listOf(TOTAL, PRICE), m.callChainAt(CART, 6, 9, true, null, "callees")!!.nodes.map { it.id })
        assertNull(m.callChainAt(CART, 19, 16, true, null, "both"))
        assertNull(m.callChainAt(CART, 0, 0, false, null, "both"))
    }

    @Test
    fun `fileUsages lists who uses a file or folder, typeLinks the type references, fileKinds each file's main type`() = runBlocking {
        val used = m.fileUsages(PRICES, false)!!
        // One group per using file in path order; each site gives the one-based line, the target
        // and how it is used: the constructor parameter type on Cart.kt 5, the price call on 10,
        // and the constructor calls in Main on 6 and the test on 8; imports are not sites.
        assertEquals(
            listOf("$CART:5 PriceList type", "$CART:10 PriceList.price() call", "$MAIN:6 PriceList() call", "$TEST:8 PriceList() call"),
            used.groups.flatMap { g -> g.sites.map { "${g.file}:${it.line} ${it.target} ${it.via}" } },
        )
        // 4 sites, 1 of them in a test file.
        assertEquals(listOf(4, 1), listOf(used.total, used.inTests))
        // A folder path with leading and trailing slashes and the folder flag set gives the same
        // groups.
        assertEquals(used.groups, m.fileUsages("/src/main/kotlin/shop/prices/", true)!!.groups)
        // other/PriceList.kt names its own PriceList, so it is no user of shop.prices.PriceList.
        assertEquals(listOf("$CART:3 import", "$CART:5 uses", "$MAIN:3 import", "$TEST:4 import"),
            m.typeLinks()!!.map { "${it.from}:${it.line} ${it.kind}" })
        // Every link resolves exactly to shop.prices.PriceList.
        assertEquals(setOf("$PRICES#shop.prices.PriceList exact"), m.typeLinks()!!.map { "${it.toId} ${it.confidence}" }.toSet())
        // Main.kt declares only a top-level function and has no entry.
        assertEquals(mapOf(LEDGER to "class", OTHER to "object", CART to "class", PRICES to "class", TEST to "class"), m.fileKinds())
    }

    @Test
    fun `structure lists a callable's parameters and blocks with their calls`() = runBlocking {
        val walk = m.structure(TOTAL)!!
        // Parameters keep their written type.
        assertEquals(listOf("items: List<String>"), walk.params)
        // Blocks follow source lines: the entry at the header, the var on 7, the for on 8, the if
        // on 9, the two assignments on 10 and 11 and the return on 14; closing braces get none.
        assertEquals(listOf("entry 6", "assign 7", "loop 8", "branch 9", "assign 10", "assign 11", "return 14"), walk.blocks.map { "${it.kind} ${it.line}" })
        // Block 4, val cost, has a title built from the assignment and the ids of both edges the
        // price call makes, the call edge and its :data twin, each ending in @line.
        assertEquals("Set cost from prices.price(item)" to listOf("$TOTAL->$PRICE@10", "$TOTAL->$PRICE@10:data"),
            walk.blocks[4].let { it.title to it.calls })
        assertNull(m.structure("$CART#shop.Cart"))
    }

    @Test
    fun `origins trace a log line to the statement that wrote it`() = runBlocking {
        assertEquals(
            listOf(OriginMatch(LEDGER, 7, "$LEDGER#legacy.Ledger.save(String)", "\"Saved order \" + id + \" to the ledger\"", 26)),
            m.origins(OriginQuery("INFO: Saved order 42 to the ledger")),
        )
        assertEquals(listOf(CART to 18), m.origins(OriginQuery("Checkout of 3 items"))!!.map { it.file to it.line })
        // A message no statement could write gives an empty list, not null.
        assertEquals(emptyList(), m.origins(OriginQuery("Saved invoice 42")))
    }

    @Test
    fun `declaredTests reads a file's tests, TestFinder finds tests named after or mentioning a subject`() = runBlocking {
        // The one test function and its one-based line, 7.
        assertEquals(IndexedTests(TEST, listOf(IndexedTest("addsPrices", 7))), m.index.declaredTests(TEST))
        // A file with no tests gives null.
        assertNull(m.index.declaredTests(CART))
        val finder = TestFinder(m.index)
        // named holds test files named after the subject, CartTest for Cart.
        assertEquals(listOf(TEST), finder.find("Cart").named)
        assertEquals(listOf(3, 7), finder.find("PriceList").mentioning.single().lines.map { it.index })
        // No test file is named after or mentions Ledger.
        assertTrue(finder.find("Ledger").empty)
    }

    companion object {
        private lateinit var folder: Path
        private lateinit var m: DefaultWorkspaceManager

        @JvmStatic
        @BeforeAll
        fun open() {
            // Opened without Git, unlike the files test.
            folder = Shop.into(Files.createTempDirectory("queries"))
            m = DefaultWorkspaceManager()
            runBlocking { m.open(folder) }
        }

        @JvmStatic
        @AfterAll
        fun close() {
            m.close()
            folder.toFile().deleteRecursively()
        }
    }
}
