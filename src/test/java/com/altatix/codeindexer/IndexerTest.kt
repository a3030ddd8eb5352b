/*
 * Runs `Indexer` over a temporary folder and checks what it stores. The inputs are a small Kotlin
 * and Java project, plus JavaScript files in the last test. The checks cover the SQLite symbol and
 * link tables, the Lucene chunk index, and the rows written by the log and test extensions. The
 * database, chunk index and repository are created lazily inside the temporary root and closed
 * after each test. `scan` runs the indexer over the whole tree, or over only the listed paths. The
 * scan results carry a scan id, the previous scan's id, counts and a graph delta, which later
 * scans are compared against.
 */
package com.altatix.codeindexer

import com.altatix.logindexer.LogIndexRepository
import com.altatix.logindexer.LogIndexer
import com.altatix.logindexer.OriginFinder
import com.altatix.logindexer.OriginQuery
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testindexer.IndexedTest
import com.altatix.testindexer.TestIndexRepository
import com.altatix.testindexer.TestIndexer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.lucene.store.LockObtainFailedException
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IndexerTest {
    @TempDir
    lateinit var root: Path

    /**
     * The same extensions build the schema and run in the indexer, so their tables exist before
     * the scan fills them.
     */
    private val extensions = listOf(LogIndexer, TestIndexer)
    private val db by lazy { SqliteDatabase.open(root.resolve(".value/index.db"), IndexSchema.schema(extensions)) }
    private val chunks by lazy { ChunkIndex(Files.createDirectories(root.resolve(".value/search"))) }
    private val repository by lazy { CodeIndexRepository(db) }

    @AfterTest
    fun close() {
        // Closing touches the lazy properties, so a test that never used them would create them
        // here before they are closed.
        chunks.close()
        db.close()
    }

    /**
     * `trimIndent` removes the margin, so line numbers in the assertions count from the first line
     * of each text block.
     */
    private fun write(path: String, text: String) =
        Files.createDirectories(root.resolve(path).parent).let { Files.writeString(root.resolve(path), text.trimIndent()) }

    private fun scan(paths: Collection<String>? = null) = runBlocking { Indexer(repository, chunks, extensions).run(root, false, paths) }

    private fun fixture() {
        write(ORDER, """
            package shop

            class Order(val id: String) {
                fun orderTotal(): Int = 42
            }
        """)
        write(CHECKOUT, """
            package shop

            import shop.Order

            class Checkout {
                fun pay(order: Order): Int {
                    val total = order.orderTotal()
                    order.discount()
                    mystery()
                    return total
                }

                fun start(): Int {
                    val order = Order("a1")
                    return pay(order)
                }
            }
        """)
        write(AUDIT, """
            package shop;

            public class Audit {
                void record(String user, int count) {
                    System.out.println("User " + user + " bought " + count + " items");
                }
            }
        """)
        write(TEST, """
            package shop

            import org.junit.jupiter.api.Test

            class CheckoutTest {
                @Test
                fun paysTheTotal() {
                    Checkout().start()
                }

                fun helper() {}
            }
        """)
        write("node_modules/lib/Skip.kt", "fun skipped() {}")
    }

    /**
     * Symbols are looked up by lowercase name, then filtered to the exact spelling. `single` fails
     * if that name is declared more than once.
     */
    private fun id(name: String) = repository.symbolsNamed(setOf(name.lowercase())).single { it.name == name }.id

    @Test
    fun `a scan records symbols, links calls and counts what it cannot link`() {
        fixture()
        val outcome = scan()
        assertTrue(outcome.changed)
        assertNotNull(outcome.scanId)
        // Four files are counted: the fixture's five files minus the one under `node_modules`.
        assertEquals(4, outcome.stats.files)
        assertEquals(4, outcome.stats.parsed)
        assertFalse(repository.isIndexed("node_modules/lib/Skip.kt"))

        val nodes = repository.callableNodes().associateBy { it.id }
        assertEquals("orderTotal()", nodes.getValue(id("orderTotal")).label)
        val pay = id("pay")
        val edges = repository.links()
        // The call from `pay` links exactly because its receiver, `order`, is a parameter declared
        // as `Order`.
        val total = edges.single { it.from == pay && it.to == id("orderTotal") && it.type == "call" }
        assertEquals("exact", total.confidence)
        // Besides the call edge there is a data edge between the same two symbols, labelled with
        // the receiver's name.
        assertEquals("order", edges.single { it.from == pay && it.to == id("orderTotal") && it.type == "data" }.label)
        assertEquals("exact", edges.single { it.from == id("start") && it.to == pay }.confidence)
        // The test's receiver `Checkout()` has no declared type, so only the name links its call.
        assertEquals("name", edges.single { it.from == id("paysTheTotal") && it.to == id("start") && it.type == "call" }.confidence)
        // Each construction pair's first element is the symbol that builds the object, here
        // `start` building `Order`.
        assertTrue(repository.constructionsOf("Order", "kotlin").any { it.first == id("start") })

        // discount(), mystery() and Audit's println reach nothing in the index; constructions do not count.
        assertEquals(repository.meta("unresolved_calls"), outcome.unresolved.toString())
        // The count of 3 is `discount`, `mystery` and the `println` in `Audit`. `Order("a1")` and
        // `Checkout()` are constructions and are not counted. The same number is also stored as
        // metadata text.
        assertEquals(3, outcome.unresolved)

        // A second writer on the same search index is refused by Lucene's lock.
        assertFailsWith<LockObtainFailedException> { ChunkIndex(root.resolve(".value/search")) }
    }

    @Test
    fun `a later scan reads only what changed, relinks callers elsewhere and drops deleted files`() {
        fixture()
        val first = scan()
        write(ORDER, """
            package shop

            class Order(val id: String) {
                fun orderTotal(): Int = 42
                fun discount(): Int = 1
            }
        """)
        // Only `ORDER` is listed, so one file is parsed.
        val second = scan(listOf(ORDER))
        assertEquals(1, second.stats.parsed)
        assertEquals(first.scanId, second.previous)
        val graph = assertNotNull(second.graph)
        val pay = id("pay")
        // `pay` lives in another file, yet it is relinked because `discount` now resolves to a
        // symbol.
        assertTrue(pay in graph.relinked)
        assertTrue(graph.edges.any { it.from == pay && it.to == id("discount") && it.type == "call" && it.confidence == "exact" })
        // The caller's other edges come along, since the whole caller is relinked.
        assertTrue(graph.edges.any { it.from == pay && it.to == id("orderTotal") })
        assertTrue(graph.nodes.any { it.label == "discount()" })
        // `discount` now resolves, so the unresolved count falls from 3 to 2.
        assertEquals(first.unresolved - 1, second.unresolved)

        // With nothing changed, the scan reports no change and keeps the previous scan id instead
        // of recording a new scan.
        val same = scan()
        assertFalse(same.changed)
        assertEquals(second.scanId, same.scanId)

        Files.delete(root.resolve(TEST))
        // The deleted file is passed by its path. It counts as removed, and its symbols, search
        // chunk and test entry are all gone.
        val third = scan(listOf(TEST))
        assertEquals(1, third.stats.removed)
        assertFalse(repository.isIndexed(TEST))
        assertTrue(repository.symbolsInFile(TEST).isEmpty())
        assertNull(chunks.byId(ChunkIndex.fileChunk(TEST)))
        assertNull(TestIndexRepository(db).of(TEST))
    }

    @Test
    fun `search finds by exact name, then path, then split words`() {
        fixture()
        scan()
        val search = CodeSearch(repository, chunks)
        assertEquals("orderTotal", search.search("orderTotal", 5).hits.first().symbol)
        // A file name finds its file through the path match.
        assertEquals(AUDIT, search.search("Audit.java", 5).hits.first().file)
        assertTrue(search.search("total order", 5).hits.any { it.symbol == "orderTotal" })
        // The snake_case query is split into words that match the camelCase symbol.
        assertTrue(search.search("order_total", 5).hits.any { it.symbol == "orderTotal" })
    }

    @Test
    fun `a log line is traced to its statement, and a test file lists its tests`() {
        fixture()
        scan()
        val found = OriginFinder(LogIndexRepository(db), root).find(OriginQuery("12:00:01 User alice bought 3 items"))
        assertEquals(AUDIT to 5, found.first().let { it.file to it.line })
        // Changing a literal word of the message, "sold" for "bought", leaves no match.
        assertTrue(OriginFinder(LogIndexRepository(db), root).find(OriginQuery("User alice sold 3 items")).isEmpty())

        // `helper` has no `@Test` annotation, so only `paysTheTotal` is listed.
        assertEquals(listOf("paysTheTotal"), TestIndexRepository(db).of(TEST)?.tests?.map { it.name })
        assertNull(TestIndexRepository(db).of(ORDER))
    }

    @Test
    fun `calls outside any function declare JavaScript tests and log lines, and stay out of the call graph`() {
        write("web/app.test.js", """
            test("formats a price", () => { expect(formatPrice(2)).toBe("2.00"); });
            describe("render", () => {
              it("joins the prices", () => { expect(render([])).toBe(""); });
            });
        """)
        write("web/server.js", "const port = 80;\nconsole.log(\"Server listening on port \" + port);")
        scan()
        assertEquals(listOf(IndexedTest("formats a price", 1), IndexedTest("joins the prices", 3)), TestIndexRepository(db).of("web/app.test.js")?.tests)
        val found = OriginFinder(LogIndexRepository(db), root).find(OriginQuery("Server listening on port 8080")).single()
        assertEquals(listOf("web/server.js", 2, null), listOf(found.file, found.line, found.symbolId))
        // Every call in this tree sits outside a function, so an empty result shows that none of
        // them entered the call graph.
        assertTrue(repository.calls(null).isEmpty())
    }

    private companion object {
        const val ORDER = "src/main/kotlin/shop/Order.kt"
        const val CHECKOUT = "src/main/kotlin/shop/Checkout.kt"
        const val AUDIT = "src/main/java/shop/Audit.java"
        const val TEST = "src/test/kotlin/shop/CheckoutTest.kt"
    }
}
