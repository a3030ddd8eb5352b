/*
 * Tests what `SourceParser` extracts from Kotlin, Java and JavaScript inside HTML. The checks
 * cover package and imports, symbols with kind, owner and qualified name, calls with inferred
 * receiver types, extends and implements references, and each callable's blocks and parameters. It
 * also checks that symbol ids survive edits elsewhere in the file, how `Language.forFile` picks a
 * language, and that `Grammars.ensure` reports unknown languages.
 */
package com.altatix.sourceparser

import com.altatix.codeindexer.TypeRefRow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SourceParserTest {
    private val kotlin = """
        package shop.orders

        import shop.db.Repo
        import shop.db.Json as J
        import shop.util.*

        class OrderService(private val repo: Repo) : Base(), Api {
            fun place(order: Order): Int {
                val total = Money(order.sum)
                if (total.isZero()) {
                    return 0
                }
                for (line in order.lines) {
                    repo.save(line)
                }
                return total.cents()
            }
        }
    """.trimIndent()

    @Test
    fun `a Kotlin file gives what the index stores`() {
        val parsed = SourceParser.parse("src/OrderService.kt", Language.KOTLIN, kotlin)
        assertEquals("shop.orders", parsed.packageName)
        assertEquals(
            listOf(TypeRefRow("Repo", null, "shop.db"), TypeRefRow("Json", "J", "shop.db"), TypeRefRow("*", null, "shop.util")),
            parsed.imports,
        )
        // Properties are filtered out, so the list holds only the class, its primary constructor
        // and `place`.
        val kinds = parsed.symbols.filter { it.kind != "property" }.map { Triple(it.kind, it.name, it.owner) }
        assertEquals(
            listOf(Triple("class", "OrderService", ""), Triple("constructor", "OrderService", "OrderService"), Triple("method", "place", "OrderService")),
            kinds,
        )
        val place = parsed.symbols.single { it.name == "place" }
        assertEquals("shop.orders.OrderService.place", place.qualified)
        assertTrue(place.callable)
        val calls = parsed.calls.associateBy { it.name }
        assertTrue(calls.getValue("Money").constructs)
        assertNull(calls.getValue("Money").receiver)
        // `repo` is typed `Repo` from the constructor parameter.
        assertEquals("Repo", calls.getValue("save").receiverType)
        // `total` is typed `Money` from its initializer, `Money(order.sum)`.
        assertEquals("Money", calls.getValue("isZero").receiverType)
        assertTrue(parsed.calls.all { it.callerId == place.id && it.family == "kotlin" })
        assertTrue(ParsedTypeRef(parsed.symbols.first().id, "Base", 7, "extends") in parsed.typeRefs)
        assertTrue(ParsedTypeRef(parsed.symbols.first().id, "Api", 7, "implements") in parsed.typeRefs)

        val blocks = parsed.structures.getValue(place.id).blocks.map { Triple(it.kind, it.line, it.endLine) }
        assertEquals(
            listOf(
                Triple("entry", 8, 17), Triple("assign", 9, 9), Triple("branch", 10, 12), Triple("return", 11, 11),
                Triple("loop", 13, 15), Triple("call", 14, 14), Triple("return", 16, 16),
            ),
            blocks,
        )
        assertEquals("Set total from Money(order.sum)", parsed.structures.getValue(place.id).blocks[1].title)
        assertEquals(listOf("order: Order"), parsed.structures.getValue(place.id).params)
    }

    @Test
    fun `an edit elsewhere in the file keeps the ids`() {
        // The inserted comment moves every line down by two, yet the ids stay the same, so ids do
        // not depend on line positions.
        val before = SourceParser.parse("a.kt", Language.KOTLIN, kotlin).symbols.map { it.id }
        val edited = kotlin.replace("class OrderService", "// Takes orders.\n\nclass OrderService")
        assertEquals(before, SourceParser.parse("a.kt", Language.KOTLIN, edited).symbols.map { it.id })
    }

    @Test
    fun `a Java file gives constructors, fields and typed receivers`() {
        val java = """
            package shop.web;

            import shop.db.Repo;
            import static shop.util.Log.info;

            public class Controller extends BaseController implements Handler {
                private final Repo repo;

                public Controller(Repo repo) { this.repo = repo; }

                public void handle(Request request) {
                    Order order = new Order(request.id());
                    this.repo.save(order, 1);
                }
            }
        """.trimIndent()
        val parsed = SourceParser.parse("Controller.java", Language.JAVA, java)
        assertEquals("shop.web", parsed.packageName)
        // A static import puts the member name in the name field and its class path in the package
        // field.
        assertEquals(TypeRefRow("info", null, "shop.util.Log"), parsed.imports[1])
        assertEquals(
            listOf("class Controller", "field repo", "constructor Controller", "method handle"),
            parsed.symbols.map { "${it.kind} ${it.name}" },
        )
        val handle = parsed.symbols.single { it.name == "handle" }
        val calls = parsed.calls.associateBy { it.name }
        assertTrue(calls.getValue("Order").constructs)
        assertEquals("Request", calls.getValue("id").receiverType)
        assertEquals(ParsedCall(handle.id, "save", "this.repo", "Repo", 2, 13, false, "java"), calls.getValue("save"))
        // `symbols[2]` is the constructor, and its parameters keep their Java form, type first.
        assertEquals(listOf("Repo repo"), parsed.structures.getValue(parsed.symbols[2].id).params)
        // The class's references come in declaration order: extends, then implements.
        assertEquals(listOf("extends", "implements"), parsed.typeRefs.filter { it.fromId == parsed.symbols[0].id }.map { it.kind })
    }

    @Test
    fun `HTML gives the JavaScript of its scripts at the file's lines`() {
        // Three scripts are included. One loads an external file and holds no code, one holds
        // inline code, and one is a text/template whose content is not JavaScript.
        val html = """
            <html><body>
            <script src="lib.js"></script>
            <script>
            function start(el) {
              const chart = new Chart(el);
              chart.draw(1, 2);
            }
            </script>
            <script type="text/template"><div>{{ notCode() }}</div></script>
            </body></html>
        """.trimIndent()
        val parsed = SourceParser.parse("page.html", Language.HTML, html)
        // Only `start` is found: neither the external script nor the template script adds a
        // symbol.
        val start = parsed.symbols.single()
        // The symbol's language is the file's (html), and its start line, 4, is counted in the
        // HTML file rather than in the script.
        assertEquals(listOf("function", "start", "html", "4"), listOf(start.kind, start.name, start.language, "${start.startLine}"))
        assertEquals(
            listOf(
                ParsedCall(start.id, "Chart", null, null, 1, 5, true, "javascript"),
                ParsedCall(start.id, "draw", "chart", "Chart", 2, 6, false, "javascript"),
            ),
            parsed.calls,
        )
    }

    @Test
    fun `a file's language comes from its extension, or from the first line of a script without one`() {
        // The extension decides, so the lambda, which supplies the first line, is not needed.
        assertEquals(Language.KOTLIN, Language.forFile("build.gradle.kts") { "" })
        // Extension matching ignores case.
        assertEquals(Language.HTML, Language.forFile("web/INDEX.HTM") { "" })
        // A known non-code extension returns null without reading the first line, since the lambda
        // would throw.
        assertNull(Language.forFile("notes.txt") { error("the extension settles it") })
        // With no extension, a node shebang on the first line selects JavaScript.
        assertEquals(Language.JAVASCRIPT, Language.forFile("bin/serve") { "#!/usr/bin/env node\n" })
        // With no extension and no shebang, no language is chosen.
        assertNull(Language.forFile("Makefile") { "all:\n" })
    }

    @Test
    fun `grammars load, and an unknown language is reported`() {
        // `ensure` returns the languages that failed to load, so an empty map means every
        // language's grammar loaded.
        assertEquals(emptyMap(), Grammars.ensure(Language.entries.map { it.id }))
        // An unknown id is reported as a key, while the known one is not.
        assertEquals(setOf("cobol"), Grammars.ensure(listOf("kotlin", "cobol")).keys)
    }
}
