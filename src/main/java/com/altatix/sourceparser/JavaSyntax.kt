/*
 * Reads Java syntax trees. `JavaSyntax` names what a call or declaration refers to, and reduces a
 * written type to its simple class name. `JavaWalker` visits the tree once from the root and
 * records the package and imports. It declares types, fields, methods and constructors, and
 * reports the `extends`, `implements` and `uses` links between them. Field types per class and
 * local types per callable are kept in the `Scope`, which each reported call receives. Each
 * callable's parameters and statement blocks are stored as a `ParsedStructure`.
 */
package com.altatix.sourceparser

internal object JavaSyntax : Syntax {
    /**
     * Records count as classes and annotation types as interfaces; every key here is a node type
     * that `type` will declare.
     */
    private val TYPES = mapOf(
        "class_declaration" to "class",
        "record_declaration" to "class",
        "interface_declaration" to "interface",
        "annotation_type_declaration" to "interface",
        "enum_declaration" to "enum",
    )

    fun typeKind(node: Node): String? = TYPES[node.type]

    /**
     * `new a.Foo<T>()` names Foo through `simpleType`; a creation with no class type to name gives
     * null.
     */
    override fun calledName(node: Node): Node? = when (node.type) {
        "method_invocation" -> node.field("name")
        "object_creation_expression" -> node.field("type")?.let(::simpleType)
        else -> null
    }

    /**
     * Fields and locals are named by each `variable_declarator`, not by the declaration around
     * them.
     */
    override fun declaredName(node: Node): Node? = when (node.type) {
        in TYPES, "method_declaration", "constructor_declaration", "compact_constructor_declaration",
        "variable_declarator", "formal_parameter", "enum_constant" -> node.field("name")
        else -> null
    }

    override fun walker(path: String, language: Language, text: SourceText): Walker = JavaWalker(path, language, text)

    /** The identifier naming a written class type: `a.Foo<T>` gives Foo; a primitive or array gives null. */
    fun simpleType(node: Node): Node? = when (node.type) {
        "type_identifier" -> node
        "generic_type" -> node.named().firstOrNull()?.let(::simpleType)
        "scoped_type_identifier" -> node.named().lastOrNull { it.type == "type_identifier" }
        else -> null
    }
}

private class JavaWalker(path: String, language: Language, text: SourceText) : Walker(path, language, text) {
    override fun walk(root: Node) = visit(root, Scope.TOP)

    private fun visit(node: Node, scope: Scope) {
        when (node.type) {
            "package_declaration" -> packageName = node.named().firstOrNull()?.let(text::of)
            "import_declaration" -> importDeclaration(node)
            "method_declaration", "constructor_declaration", "compact_constructor_declaration" -> method(node, scope)
            "field_declaration", "constant_declaration" -> {
                // `int a, b;` declares both a and b, but only the first id is kept as the owner of
                // the field type's uses.
                val id = node.named().filter { it.type == "variable_declarator" }.mapNotNull { it.field("name") }
                    .map { declare(node, text.of(it), "field", scope) }.firstOrNull()
                node.field("type")?.let { uses(id, it) }
                node.named().forEach { visit(it, scope) }
            }
            "local_variable_declaration" -> {
                // Local types go into the current scope's locals, keyed by variable name.
                recordTypes(node.field("type"), node.named().filter { it.type == "variable_declarator" }, scope.locals)
                node.named().forEach { visit(it, scope) }
            }
            "enhanced_for_statement" -> {
                // `for (Foo f : items)` records f -> Foo.
                node.field("type")?.let(::typeName)?.let { type -> node.field("name")?.let { scope.locals[text.of(it)] = type } }
                node.named().forEach { visit(it, scope) }
            }
            "method_invocation", "object_creation_expression" -> {
                callAt(node, scope)
                node.named().forEach { visit(it, scope) }
            }
            else -> if (JavaSyntax.typeKind(node) != null) type(node, scope) else node.named().forEach { visit(it, scope) }
        }
    }

    private fun importDeclaration(node: Node) {
        // `import static a.B.m;` gives m from a.B, and `import a.b.*;` gives `*` from a.b. A
        // one-segment path gets an empty package.
        val path = node.named().firstOrNull { it.type == "scoped_identifier" || it.type == "identifier" }?.let(text::of) ?: return
        if (node.child("asterisk") != null) import("*", null, path, node)
        else import(path.substringAfterLast('.'), null, path.substringBeforeLast('.', ""), node)
    }

    private fun type(node: Node, scope: Scope) {
        val kind = JavaSyntax.typeKind(node) ?: return
        val name = node.field("name")?.let(text::of) ?: return
        val body = node.field("body")
        // The type's head ends where its body begins.
        val id = declare(node, name, kind, scope, head = body?.startByte ?: node.endByte)
        node.field("superclass")?.named()?.firstOrNull()?.let { typeRef(id, typeName(it), it, "extends") }
        // Implemented interfaces come from the `interfaces` field, else from a `super_interfaces`
        // child.
        val implemented = node.field("interfaces") ?: node.child("super_interfaces")
        implemented?.child("type_list")?.named()?.forEach { typeRef(id, typeName(it), it, "implements") }
        // An interface's own `extends` list gives `extends` links.
        node.child("extends_interfaces")?.child("type_list")?.named()?.forEach { typeRef(id, typeName(it), it, "extends") }
        // Field types are collected before any member is walked, so every member sees all of them.
        val inner = scope.inType(name, fields(body))
        // A record's header is its constructor.
        node.field("parameters")?.let { params ->
            val list = params.named().filter { it.type == "formal_parameter" }
            // The record header is declared as a constructor under the record's name, keyed by its
            // parameter types. It ends at the header.
            val ctorId = declare(node, name, "constructor", inner, overload(list), head = params.endByte, end = params)
            list.forEach { p -> p.field("type")?.let { uses(ctorId, it) } }
            structures[ctorId] = ParsedStructure(list.map { flat(text.of(it)) }, listOf(entry(node, params, name)))
        }
        body?.let { visit(it, inner) }
    }

    /** The declared types of a type's fields, from its body and an enum's declarations after the constants. */
    private fun fields(body: Node?): Map<String, String> {
        val found = HashMap<String, String>()
        // Fields written after an enum's constants sit inside `enum_body_declarations` and are
        // flattened in here.
        val members = body?.named().orEmpty().flatMap { if (it.type == "enum_body_declarations") it.named() else listOf(it) }
        for (field in members.filter { it.type == "field_declaration" || it.type == "constant_declaration" }) {
            recordTypes(field.field("type"), field.named().filter { it.type == "variable_declarator" }, found)
        }
        return found
    }

    /** Records each declarator's type; `var x = new Foo()` takes the constructed type. */
    private fun recordTypes(type: Node?, declarators: List<Node>, into: MutableMap<String, String>) {
        for (d in declarators) {
            val name = d.field("name")?.let(text::of) ?: continue
            // `var` has no written type, so the constructed one is used: `var m = new
            // HashMap<String, Integer>()` gives HashMap. `int n = 0` records nothing.
            val written = type?.takeUnless { text.of(it) == "var" }?.let(::typeName)
            val constructed = d.field("value")?.takeIf { it.type == "object_creation_expression" }?.field("type")?.let(::typeName)
            (written ?: constructed)?.let { into[name] = it }
        }
    }

    private fun method(node: Node, scope: Scope) {
        val constructor = node.type != "method_declaration"
        // A constructor takes its class name from the scope. With no owner, the whole declaration,
        // body included, is skipped.
        val name = if (constructor) scope.owner.ifEmpty { return } else node.field("name")?.let(text::of) ?: return
        // Varargs parameters are `spread_parameter` nodes; a receiver parameter is left out.
        val params = node.field("parameters")?.named()?.filter { it.type == "formal_parameter" || it.type == "spread_parameter" }.orEmpty()
        val body = node.field("body")
        val kind = if (constructor) "constructor" else "method"
        val id = declare(node, name, kind, scope, overload(params), head = body?.startByte ?: node.endByte)
        val inner = scope.inCallable(id)
        // A constructor has no return type field, so only methods report one here.
        node.field("type")?.let { uses(id, it) }
        for (p in params) {
            val type = paramType(p)
            type?.let { uses(id, it) }
            // Every parameter type is reported as a use, but only class types, not primitives or
            // arrays, go into the locals.
            val written = type?.let(::typeName) ?: continue
            (p.field("name") ?: p.child("variable_declarator")?.field("name"))?.let { inner.locals[text.of(it)] = written }
        }
        val blocks = body?.let { listOf(entry(node, it, name)) + it.named().flatMap(::statement) }.orEmpty()
        structures[id] = ParsedStructure(params.map { flat(text.of(it)) }, blocks)
        body?.let { visit(it, inner) }
    }

    /**
     * Forms the overload key from the parameter types with whitespace removed: `(Map<String,
     * Integer> m, int n)` gives "Map<String,Integer>,int".
     */
    private fun overload(params: List<Node>) =
        params.joinToString(",") { p -> paramType(p)?.let { text.of(it).filterNot(Char::isWhitespace) }.orEmpty() }

    /** A parameter's type; a `String... names` parameter has no type field. */
    private fun paramType(param: Node): Node? =
        param.field("type") ?: param.named().firstOrNull { it.type.endsWith("type") || it.type == "type_identifier" }

    private fun uses(id: String?, type: Node) {
        for (t in type.descendants("type_identifier")) {
            // In `a.b.Foo` only the last identifier is the type.
            if (t.parent?.type == "scoped_type_identifier" && t.nextNamedSibling() != null) continue
            // Type arguments are descendants too, so `List<Foo>` reports both List and Foo.
            typeRef(id, text.of(t), t, "uses")
        }
    }

    private fun typeName(node: Node): String? = JavaSyntax.simpleType(node)?.let(text::of)

    private fun callAt(node: Node, scope: Scope) {
        val name = JavaSyntax.calledName(node)?.let(text::of) ?: return
        val arguments = node.field("arguments")?.named()?.size ?: 0
        // A constructor call has no receiver. A method call's receiver is its object's text, such
        // as `this.repo` in `this.repo.save(x)`, or null for a bare `save(x)`.
        if (node.type == "object_creation_expression") call(scope, node, name, null, arguments, true)
        else call(scope, node, name, node.field("object")?.let(text::of), arguments, false)
    }

    /** One statement's blocks, then those of the statements nested in its if/switch/loop/try bodies. */
    private fun statement(node: Node): List<ParsedBlock> = when (node.type) {
        "block" -> node.named().flatMap(::statement)
        "local_variable_declaration" -> {
            // Only the first declarator that has an initializer becomes an assignment: `int a, b =
            // 2;` assigns b.
            val declarator = node.named().firstOrNull { it.type == "variable_declarator" && it.field("value") != null }
            if (declarator == null) listOf(block(node, "statement"))
            else listOf(assign(node, declarator.field("name")?.let(text::of).orEmpty(), declarator.field("value")))
        }
        "expression_statement" -> {
            val expression = node.named().firstOrNull()
            when (expression?.type) {
                "assignment_expression" -> listOf(assign(node, expression.field("left")?.let(text::of).orEmpty(), expression.field("right")))
                "method_invocation", "object_creation_expression" -> listOf(block(node, "call"))
                "ternary_expression" -> listOf(block(node, "branch"))
                else -> listOf(block(node, "statement"))
            }
        }
        "return_statement" -> listOf(block(node, "return"))
        "throw_statement" -> listOf(block(node, "throw"))
        "break_statement", "continue_statement", "yield_statement" -> listOf(block(node, "jump"))
        "if_statement" -> listOf(block(node, "branch")) +
            listOfNotNull(node.field("consequence"), node.field("alternative")).flatMap(::statement)
        "switch_expression", "switch_statement" -> listOf(block(node, "branch")) +
            node.field("body")?.named().orEmpty().flatMap { group ->
                group.named().filter { it.type != "switch_label" }.flatMap(::statement)
            }
        "for_statement", "enhanced_for_statement", "while_statement", "do_statement" -> listOf(block(node, "loop")) +
            listOfNotNull(node.field("body")).flatMap(::statement)
        "try_statement", "try_with_resources_statement" -> listOf(block(node, "try")) +
            node.named().flatMap { part ->
                when (part.type) {
                    "block" -> statement(part)
                    "catch_clause", "finally_clause" -> part.named().filter { it.type == "block" }.flatMap(::statement)
                    else -> emptyList()
                }
            }
        "labeled_statement", "synchronized_statement" -> listOf(block(node, "statement")) +
            node.named().filter { it.type == "block" || it.type.endsWith("_statement") }.flatMap(::statement)
        else -> listOf(block(node, "statement"))
    }
}
