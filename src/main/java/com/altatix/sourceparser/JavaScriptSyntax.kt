/*
 * Reads JavaScript syntax trees. `JavaScriptSyntax` says which node a call or declaration names.
 * `JavaScriptWalker` visits the tree once from the root, carrying a `Scope`: entering a class body
 * adds the class name and its field types, and entering a function body sets the function's id as
 * the current callable. On the way it reports imports, classes, functions, `extends` links and
 * calls. It stores a `ParsedStructure` of parameters and statement blocks for each function, and
 * puts into the scope's locals the class each local variable is built from with `new`.
 */
package com.altatix.sourceparser

internal object JavaScriptSyntax : Syntax {
    /**
     * Node types that hold a function value; `isFunction` uses them to tell when a declarator,
     * field or object pair names a function.
     */
    private val FUNCTIONS = setOf("arrow_function", "function_expression", "function", "generator_function")

    fun isFunction(node: Node?) = node != null && node.type in FUNCTIONS

    /**
     * The callee must be a bare identifier or a member access. `a.b.run()` gives the property
     * `run`, while a call such as `f()()` or `(g)()` gives null.
     */
    override fun calledName(node: Node): Node? {
        val callee = when (node.type) {
            "call_expression" -> node.field("function")
            "new_expression" -> node.field("constructor")
            else -> null
        } ?: return null
        return when (callee.type) {
            "identifier" -> callee
            "member_expression" -> callee.field("property")
            else -> null
        }
    }

    /**
     * An object pair counts as a declaration only when its value is a function, so plain data in
     * object literals declares nothing.
     */
    override fun declaredName(node: Node): Node? = when (node.type) {
        "class_declaration", "class", "function_declaration", "generator_function_declaration",
        "method_definition", "variable_declarator" -> node.field("name")
        "field_definition" -> node.field("property")
        "pair" -> node.field("key")?.takeIf { isFunction(node.field("value")) }
        else -> null
    }

    override fun walker(path: String, language: Language, text: SourceText): Walker = JavaScriptWalker(path, language, text)
}

private class JavaScriptWalker(path: String, language: Language, text: SourceText) : Walker(path, language, text) {
    override fun walk(root: Node) = visit(root, Scope.TOP)

    private fun visit(node: Node, scope: Scope) {
        when (node.type) {
            "import_statement" -> importStatement(node)
            "class_declaration", "class" -> {
                val name = node.field("name")?.let(text::of)
                // An anonymous class expression declares nothing, but its members are still walked
                // in the surrounding scope.
                if (name == null) node.named().forEach { visit(it, scope) } else type(node, name, scope)
            }
            "function_declaration", "generator_function_declaration" -> function(node, node, "function", scope)
            "method_definition" -> {
                val kind = when {
                    // Inside a callable, or with no owner in scope, a method definition counts as
                    // a plain function. Otherwise the one named `constructor` is the constructor
                    // and the rest are methods.
                    scope.callable != null || scope.owners.isEmpty() -> "function"
                    node.field("name")?.let(text::of) == "constructor" -> "constructor"
                    else -> "method"
                }
                function(node, node, kind, scope)
            }
            // `const f = () => …`, a class field `f = () => …` and `f: function () {…}` in an object
            // are functions named by what holds them.
            "variable_declarator", "field_definition", "pair" -> {
                val value = node.field("value")
                // Only a `const x = new Foo()` inside a callable adds x -> Foo to the locals;
                // class fields are collected by `fields` instead.
                if (scope.callable != null && node.type == "variable_declarator") constructed(value)?.let { type ->
                    node.field("name")?.let { scope.locals[text.of(it)] = type }
                }
                if (JavaScriptSyntax.isFunction(value) && JavaScriptSyntax.declaredName(node) != null) {
                    // A class field holding a function, outside any callable, is a method. A
                    // declarator or an object pair stays a function.
                    val kind = if (node.type == "field_definition" && scope.callable == null) "method" else "function"
                    // The function's body is walked by `function`, so the holder's other children
                    // are not visited here.
                    function(node, value!!, kind, scope)
                } else node.named().forEach { visit(it, scope) }
            }
            "call_expression", "new_expression" -> {
                // The call is reported before any calls nested in its callee and arguments.
                callAt(node, scope)
                node.named().forEach { visit(it, scope) }
            }
            else -> node.named().forEach { visit(it, scope) }
        }
    }

    private fun importStatement(node: Node) {
        // The first named child of the source string gives the path text; with no source, `from`
        // is empty.
        val from = node.field("source")?.named()?.firstOrNull()?.let(text::of).orEmpty()
        // A bare `import './x'` has no clause and imports no names.
        val clause = node.child("import_clause") ?: return
        for (part in clause.named()) {
            // A default import is recorded under its own name, `* as ns` as `*` with alias ns, and
            // each `{ a as b }` as a with alias b.
            when (part.type) {
                "identifier" -> import(text.of(part), null, from, part)
                "namespace_import" -> import("*", part.named().firstOrNull()?.let(text::of), from, part)
                "named_imports" -> part.named().filter { it.type == "import_specifier" }.forEach { spec ->
                    val name = spec.field("name")?.let(text::of) ?: return@forEach
                    import(name, spec.field("alias")?.let(text::of), from, spec)
                }
            }
        }
    }

    private fun type(node: Node, name: String, scope: Scope) {
        val body = node.field("body")
        // The declaration's head ends where the body starts; with no body it runs to the node's
        // end.
        val id = declare(node, name, "class", scope, head = body?.startByte ?: node.endByte)
        // Only the first heritage entry is used, cut after its last dot: `extends lib.Base` gives
        // Base.
        node.child("class_heritage")?.named()?.firstOrNull()?.let { typeRef(id, text.of(it).substringAfterLast('.'), it, "extends") }
        // Field types are gathered before the body is walked, so every member sees all of them
        // whatever order they are written in.
        body?.let { visit(it, scope.inType(name, fields(it))) }
    }

    /** The classes a class's fields are made from: a field `x = new Foo()` or `this.x = new Foo()` in the constructor. */
    private fun fields(body: Node): Map<String, String> {
        val found = HashMap<String, String>()
        for (member in body.named()) {
            if (member.type == "field_definition") {
                val name = member.field("property")?.let(text::of) ?: continue
                constructed(member.field("value"))?.let { found[name] = it }
            }
            if (member.type == "method_definition" && member.field("name")?.let(text::of) == "constructor") {
                for (statement in member.field("body")?.named().orEmpty()) {
                    // Only statements that are directly an assignment count: `this.x = new Foo()`
                    // is found, but one inside an if or loop is not.
                    val assignment = statement.named().firstOrNull()?.takeIf { it.type == "assignment_expression" } ?: continue
                    val left = assignment.field("left")?.let(text::of) ?: continue
                    // `this.conn = new Conn()` gives conn -> Conn; a later assignment to the same
                    // field replaces an earlier one.
                    if (left.startsWith("this.")) constructed(assignment.field("right"))?.let { found[left.removePrefix("this.")] = it }
                }
            }
        }
        return found
    }

    private fun constructed(value: Node?): String? =
        value?.takeIf { it.type == "new_expression" }?.let { JavaScriptSyntax.calledName(it) }?.let(text::of)

    /** A function declared by [holder] (its name) whose parameters and body are [function]'s. */
    private fun function(holder: Node, function: Node, kind: String, scope: Scope) {
        // A holder without a name declares nothing, and its body is then never walked.
        val named = JavaScriptSyntax.declaredName(holder)?.let(text::of) ?: return
        // A constructor is declared under the scope's owner name rather than `constructor`.
        val name = if (kind == "constructor") scope.owner else named
        // An arrow function with one bare parameter, `x => x`, has a `parameter` field instead of
        // `parameters`.
        val params = function.field("parameters")?.named() ?: listOfNotNull(function.field("parameter"))
        val body = function.field("body")
        // The parameter count goes with the declaration as text: `(a, b) => …` gives "2".
        val id = declare(holder, name, kind, scope, "${params.size}", head = body?.startByte ?: holder.endByte)
        val blocks = when {
            body == null -> emptyList()
            // An entry block comes first, then one or more blocks per statement, including
            // statements nested in branches, loops and try.
            body.type == "statement_block" -> listOf(entry(holder, body, name)) + body.named().flatMap(::statement)
            // `(a) => a.run()` returns its expression.
            else -> listOf(entry(holder, body, name), block(body, "return", "Return ${short(text.of(body))}"))
        }
        structures[id] = ParsedStructure(params.map { flat(text.of(it)) }, blocks)
        // Nested declarations and calls are walked with this function's id as their callable.
        body?.let { visit(it, scope.inCallable(id)) }
    }

    private fun callAt(node: Node, scope: Scope) {
        val name = JavaScriptSyntax.calledName(node)?.let(text::of) ?: return
        val callee = node.field("function") ?: node.field("constructor")
        // The receiver is the object's source text: `this.db` in `this.db.query()`. A bare call or
        // `new` has none.
        val receiver = callee?.takeIf { it.type == "member_expression" }?.field("object")?.let(text::of)
        // Counts the named children of the argument list: `f(a, b)` gives 2, and no argument list
        // gives 0.
        val arguments = node.field("arguments")?.named()?.size ?: 0
        call(scope, node, name, receiver, arguments, node.type == "new_expression")
    }

    private fun statement(node: Node): List<ParsedBlock> = when (node.type) {
        "statement_block" -> node.named().flatMap(::statement)
        "lexical_declaration", "variable_declaration" -> {
            // Only the first declarator that has an initializer is kept: `let a, b = 1` becomes an
            // assignment to b.
            val declarator = node.named().firstOrNull { it.type == "variable_declarator" && it.field("value") != null }
            if (declarator == null) listOf(block(node, "statement"))
            else listOf(assign(node, declarator.field("name")?.let(text::of).orEmpty(), declarator.field("value")))
        }
        "expression_statement" -> {
            // `await` is unwrapped, so `await save(x)` counts as a call.
            val expression = node.named().firstOrNull()?.let { if (it.type == "await_expression") it.named().firstOrNull() else it }
            when (expression?.type) {
                "assignment_expression", "augmented_assignment_expression" ->
                    listOf(assign(node, expression.field("left")?.let(text::of).orEmpty(), expression.field("right")))
                "call_expression", "new_expression" -> listOf(block(node, "call"))
                "ternary_expression" -> listOf(block(node, "branch"))
                else -> listOf(block(node, "statement"))
            }
        }
        "return_statement" -> listOf(block(node, "return"))
        "throw_statement" -> listOf(block(node, "throw"))
        "break_statement", "continue_statement" -> listOf(block(node, "jump"))
        "if_statement" -> listOf(block(node, "branch")) +
            listOfNotNull(node.field("consequence"), node.field("alternative")?.named()?.firstOrNull()).flatMap(::statement)
        "switch_statement" -> listOf(block(node, "branch")) +
            node.field("body")?.named().orEmpty().flatMap { case ->
                case.children.filter { it.field == "body" }.flatMap(::statement)
            }
        "for_statement", "for_in_statement", "while_statement", "do_statement" -> listOf(block(node, "loop")) +
            listOfNotNull(node.field("body")).flatMap(::statement)
        "try_statement" -> listOf(block(node, "try")) +
            listOfNotNull(node.field("body"), node.field("handler")?.field("body"), node.field("finalizer")?.field("body")).flatMap(::statement)
        "labeled_statement" -> listOfNotNull(node.field("body")).flatMap(::statement)
        else -> listOf(block(node, "statement"))
    }
}
