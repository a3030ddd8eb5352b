/*
 * Lists and clears caches across the app without knowing their types. Each registration stores two
 * callbacks under a name: one builds a report and one clears the cache. reports calls every report
 * callback in name order, and clear calls a single clear callback. words formats durations for the
 * window text of a report.
 */
package com.altatix.cache

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** One cache as it stands, in words a person reads. */
data class CacheReport(
    val name: String,
    /** Where it keeps its entries, e.g. `memory` or `disk`. */
    val backing: String,
    val entries: Int,
    val hits: Long,
    val loads: Long,
    val failures: Long,
    /** What it covers and how long an entry lasts. */
    val window: String,
)

/** The caches of the app by name: each reports itself and can be cleared. */
class CacheRegistry {
    private class Registered(val stats: () -> CacheReport, val invalidate: () -> Unit)

    /**
     * This is a concurrent map, so registering, reporting and clearing may come from different
     * threads.
     */
    private val caches = ConcurrentHashMap<String, Registered>()

    /** Registers a cache under [name]; a second registration under one name replaces the first. */
    fun register(name: String, stats: () -> CacheReport, invalidate: () -> Unit) {
        caches[name] = Registered(stats, invalidate)
    }

    /** Every registered cache as it stands now, by name. */
    fun reports(): List<CacheReport> = caches.entries.sortedBy { it.key }.map { it.value.stats() }

    /** Clears the cache registered under [name]; false when there is none. */
    fun clear(name: String): Boolean {
        val cache = caches[name] ?: return false
        cache.invalidate()
        return true
    }

    companion object {
        /** The duration in the largest unit it fills whole: 5 seconds, 2 minutes, 90 seconds. */
        fun words(duration: Duration): String {
            val millis = duration.toMillis()
            // Units are tried from largest to smallest, and the first that divides the
            // milliseconds evenly wins. For example, 90000 ms is not a whole minute but is 90
            // seconds. When no unit divides the count, it falls back to milliseconds, so 1500 ms
            // gives "1500 milliseconds".
            val (count, unit) = listOf(86_400_000L to "day", 3_600_000L to "hour", 60_000L to "minute", 1_000L to "second")
                .firstOrNull { (size, _) -> millis >= size && millis % size == 0L }
                ?.let { (size, unit) -> millis / size to unit }
                ?: (millis to "millisecond")
            // The unit is plural unless the count is exactly 1, so zero gives "0 milliseconds".
            return "$count $unit${if (count == 1L) "" else "s"}"
        }
    }
}
