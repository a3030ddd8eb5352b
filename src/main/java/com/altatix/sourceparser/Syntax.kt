/*
 * Copies a tree-sitter tree into JVM [Node] objects and supplies the shared tools the language
 * walkers are built on. [SourceText] converts between UTF-8 byte offsets and lines. [Node.of]
 * walks the native tree once with a cursor. [Walker] collects symbols, calls, imports and type
 * references under stable ids, using a [Scope] that a subclass passes down as it enters types and
 * callables. [Syntax.of] chooses the grammar-specific walker and the name rules.
 */
package com.altatix.sourceparser

import com.altatix.codeindexer.TypeRefRow
import org.treesitter.TSLanguage
import org.treesitter.TSPoint
import org.treesitter.TSSymbolType
import org.treesitter.TSTree
import org.treesitter.TSTreeCursor

/** A parsed source's text; tree-sitter counts in UTF-8 bytes, so nodes are cut from the bytes. */
internal class SourceText(val source: String) {
    /**
     * Node offsets are byte positions, so slicing the String by char index would drift after the
     * first non-ASCII character.
     */
    val bytes: ByteArray = source.toByteArray(Charsets.UTF_8)

    /** The byte offset each line starts at. */
    private val lineStarts: IntArray =
        (listOf(0) + bytes.indices.filter { bytes[it] == '\n'.code.toByte() }.map { it + 1 }).toIntArray()

    fun of(node: Node): String = slice(node.startByte, node.endByte)

    /**
     * A reversed range clamps to a length of zero, so it gives "" rather than throwing.
     */
    fun slice(from: Int, to: Int): String = String(bytes, from, (to - from).coerceAtLeast(0), Charsets.UTF_8)

    /** The 0-based line of a byte offset. */
    fun row(byte: Int): Int = lineStarts.binarySearch(byte).let { if (it >= 0) it else -it - 2 }

    /**
     * For example, with text `ab\ncd` the line starts are [0, 3]. Byte 4 is not found, so
     * binarySearch returns -3, the row becomes 1, and the column is 4 - 3 = 1. Byte 3 is found
     * exactly and gives row 1, column 0.
     */
    fun point(byte: Int): TSPoint = row(byte).let { TSPoint(it, byte - lineStarts[it]) }

    fun lineStart(row: Int): Int = lineStarts[row]
}

/**
 * A syntax node copied out of tree-sitter. Every call into the native tree is slow, so each tree is
 * read once into these and walked on the JVM.
 */
internal class Node(
    val type: String,
    val isNamed: Boolean,
    val field: String?,
    val startByte: Int,
    val endByte: Int,
    val parent: Node?,
    private val text: SourceText,
) {
    /**
     * Filled by [Node.of] in the order the cursor visits, so children are in source order.
     */
    val children = ArrayList<Node>(2)
    /**
     * Lines are 1-based, while [SourceText.row] is 0-based.
     */
    val line: Int get() = text.row(startByte) + 1

    /** A node ending at the start of a line (after its newline) ends on the line before. */
    val endLine: Int
        get() = text.row(endByte).let { if (endByte == text.lineStart(it) && endByte > startByte && it > 0) it else it + 1 }

    /** Named children without comments, which tree-sitter may put anywhere. */
    fun named(): List<Node> = children.filter { it.isNamed && "comment" !in it.type }

    /**
     * Returns the first child that the grammar labels with this field name, whether it is named or
     * anonymous.
     */
    fun field(name: String): Node? = children.firstOrNull { it.field == name }

    fun child(type: String): Node? = children.firstOrNull { it.type == type }

    /**
     * The search stops at the first match on each branch, so a node of the same type nested inside
     * a match is not returned separately. Comments and anonymous tokens are never searched.
     */
    fun descendants(type: String): List<Node> = if (this.type == type) listOf(this) else named().flatMap { it.descendants(type) }

    /**
     * Sibling order is that of [named], so comments and anonymous tokens are skipped.
     */
    fun nextNamedSibling(): Node? = parent?.named()?.let { siblings -> siblings.getOrNull(siblings.indexOf(this) + 1) }

    /** The innermost named node holding [byte]. */
    fun at(byte: Int): Node = named().firstOrNull { byte >= it.startByte && byte < it.endByte }?.at(byte) ?: this

    companion object {
        /** Copies [tree] with a cursor, which steps in constant time where indexed children do not. */
        fun of(tree: TSTree, language: TSLanguage, text: SourceText): Node {
            // Caches each symbol's name and whether it is named, so every grammar symbol asks the
            // native side only once.
            val symbols = HashMap<Int, Pair<String, Boolean>>()
            // Field id 0 means the position has no field, so that id is never cached or looked up.
            val fields = HashMap<Int, String?>()
            val cursor = TSTreeCursor(tree.rootNode)
            fun read(parent: Node?): Node {
                val node = cursor.currentNode()
                // A node counts as named only when its symbol is regular; anonymous and auxiliary
                // symbols give false.
                val (type, named) = symbols.getOrPut(node.symbol) {
                    language.symbolName(node.symbol) to (language.symbolType(node.symbol) == TSSymbolType.TSSymbolTypeRegular)
                }
                val field = cursor.currentFieldId().let { id -> if (id == 0) null else fields.getOrPut(id) { language.fieldNameForId(id) } }
                // Each node is added to its parent as soon as it is read, which keeps children in
                // the cursor's order.
                return Node(type, named, field, node.startByte, node.endByte, parent, text).also { parent?.children?.add(it) }
            }
            val root = read(null)
            var current = root
            // A depth-first walk in preorder. `current` is always the Node that matches the
            // cursor's position, so every move of the cursor is mirrored on `current`.
            while (true) {
                // Going down: the new node's parent is the node just read.
                if (cursor.gotoFirstChild()) {
                    current = read(current)
                    continue
                }
                // With no next sibling, climb up until one exists. When the cursor cannot climb
                // further, it is back at the root and the copy is complete.
                while (!cursor.gotoNextSibling()) {
                    if (!cursor.gotoParent()) return root
                    current = current.parent ?: return root
                }
                // Going sideways: the sibling shares the parent of the node it follows.
                current = read(current.parent)
            }
        }
    }
}

/** Text on one line with runs of whitespace made single spaces. */
internal fun flat(text: String): String = text.trim().replace(Regex("\\s+"), " ")

/** A short form of [text] for a block title. */
internal fun short(text: String, max: Int = 60): String =
    flat(text).let { if (it.length > max) it.take(max - 1) + "…" else it }

/**
 * What a grammar tells the parser and [UsageSites] alike: which nodes are calls and declarations, and
 * which of their identifiers is the called or declared name.
 */
internal interface Syntax {
    /** The called name's node if [node] is a call. */
    fun calledName(node: Node): Node?

    /** The declared name's node if [node] declares one. */
    fun declaredName(node: Node): Node?

    fun walker(path: String, language: Language, text: SourceText): Walker

    companion object {
        fun of(language: Language): Syntax = when (language) {
            Language.JAVA -> JavaSyntax
            Language.KOTLIN -> KotlinSyntax
            // HTML shares JavaScript's rules because [SourceParser.tree] only ever returns the
            // JavaScript of its scripts.
            Language.JAVASCRIPT, Language.HTML -> JavaScriptSyntax
        }
    }
}

/** The types of the names a callable can see: its own locals and parameters, then its type's fields. */
internal class Scope(val owners: List<String>, val fields: Map<String, String>, val callable: String?) {
    /**
     * The innermost enclosing type, or "" at the top level.
     */
    val owner: String get() = owners.lastOrNull() ?: ""
    /**
     * Filled by the walker as locals and parameters are declared. Every new Scope starts with an
     * empty map, so locals never leak into a nested type or callable.
     */
    val locals = HashMap<String, String>()

    /** The declared type of a receiver written as `x` or `this.x`, when one is known. */
    fun typeOf(receiver: String?): String? = when {
        receiver == null -> null
        // For example, `this` resolves to the enclosing type's name, and `this.repo` resolves to
        // the field type for `repo`. A bare name looks in locals first, so a local shadows a field
        // of the same name.
        receiver == "this" -> owners.lastOrNull()
        receiver.startsWith("this.") -> fields[receiver.removePrefix("this.")]
        else -> locals[receiver] ?: fields[receiver]
    }

    /**
     * Keeps the owners and fields, and starts a callable with empty locals. Calls made in this
     * scope go to the call graph.
     */
    fun inCallable(id: String) = Scope(owners, fields, id)

    /**
     * Pushes the type onto the owner path and replaces the visible fields. Setting callable to
     * null makes calls in the type body, outside any callable, loose.
     */
    fun inType(name: String, fields: Map<String, String>) = Scope(owners + name, fields, null)

    companion object {
        // The starting scope for a file: no owner, no fields and no callable.
        val TOP = Scope(emptyList(), emptyMap(), null)
    }
}

/** Walks one tree and collects what [ParsedFile] holds; a subclass knows its grammar's node types. */
internal abstract class Walker(val path: String, val language: Language, val text: SourceText) {
    /**
     * Must be set before the first [declare], because qualified names and ids are built from it.
     */
    var packageName: String? = null
    val symbols = ArrayList<ParsedSymbol>()
    val calls = ArrayList<ParsedCall>()
    val looseCalls = ArrayList<ParsedCall>()
    val imports = ArrayList<TypeRefRow>()
    val typeRefs = ArrayList<ParsedTypeRef>()
    val structures = LinkedHashMap<String, ParsedStructure>()
    /**
     * Counts how many times each base id has been used, so that a repeat can be told apart.
     */
    private val taken = HashMap<String, Int>()
    private val referred = HashSet<ParsedTypeRef>()

    abstract fun walk(root: Node)

    fun result() = ParsedFile(path, language, packageName, symbols, calls, imports, typeRefs, structures, looseCalls)

    /**
     * Records a declaration and returns its id. The id is made of the path, the qualified name and, for
     * a callable, its [overload] (the parameter types, or their count where none are written), so an
     * edit elsewhere in the file keeps it; only a second declaration with all three the same gets a counter.
     */
    fun declare(
        node: Node,
        name: String,
        kind: String,
        scope: Scope,
        overload: String? = null,
        head: Int = node.endByte,
        end: Node = node,
    ): String {
        // For example, package `com.a`, owners [Outer, Inner] and name `run` give
        // `com.a.Outer.Inner.run`. With no package, the qualified name is just `Outer.Inner.run`.
        val qualified = (listOfNotNull(packageName) + scope.owners + name).joinToString(".")
        // For example, `src/A.kt#com.a.Outer.run(Int,String)`. A non-callable has no parentheses,
        // and a null [overload] is also what marks a symbol as not callable.
        val base = "$path#$qualified" + (overload?.let { "($it)" } ?: "")
        // merge returns the updated count, which is 1 the first time a base is seen.
        val seen = taken.merge(base, 1, Int::plus)!!
        // The second identical declaration gets `~2` and the third gets `~3`, so ids depend on
        // declaration order among exact duplicates.
        val id = if (seen == 1) base else "$base~$seen"
        // The snippet runs from the declaration's start to the end of [end], and is cut to 40
        // lines.
        val snippet = text.slice(node.startByte, end.endByte).lineSequence().take(SNIPPET_LINES).joinToString("\n")
        // The signature is the text up to [head] (the whole node by default), flattened onto one
        // line and cut to 200 characters.
        val signature = flat(text.slice(node.startByte, head)).take(SIGNATURE_CHARS)
        symbols += ParsedSymbol(
            id, name, scope.owner, kind, overload != null, language.id, path,
            node.line, end.endLine, snippet, signature, qualified,
        )
        return id
    }

    fun call(scope: Scope, node: Node, name: String, receiver: String?, arguments: Int, constructs: Boolean) {
        // Error recovery can leave a name that is missing from the text.
        if (name.isEmpty()) return
        // The receiver text is flattened and cut to 200 characters. [Scope.typeOf] receives that
        // same shortened text, so a long or multi-line receiver matches no local or field.
        val written = receiver?.let { flat(it).take(RECEIVER_CHARS) }
        val call = ParsedCall(scope.callable.orEmpty(), name, written, scope.typeOf(written), arguments, node.line, constructs, language.family)
        // Only calls made inside a callable enter [calls]; the rest go to [looseCalls] with an
        // empty caller id.
        if (scope.callable != null) calls += call else looseCalls += call
    }

    fun typeRef(fromId: String?, name: String?, node: Node, kind: String) {
        // One reference per declaration, name and kind: the line is the first use's.
        if (name.isNullOrEmpty() || !referred.add(ParsedTypeRef(fromId, name, 0, kind))) return
        // The line recorded is that of the first use, since later uses are dropped above.
        typeRefs += ParsedTypeRef(fromId, name, node.line, kind)
    }

    fun import(name: String, alias: String?, qualifier: String?, node: Node) {
        // An empty qualifier is stored as null, so "" and a missing qualifier look the same.
        imports += TypeRefRow(name, alias, qualifier?.ifEmpty { null })
        // A wildcard produces no type reference. Import references skip the [referred] check, so
        // importing a name twice records it twice.
        if (name != "*") typeRefs += ParsedTypeRef(null, name, node.line, "import")
    }

    /** One block for a statement; [title] defaults to a short form of its first line. */
    fun block(node: Node, kind: String, title: String = short(firstLine(node))) =
        ParsedBlock(node.line, node.endLine, kind, node.type, title, firstLine(node))

    /**
     * The first line of the node's text, trimmed. An empty node still gives "", because splitting
     * "" into lines yields one empty line.
     */
    private fun firstLine(node: Node) = text.of(node).lineSequence().first().trim()

    /**
     * The block spans the body's lines, but its text is the declaration's first line, so the entry
     * block shows the signature.
     */
    fun entry(declaration: Node, body: Node, name: String) =
        ParsedBlock(body.line, body.endLine, "entry", body.type, "Enter $name", firstLine(declaration))

    /**
     * For example, the title is `Set count from items.size`. When there is no value it is `Set
     * count from …`, and the target is cut to 40 characters.
     */
    fun assign(node: Node, target: String, value: Node?) =
        block(node, "assign", "Set ${short(target, 40)} from ${value?.let { short(text.of(it)) } ?: "…"}")

    private companion object {
        const val SNIPPET_LINES = 40
        const val SIGNATURE_CHARS = 200
        const val RECEIVER_CHARS = 200
    }
}
