/*
 * Writes the fixture project the workspace tests open: six Kotlin and Java files with a class
 * calling into a price list, a second PriceList in another package, a Java log call and one test.
 * The constants are the relative paths and symbol ids the tests compare against; write puts one
 * file, and into writes them all and can commit them to a fresh Git repository.
 */
package com.altatix.workspace

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent

/** The fixture folder the workspace tests open: a small shop in Kotlin and Java with a test and a log statement. */
object Shop {
    const val CART = "src/main/kotlin/shop/Cart.kt"
    const val PRICES = "src/main/kotlin/shop/prices/PriceList.kt"
    const val OTHER = "src/main/kotlin/other/PriceList.kt"
    const val MAIN = "src/main/kotlin/shop/Main.kt"
    const val LEDGER = "src/main/java/legacy/Ledger.java"
    const val TEST = "src/test/kotlin/shop/CartTest.kt"

    /**
     * A symbol id is the relative file, '#', the package-qualified name and the parameter types,
     * so TOTAL reads CART#shop.Cart.total(List<String>).
     */
    const val TOTAL = "$CART#shop.Cart.total(List<String>)"
    const val CHECKOUT = "$CART#shop.Cart.checkout(List<String>)"
    const val PRICE = "$PRICES#shop.prices.PriceList.price(String)"
    const val ADDS = "$TEST#shop.CartTest.addsPrices()"
    const val MAIN_FN = "$MAIN#shop.main()"

    /**
     * Parent folders are made first, trimIndent strips the raw strings' shared indent and outer
     * blank lines, and one newline is appended; the path is resolved as given, so "../x" lands
     * beside the folder.
     */
    fun write(folder: Path, path: String, text: String) =
        folder.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")

    /** Writes the shop into [folder], committed to a new repository with [git]. */
    fun into(folder: Path, git: Boolean = false): Path {
        write(folder, CART, """
            package shop

            import shop.prices.PriceList

            class Cart(private val prices: PriceList) {
                fun total(items: List<String>): Int {
                    var sum = 0
                    for (item in items) {
                        if (item.isNotEmpty()) {
                            val cost = prices.price(item)
                            sum += cost
                        }
                    }
                    return sum
                }

                fun checkout(items: List<String>): Int {
                    println("Checkout of ${'$'}{items.size} items")
                    return total(items)
                }
            }
        """)
        write(folder, PRICES, "package shop.prices\n\nclass PriceList {\n    fun price(item: String): Int = item.length\n}")
        // A second PriceList, an object in package other, gives name resolution a clash to settle
        // by import and package.
        write(folder, OTHER, "package other\n\nobject PriceList\n\nfun cheapest(list: PriceList) = list")
        write(folder, MAIN, "package shop\n\nimport shop.prices.PriceList\n\nfun main() {\n    val cart = Cart(PriceList())\n" +
            "    cart.checkout(listOf(\"apple\"))\n}")
        write(folder, LEDGER, """
            package legacy;

            public class Ledger {
                private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("ledger");

                public void save(String id) {
                    log.info("Saved order " + id + " to the ledger");
                }
            }
        """)
        write(folder, TEST, """
            package shop

            import kotlin.test.Test
            import shop.prices.PriceList

            class CartTest {
                @Test fun addsPrices() {
                    Cart(PriceList()).total(listOf("apple"))
                }
            }
        """)
        // Only src is added, and a fixed author and committer with signing turned off keep the
        // commit independent of the machine's Git settings.
        if (git) Git.init().setDirectory(folder.toFile()).setInitialBranch("main").call().use { repo ->
            val ada = PersonIdent("Ada", "ada@example.com")
            repo.add().addFilepattern("src").call()
            repo.commit().setMessage("Add the shop").setAuthor(ada).setCommitter(ada).setSign(false).call()
        }
        return folder
    }
}
