/*
 * Tests `MemoryCache` and `CacheRegistry`. The cache tests cover one shared load per key, failures
 * that are not stored, and the size cap and time-to-live, with time driven by a test clock. The
 * registry test covers reporting, clearing, and the wording of durations.
 */
package com.altatix.cache

import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

class MemoryCacheTest {
    @Test
    fun `one load per key at a time, a failure is not kept, an entry lasts its ttl`() = runBlocking {
        // The cache's ticker reads `now`, so time only moves when the test adds to it.
        var now = 0L
        val cache = MemoryCache<String, Int>(
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            MemoryPolicy(maximumSize = 2, ttl = Duration.ofSeconds(5)),
            ticker = { now },
        )
        val gate = CompletableDeferred<Unit>()
        val first = async { cache.get("k") { gate.await(); 1 } }
        val second = async { cache.get("k") { 2 } }
        // `yield` lets the second `get` start while the first is waiting on `gate`, so it joins
        // the running load. Its own loader never runs, and both calls return 1.
        yield()
        gate.complete(Unit)
        assertEquals(1 to 1, first.await() to second.await())

        assertFailsWith<IllegalStateException> { cache.get("bad") { error("no") } }
        assertEquals(3, cache.get("bad") { 3 })
        // Hits are 1, from the second `get` that joined the load. Loads are 3: the first "k", the
        // failed "bad" and the successful "bad". Failures are 1.
        cache.stats.let { assertEquals(Triple(1L, 3L, 1L), Triple(it.hits, it.loads, it.failures)) }

        // Past the cap the least recently used goes; past the ttl an entry loads again.
        assertEquals(1, cache.get("k") { 9 })
        // With a cap of 2 and "k" just used, adding "new" evicts "bad". That eviction is why "bad"
        // loads again as 6 below.
        cache.get("new") { 5 }
        assertEquals(2, cache.size)
        assertEquals(6, cache.get("bad") { 6 })
        // Moving the clock by exactly the 5-second time-to-live expires "new", so an entry whose
        // age equals the ttl counts as expired.
        now += Duration.ofSeconds(5).toNanos()
        assertEquals(7, cache.get("new") { 7 })
    }

    @Test
    fun `a registered cache reports itself and clears`() {
        val registry = CacheRegistry()
        var cleared = 0
        registry.register("tree", { CacheReport("tree", "memory", 1, 0, 0, 0, "") }, { cleared++ })
        assertEquals(listOf("tree"), registry.reports().map { it.name })
        // `clear` returns true for a registered name and false for an unknown one, and it calls
        // the clear action only in the first case.
        assertEquals(true to false, registry.clear("tree") to registry.clear("other"))
        assertEquals(1, cleared)
        // 90 seconds stays in seconds rather than becoming a fraction of a minute, while 60
        // seconds becomes the singular "1 minute".
        assertEquals(
            listOf("5 seconds", "1 minute", "90 seconds", "250 milliseconds"),
            listOf(5_000L, 60_000L, 90_000L, 250L).map { CacheRegistry.words(Duration.ofMillis(it)) },
        )
    }
}
