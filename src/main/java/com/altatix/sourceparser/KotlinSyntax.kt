/*
 * Reads Kotlin syntax trees, finding every child by node type and position. `KotlinSyntax` names
 * the target of a call or declaration. `KotlinWalker` visits the tree once from the root and
 * records the package and imports. It declares classes, objects, interfaces, enums, functions,
 * properties and constructors, and reports supertypes and type uses. Property and parameter types
 * are kept as simple class names in the `Scope`: a field map on entering a class body, and locals
 * inside a callable. Each call is reported with that scope and its receiver text, and each
 * callable gets a `ParsedStructure` of parameters and statement blocks.
 */
package com.altatix.sourceparser

/** The Kotlin grammar. It names no fields, so children are found by type. */
internal object KotlinSyntax : Syntax {
    /**
     * `f()` gives f and `a.b.run()` gives run, from the last navigation suffix. A call on a call,
     * such as `f()()`, gives null.
     */
    override fun calledName(node: Node): Node? {
        if (node.type != "call_expression") return null
        val callee = node.named().first()
        return when (callee.type) {
            "simple_identifier" -> callee
            "navigation_expression" -> callee.named().last().child("simple_identifier")
            else -> null
        }
    }

    /**
     * Classes and objects are named by a `type_identifier`; functions, variables, parameters and
     * enum entries by a `simple_identifier`.
     */
    override fun declaredName(node: Node): Node? = when (node.type) {
        "class_declaration", "object_declaration" -> node.child("type_identifier")
        "function_declaration", "variable_declaration", "parameter", "class_parameter", "enum_entry" ->
            node.child("simple_identifier")
        else -> null
    }

    override fun walker(path: String, language: Language, text: SourceText): Walker = KotlinWalker(path, language, text)
}

private class KotlinWalker(path: String, language: Language, text: SourceText) : Walker(path, language, text) {
    override fun walk(root: Node) = visit(root, Scope.TOP)

    private fun visit(node: Node, scope: Scope) {
        when (node.type) {
            "package_header" -> packageName = node.child("identifier")?.let(text::of)
            "import_header" -> importHeader(node)
            "class_declaration", "object_declaration" -> type(node, scope)
            // A companion's members are called through the class, so they keep the class as owner.
            "companion_object" -> node.child("class_body")?.let { visit(it, scope) }
            "function_declaration" -> function(node, scope)
            "secondary_constructor" -> constructor(node, node.child("statements"), scope)
            "property_declaration" -> {
                property(node, scope)
                // After the property is handled, its initializer is walked so calls in it are
                // reported.
                node.named().forEach { visit(it, scope) }
            }
            "call_expression" -> {
                callAt(node, scope)
                node.named().forEach { visit(it, scope) }
            }
            else -> node.named().forEach { visit(it, scope) }
        }
    }

    private fun importHeader(node: Node) {
        val path = node.child("identifier")?.let(text::of) ?: return
        val alias = node.child("import_alias")?.child("type_identifier")?.let(text::of)
        // `import a.b.C as D` gives C with alias D from a.b, and `import a.b.*` gives `*` from
        // a.b.
        if (node.child("wildcard_import") != null) import("*", null, path, node)
        else import(path.substringAfterLast('.'), alias, path.substringBeforeLast('.', ""), node)
    }

    private fun type(node: Node, scope: Scope) {
        val name = node.child("type_identifier")?.let(text::of) ?: return
        // The node types include unnamed keyword tokens, so `interface` and `enum` show up among
        // them.
        val tokens = node.children.map { it.type }
        val modifiers = node.child("modifiers")?.let(text::of).orEmpty()
        val kind = when {
            node.type == "object_declaration" -> "object"
            "interface" in tokens -> "interface"
            "enum" in tokens || Regex("\\benum\\b").containsMatchIn(modifiers) -> "enum"
            else -> "class"
        }
        val body = node.child("class_body") ?: node.child("enum_class_body")
        val id = declare(node, name, kind, scope, head = body?.startByte ?: node.endByte)
        for (specifier in node.named().filter { it.type == "delegation_specifier" }) {
            // Only a class is called in a supertype list, `Base()`; an interface is named bare.
            val invoked = specifier.child("constructor_invocation")
            // `class A : Base(), Runnable` gives `extends` Base and `implements` Runnable; inside
            // an interface every supertype is `extends`.
            val relation = if (invoked != null || kind == "interface") "extends" else "implements"
            typeRef(id, typeName(invoked?.child("user_type") ?: specifier.named().firstOrNull()), specifier, relation)
        }
        val ctor = node.child("primary_constructor")
        // The field map joins `val`/`var` constructor parameters and body properties before the
        // body is walked.
        val inner = scope.inType(name, fields(ctor, body))
        if (ctor != null) {
            val params = ctor.named().filter { it.type == "class_parameter" }
            // The primary constructor is declared under the class name, keyed by its parameter
            // types, with its head and end at the constructor node.
            val ctorId = declare(node, name, "constructor", inner, overload(params), head = ctor.endByte, end = ctor)
            params(ctorId, params)
            structures[ctorId] = ParsedStructure(params.map(::param), listOf(entry(node, ctor, name)))
            // Only `val` and `var` parameters carry a `binding_pattern_kind`, so only they also
            // declare properties.
            for (p in params.filter { it.child("binding_pattern_kind") != null }) {
                p.child("simple_identifier")?.let { declare(p, text.of(it), "property", inner) }
            }
        }
        body?.let { visit(it, inner) }
    }

    /** The declared types of a class's properties, so a call through one knows its receiver's type. */
    private fun fields(ctor: Node?, body: Node?): Map<String, String> {
        val found = HashMap<String, String>()
        ctor?.named()?.filter { it.type == "class_parameter" && it.child("binding_pattern_kind") != null }?.forEach { p ->
            val name = p.child("simple_identifier") ?: return@forEach
            typeName(typeOf(p))?.let { found[text.of(name)] = it }
        }
        body?.named()?.filter { it.type == "property_declaration" }?.forEach { p ->
            propertyType(p)?.let { (name, type) -> found[name] = type }
        }
        return found
    }

    /** A property's name and type: the written type, else the class a `Foo()` initializer constructs. */
    private fun propertyType(node: Node): Pair<String, String>? {
        val variable = node.child("variable_declaration") ?: return null
        val name = variable.child("simple_identifier")?.let(text::of) ?: return null
        // The written type is the variable's second named child: `val x: Foo` gives Foo, and `val
        // x = 1` gives null.
        val written = typeName(variable.named().getOrNull(1))
        // `val x = Foo()` gives Foo only for a bare callee starting uppercase. `val x = load()`
        // and `val x = a.Foo()` give nothing.
        val constructed = node.child("call_expression")?.named()?.firstOrNull()
            ?.takeIf { it.type == "simple_identifier" }?.let(text::of)?.takeIf { it.firstOrNull()?.isUpperCase() == true }
        return (written ?: constructed)?.let { name to it }
    }

    private fun property(node: Node, scope: Scope) {
        // Inside a callable a property is a local: only its type goes into the locals, and nothing
        // is declared.
        if (scope.callable != null) {
            propertyType(node)?.let { (name, type) -> scope.locals[name] = type }
            return
        }
        val variable = node.child("variable_declaration") ?: return
        val name = variable.child("simple_identifier")?.let(text::of) ?: return
        val id = declare(node, name, "property", scope)
        variable.named().getOrNull(1)?.let { uses(id, it) }
    }

    private fun function(node: Node, scope: Scope) {
        val name = node.child("simple_identifier")?.let(text::of) ?: return
        val params = node.child("function_value_parameters")?.named()?.filter { it.type == "parameter" }.orEmpty()
        val body = node.child("function_body")
        // A function directly in a class body is a method; top-level and local functions are
        // functions.
        val kind = if (scope.callable == null && scope.owners.isNotEmpty()) "method" else "function"
        val id = declare(node, name, kind, scope, overload(params), head = body?.startByte ?: node.endByte)
        val inner = scope.inCallable(id)
        params(id, params, inner)
        // The return type is the type written after the parameters.
        node.children.dropWhile { it.type != "function_value_parameters" }
            .firstOrNull { it.type == "user_type" || it.type == "nullable_type" }?.let { uses(id, it) }
        val blocks = body?.let { listOf(entry(node, it, name)) + bodyBlocks(it) }.orEmpty()
        structures[id] = ParsedStructure(params.map(::param), blocks)
        body?.let { visit(it, inner) }
    }

    private fun constructor(node: Node, statements: Node?, scope: Scope) {
        // A secondary constructor with no owner in scope is skipped, and so are its statements.
        val name = scope.owner.ifEmpty { return }
        val params = node.child("function_value_parameters")?.named()?.filter { it.type == "parameter" }.orEmpty()
        val id = declare(node, name, "constructor", scope, overload(params), head = statements?.startByte ?: node.endByte)
        val inner = scope.inCallable(id)
        params(id, params, inner)
        val blocks = statements?.let { listOf(entry(node, it, name)) + nested(it) }.orEmpty()
        structures[id] = ParsedStructure(params.map(::param), blocks)
        // All its children, parameters and statements alike, are walked in the constructor's own
        // scope.
        node.named().forEach { visit(it, inner) }
    }

    /**
     * The primary constructor passes no scope, so its parameters reach no locals; only `val`/`var`
     * ones are typed, through the field map.
     */
    private fun params(id: String, params: List<Node>, scope: Scope? = null) {
        for (p in params) {
            val type = typeOf(p) ?: continue
            uses(id, type)
            val name = p.child("simple_identifier") ?: continue
            typeName(type)?.let { scope?.locals?.put(text.of(name), it) }
        }
    }

    private fun param(node: Node): String {
        // `id: Int = 0` gives "id: Int", dropping the default; a parameter without a name gives
        // its whole flattened text.
        val name = node.child("simple_identifier")?.let(text::of) ?: return flat(text.of(node))
        return typeOf(node)?.let { "$name: ${flat(text.of(it))}" } ?: name
    }

    private fun overload(params: List<Node>) =
        params.joinToString(",") { p -> typeOf(p)?.let { text.of(it).filterNot(Char::isWhitespace) }.orEmpty() }

    /** A parameter's written type; a default value may follow it. */
    private fun typeOf(param: Node): Node? = param.named().firstOrNull { it.type.endsWith("_type") }

    /** Every type a type node names, `Map<K, Foo>` naming Map and Foo. */
    private fun uses(id: String, type: Node) {
        for (t in type.descendants("type_identifier")) {
            // In `a.b.Foo` only the last identifier is a type; the rest is its package.
            if (t.nextNamedSibling()?.type == "type_identifier") continue
            typeRef(id, text.of(t), t, "uses")
        }
    }

    /** The simple name of a written type: `a.b.Foo<T>?` gives Foo. */
    private fun typeName(node: Node?): String? = when (node?.type) {
        "user_type" -> node.named().lastOrNull { it.type == "type_identifier" }?.let(text::of)
        "nullable_type" -> typeName(node.named().firstOrNull())
        else -> null
    }

    private fun callAt(node: Node, scope: Scope) {
        val name = KotlinSyntax.calledName(node) ?: return
        val callee = node.named().first()
        // The receiver is the text from the callee's start to its last suffix:
        // `repo.items.find(x)` gives "repo.items".
        val receiver = if (callee.type == "navigation_expression") text.slice(callee.startByte, callee.named().last().startByte) else null
        val suffix = node.child("call_suffix")
        // Only `value_argument` nodes count, so `f(a, b)` gives 2.
        val arguments = suffix?.child("value_arguments")?.named()?.count { it.type == "value_argument" } ?: 0
        // The grammar reads `f(a) { … }` as a call of `f(a)` with the lambda, so that lambda is f's too.
        val outer = node.parent?.takeIf { it.type == "call_expression" && it.named().first() === node }
        // `run(a) { … }` thus counts two arguments.
        val lambda = listOfNotNull(suffix, outer?.child("call_suffix")).count { it.child("annotated_lambda") != null }
        val called = text.of(name)
        // A bare call of an uppercase name, `Foo(1)`, is reported as a construction; `a.Foo()` is
        // not.
        call(scope, node, called, receiver, arguments + lambda, receiver == null && called.firstOrNull()?.isUpperCase() == true)
    }

    private fun bodyBlocks(body: Node): List<ParsedBlock> {
        // A block body has `statements`; without them the body is an expression.
        val statements = body.child("statements")
        if (statements != null) return nested(statements)
        // `fun f() = expression` returns its expression.
        return body.named().firstOrNull()?.let { listOf(block(it, "return", "Return ${short(text.of(it))}")) }.orEmpty()
    }

    /** The blocks of the statements directly in [node] and, through if/when/loops/try, nested in it. */
    private fun nested(node: Node): List<ParsedBlock> = when (node.type) {
        "statements" -> node.named().flatMap(::statement)
        "control_structure_body" -> node.named().flatMap(::nested)
        else -> statement(node)
    }

    private fun statement(node: Node): List<ParsedBlock> = when (node.type) {
        "property_declaration" -> {
            // Only a declaration with `=` has an initializer, its last named child; `val x: Int`
            // becomes a plain statement.
            val value = node.named().lastOrNull()?.takeIf { node.child("=") != null }
            val name = node.child("variable_declaration") ?: node.child("multi_variable_declaration")
            // The name is cut at the colon: `val x: Int = 1` assigns to "x", and `val (a, b) = p`
            // to "(a, b)".
            if (value != null && name != null) listOf(assign(node, text.of(name).substringBefore(':'), value))
            else listOf(block(node, "statement"))
        }
        "assignment" -> listOf(assign(node, text.of(node.named().first()), node.named().last()))
        "jump_expression" -> {
            val keyword = text.of(node.children.first())
            val kind = when {
                // `startsWith` also catches labeled returns such as `return@forEach`.
                keyword.startsWith("return") -> "return"
                keyword == "throw" -> "throw"
                else -> "jump"
            }
            listOf(block(node, kind))
        }
        "if_expression", "when_expression" -> listOf(block(node, "branch")) +
            node.named().flatMap { part ->
                when (part.type) {
                    "control_structure_body" -> nested(part)
                    "when_entry" -> part.named().filter { it.type == "control_structure_body" }.flatMap(::nested)
                    else -> emptyList()
                }
            }
        "for_statement", "while_statement", "do_while_statement" -> listOf(block(node, "loop")) +
            node.named().filter { it.type == "control_structure_body" }.flatMap(::nested)
        "try_expression" -> listOf(block(node, "try")) +
            node.named().flatMap { part ->
                when (part.type) {
                    "statements" -> nested(part)
                    "catch_block", "finally_block" -> part.named().filter { it.type == "statements" }.flatMap(::nested)
                    else -> emptyList()
                }
            }
        "call_expression" -> listOf(block(node, "call"))
        else -> listOf(block(node, "statement"))
    }
}
