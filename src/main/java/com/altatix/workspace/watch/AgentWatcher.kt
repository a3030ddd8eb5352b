package com.altatix.workspace.watch

import com.altatix.client.response.AgentResponse
import kotlinx.coroutines.flow.StateFlow

/**
 * Watches the files agents change.
 */
interface AgentWatcher : AutoCloseable {
    /** Begin watching. */
    fun start()

    /** The agents there are files from. */
    fun agents(): List<AgentResponse>

    /** The same list, as it changes. */
    val changes: StateFlow<List<AgentResponse>>

    /**
     * The file and the agent behind the change at [at], or null.
     */
    fun attribute(at: Long): Pair<String, String>?
}
