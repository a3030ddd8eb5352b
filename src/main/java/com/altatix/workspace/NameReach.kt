package com.altatix.workspace

import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.codeindexer.SymbolRow
import com.altatix.codeindexer.TypeRefRow
import com.altatix.sourceparser.Language

/**
 * The rules of name visibility, in one place.
 *
 * Whether a reference can reach a declaration is decided solely by the names in scope at the
 * site and at the candidate. There is no language server here, so that decision is a best
 * effort: it only narrows the candidates a name already matched, never adds one.
 *
 * [imported] resolves a word through the file's named imports, [visible] filters candidates by
 * package, and [readsImports] says which languages have imports to read at all.
 */
object NameReach {
    /**
     * The ecosystems that may resolve names against each other.
     *
     * Java, Kotlin, Scala and Groovy all compile onto the JVM and share one name space at the
     * class level, so a miss in any of them may be a hit in another. Swift and C are grouped
     * together as well.
     */
    private val INTEROP = listOf(
        setOf("java", "kotlin", "scala", "groovy"),
        setOf("swift", "c"),
    )

    /**
     * The ecosystems a name may resolve across given the language of its file: the interop
     * group the language belongs to, or just its own family.
     */
    fun families(language: Language): Set<String> =
        INTEROP.firstOrNull { language.family in it } ?: setOf(language.family)

    /**
     * What a name denotes when a file brings names into scope by import.
     *
     * `import p.Json as O` makes the reference `O` denote the declaration `p.Json`, and
     * `import p.Json` makes `Json` denote it too. An alias is checked first; otherwise the word
     * stays as written, paired with the plain import that names it, if any.
     *
     * A wildcard (`import p.*`) names no single declaration, so it never matches here.
     */
    fun imported(word: String, imports: List<TypeRefRow>): Pair<String, TypeRefRow?> {
        // An alias wins over a plain import of the same word, so an aliased import is checked
        // before any plain one.
        val aliased = imports.firstOrNull { it.alias == word }
        if (aliased != null) return aliased.name to aliased
        // An aliased import does not also bring its original name into scope: `import p.Json as O`
        // leaves `Json` unmatched.
        val plain = imports.firstOrNull { it.alias == null && it.name == word }
        // The word stays as written when nothing names it. Wildcard rows have the name "*", so
        // they never pair here.
        return word to plain
    }

    /**
     * Narrow [candidates] to the ones [imports] could let [fromPackage] see.
     *
     * With an [explicit] qualifier, only candidates in that package, or whose owner joined to
     * their package equals it, are kept. Otherwise callables and members with an owner are
     * always kept, and top-level declarations only when they sit in [fromPackage] or in a
     * package imported by wildcard.
     */
    fun visible(
        candidates: List<SymbolRow>,
        fromPackage: String,
        explicit: TypeRefRow?,
        imports: List<TypeRefRow>,
        packageOf: (String) -> String,
    ): List<SymbolRow> {
        if (explicit != null) {
            // A missing qualifier is compared as the empty package.
            val from = explicit.qualifier ?: ""
            return candidates.filter {
                val pkg = packageOf(it.path)
                // Package "p" and owner "Outer" join to "p.Outer", so `import p.Outer.Inner` keeps
                // a member of Outer.
                pkg == from || (it.owner.isNotBlank() && join(pkg, it.owner) == from)
            }
        }
        // Wildcard rows carry the package as their qualifier. A row without a qualifier adds
        // nothing.
        val wildcards: Set<String> = imports
            .filter { it.name == "*" }
            .mapNotNullTo(HashSet()) { it.qualifier }
        return candidates.filter { c ->
            if (c.callable || c.owner.isNotBlank()) return@filter true
            val pkg = packageOf(c.path)
            // A declaration in the site's own package is visible without an import.
            pkg == fromPackage || pkg in wildcards
        }
    }

    /**
     * Whether the language's import statements are read to resolve names. Only Java and Kotlin
     * are treated so.
     */
    fun readsImports(language: Language): Boolean = language.family in JVM

    /**
     * A package lookup shared across one resolution pass, caching each path's package so the
     * repository is asked only once per path.
     */
    fun packages(repository: CodeIndexRepository): (String) -> String {
        val known = HashMap<String, String>()
        // A path with no package is cached as "", so the repository is still asked only once for
        // it.
        return { path -> known.getOrPut(path) { repository.packageOf(path) ?: "" } }
    }

    /**
     * This is narrower than the JVM interop group: Scala and Groovy names may match, but their
     * imports are not read.
     */
    private val JVM = setOf("java", "kotlin")

    /**
     * An empty package is the default package, so no leading dot is added.
     */
    private fun join(pkg: String, owner: String) = if (pkg.isEmpty()) owner else "$pkg.$owner"

}
