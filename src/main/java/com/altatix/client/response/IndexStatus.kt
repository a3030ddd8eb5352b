/*
 * Snapshot of where indexing of the open folder stands. Every field has a default, so an idle
 * status can be built with no arguments.
 */
package com.altatix.client.response

/** Where indexing of the open folder stands. */
data class IndexStatusResponse(
    val state: String = "idle",
    val root: String = "",
    val phase: String = "",
    val done: Int = 0,
    val total: Int = 0,
    val note: String? = null,
    val stats: IndexStats? = null,
    /** The scan id of the snapshot being answered from. */
    val snapshot: String? = null,
    val generation: Int = 0,
    /** True while the index is written for the first time. */
    val writeFresh: Boolean = false,
    val error: String? = null,
    val progress: Double = 0.0,
    val stage: LoadingStage? = null,
    val scansFinished: Int = 0,
)

/** What one scan did. */
data class IndexStats(
    val files: Int,
    val skipped: Int,
    val parsed: Int,
    val unchanged: Int,
    val removed: Int,
    val symbols: Int,
    val bytes: Long,
    val durationMs: Long,
)

/**
 * INDEX_FAILED is the only stage declared.
 */
enum class LoadingStage { INDEX_FAILED }
