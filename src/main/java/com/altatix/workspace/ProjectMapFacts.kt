package com.altatix.workspace

/**
 * Facts from the project's architecture map. Every method returns formatted text to paste into
 * an answer.
 *
 * The default implementations only report that the feature is not available.
 */
interface ProjectMapFacts {
    /**
     * Implementations must supply only the four methods without bodies. The rest default to a
     * fixed not-available message, never null.
     */
    suspend fun architecture(): String?

    suspend fun fileRole(path: String): String?

    suspend fun findByRole(query: String, limit: Int): String?

    suspend fun summary(path: String): String?

    /** Where to begin in [section]. */
    suspend fun startHere(section: String?): String? =
        "Start here is not available here."

    /** What a change to [symbolId] would disturb. */
    suspend fun impact(symbolId: String?): String? =
        "The impact of a change is not available here."

    /** The domains of the project. */
    suspend fun domains(): String? =
        "The domains are not available here."

    /** The path connecting the file [from] to the file [to]. */
    suspend fun path(from: String, to: String): String? =
        "Paths between files are not available here."
}
