/*
 * Maps a file to one of four languages, by id or by its path. The extension decides when the file
 * name has a dot, and the file's first line is read only when it has none. [Language.family] is
 * the group whose names can resolve against each other.
 */
package com.altatix.sourceparser

/**
 * The languages the parser reads. [family] groups languages whose names can call each other:
 * HTML's scripts are JavaScript, so HTML is in the javascript family.
 */
enum class Language(val id: String, val family: String, val extensions: List<String>) {
    JAVA("java", "java", listOf("java")),
    KOTLIN("kotlin", "kotlin", listOf("kt", "kts")),
    JAVASCRIPT("javascript", "javascript", listOf("js", "mjs", "cjs", "jsx")),
    HTML("html", "javascript", listOf("html", "htm"));

    companion object {
        fun forId(id: String): Language? = entries.firstOrNull { it.id == id }

        /**
         * The language of [path] by its extension. A file without one may still be a script, so only
         * then is [head] (the file's first text) read for a `#!` line naming node or kotlin.
         */
        fun forFile(path: String, head: () -> String): Language? {
            // Both separators are stripped, so `a/b\Foo.KT` gives `Foo.KT` on any platform.
            val name = path.substringAfterLast('/').substringAfterLast('\\')
            if ('.' in name) {
                val extension = name.substringAfterLast('.').lowercase()
                // The text after the last dot is lowercased, so `Foo.KT` gives KOTLIN and
                // `app.min.JS` gives JAVASCRIPT. A dotted name with an unknown extension, such as
                // `.gitignore`, gives null without reading [head].
                return entries.firstOrNull { extension in it.extensions }
            }
            // Only the first line counts, and only when it starts with `#!`. `#!/usr/bin/env node`
            // gives JAVASCRIPT, and any other file without an extension gives null.
            val shebang = head().lineSequence().firstOrNull()?.takeIf { it.startsWith("#!") } ?: return null
            return when {
                "node" in shebang -> JAVASCRIPT
                "kotlin" in shebang -> KOTLIN
                else -> null
            }
        }
    }
}
