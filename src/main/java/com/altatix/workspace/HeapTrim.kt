package com.altatix.workspace

import java.lang.management.ManagementFactory
import java.lang.management.MemoryUsage

/**
 * Runs a collection after a large parse, so the heap its finished structures held can be reclaimed.
 *
 * The collection only runs once the parse built at least [MIN_FILES] files and the heap is committed
 * past [MIN_COMMITTED]; below that it is skipped.
 */
object HeapTrim {

    /** The smallest parse worth a collection. */
    const val MIN_FILES = 1000

    /** The smallest committed heap, in bytes, worth a collection; half a gigabyte. */
    const val MIN_COMMITTED = 512L * 1024 * 1024

    /**
     * Whether a finished parse is worth the collection: it built at least [MIN_FILES] files and left
     * the heap committed past [MIN_COMMITTED].
     */
    fun worth(parsed: Int, heap: MemoryUsage): Boolean =
        parsed >= MIN_FILES && heap.committed >= MIN_COMMITTED

    /**
     * Collects once the heap is [worth] it, and returns the milliseconds it paused, or null when the
     * collection was skipped. [parsed] is the number of files the parse built.
     */
    fun after(parsed: Int): Long? {
        val heap = ManagementFactory.getMemoryMXBean().heapMemoryUsage
        // Null, not zero, tells a skipped collection from a quick one.
        if (!worth(parsed, heap)) return null
        val started = System.nanoTime()
        System.gc()
        // Truncated to whole milliseconds: 1_999_999 ns reads as 1. It times the System.gc call,
        // which the JVM may treat as a hint.
        return (System.nanoTime() - started) / 1_000_000
    }
}
