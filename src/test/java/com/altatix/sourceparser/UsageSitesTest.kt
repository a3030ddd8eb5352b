/*
 * Checks that UsageSites.describe turns each position in a Kotlin source into a site naming the
 * identifier there and whether it is declared, called or only referred to, with a line number for
 * calls and no name for a position off the text.
 */
package com.altatix.sourceparser

import kotlin.test.Test
import kotlin.test.assertEquals

class UsageSitesTest {
    @Test
    fun `a declaration, a call and a reference of the same name differ`() {
        val source = """
            fun total(x: Int): Int = x

            fun main() {
                println(
                    total(2))
                val f = ::total
            }
        """.trimIndent()
        // Positions count lines and columns from zero: (0, 4) is the t of total on its declaring
        // line, (0, 9) the column just past it, (4, 10) falls inside total on the line after
        // println(, (5, 16) sits on the :: before total, and (40, 0) lies beyond the seven lines.
        val sites = UsageSites.describe(
            "src/Main.kt",
            source,
            // On "total" where declared, just after it, where called, and where only referred to.
            listOf(UsagePlace(0, 4), UsagePlace(0, 9), UsagePlace(4, 10), UsagePlace(5, 16), UsagePlace(40, 0)),
        )
        assertEquals(
            listOf(
                UsageSite("total", UsageKind.DECLARATION, null),
                UsageSite("total", UsageKind.DECLARATION, null),
                UsageSite("total", UsageKind.CALL, 5),
                UsageSite("total", UsageKind.REFERENCE, null),
                UsageSite(null, UsageKind.REFERENCE, null),
            ),
            sites,
        )
    }
}
