/*
 * Gives one shared dispatcher for parsing, with as many parallel slots as the JVM reports
 * processors, and never fewer than one.
 */
package com.altatix.sourceparser

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Where parsing runs: parsing is CPU work, so no more parses run at once than there are processors. */
object ParseLimit {
    val dispatcher: CoroutineDispatcher =
        Dispatchers.IO.limitedParallelism(Runtime.getRuntime().availableProcessors().coerceAtLeast(1))
}
