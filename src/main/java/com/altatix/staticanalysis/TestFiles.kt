/*
 * Classifies a path as test code by its folders or its file name, with either slash style
 * accepted.
 */
package com.altatix.staticanalysis

/** Tells test files from the rest by their folder and name. */
object TestFiles {
    private val FOLDERS = listOf("/test/", "/tests/")

    /** Test folders (src/test/, test/, tests/) and test names (`*Test.kt`, `*Tests.java`, `*.test.js`, `*.spec.js`, `test_*`). */
    fun isTest(path: String): Boolean {
        // Backslashes become slashes and a leading slash is added, so `test/A.kt` still matches
        // `/test/`.
        val slashed = "/" + path.replace('\\', '/')
        val name = slashed.substringAfterLast('/')
        // The stem runs up to the first dot, so `FooTest.kt` gives `FooTest` and `Foo.Test.kt`
        // gives `Foo`.
        val stem = name.substringBefore('.')
        return FOLDERS.any { it in slashed } ||
            stem.endsWith("Test") || stem.endsWith("Tests") ||
            ".test." in name || ".spec." in name || name.startsWith("test_")
    }
}
