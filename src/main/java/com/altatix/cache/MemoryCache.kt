/*
 * Memoizes suspending loads by key. Under a lock, get either finds an unexpired entry or starts
 * the load as a Deferred in the shared scope, stores it and trims the least recently used entries.
 * Every caller for that key then awaits the same Deferred. Hit, load and failure counts are
 * atomic, so stats reads them without taking the lock.
 */
package com.altatix.cache

import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** How much a [MemoryCache] keeps: at most [maximumSize] entries, each for [ttl] after it was loaded. */
data class MemoryPolicy(val maximumSize: Long, val ttl: Duration)

/**
 * Values kept in memory by key. A missing key is loaded once however many ask for it at the same
 * time; the load runs in [scope], so a caller that gives up does not stop it for the others.
 * Past [MemoryPolicy.maximumSize] the least recently used entry goes.
 */
class MemoryCache<K : Any, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
    /** A time source in nanoseconds; [System.nanoTime] when null. */
    ticker: (() -> Long)?,
) {
    class Stats(val hits: Long, val loads: Long, val failures: Long)

    private class Entry<V>(val value: Deferred<V>, val at: Long)

    private val nanos: () -> Long = ticker ?: System::nanoTime

    // In access order, so the first entry is the least recently used.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    private val hits = AtomicLong()
    private val loads = AtomicLong()
    private val failures = AtomicLong()

    val stats: Stats get() = Stats(hits.get(), loads.get(), failures.get())

    val size: Int get() = synchronized(entries) { entries.size }

    suspend fun get(key: K, load: suspend () -> V): V {
        val entry = synchronized(entries) {
            // An entry expires ttl after its load started, not after it finished. An expired entry
            // is treated as missing and replaced by a new load.
            val held = entries[key]?.takeIf { nanos() - it.at < policy.ttl.toNanos() }
            if (held != null) {
                hits.incrementAndGet()
                held
            } else {
                loads.incrementAndGet()
                // The entry is stored before its load finishes, so concurrent gets for the same
                // key find it and count as hits rather than loads.
                val loading = Entry(scope.async { load() }, nanos())
                entries[key] = loading
                // With maximumSize 0 the new entry evicts itself at once, but its caller still
                // awaits the Deferred it got.
                while (entries.size > policy.maximumSize) entries.remove(entries.keys.first())
                // A failed load is not kept, so the next get loads again.
                loading.value.invokeOnCompletion { e ->
                    if (e != null) {
                        failures.incrementAndGet()
                        // The entry is removed only if the key still maps to this load, so a newer
                        // entry stored after an invalidation is kept.
                        synchronized(entries) { if (entries[key] === loading) entries.remove(key) }
                    }
                }
                loading
            }
        }
        // Awaiting happens outside the lock. A failed load rethrows its exception to every caller
        // waiting on it.
        return entry.value.await()
    }

    fun invalidate(key: K) {
        synchronized(entries) { entries.remove(key) }
    }

    fun invalidateIf(drop: (K) -> Boolean) {
        synchronized(entries) { entries.keys.removeIf { drop(it) } }
    }

    fun invalidateAll() {
        synchronized(entries) { entries.clear() }
    }
}
