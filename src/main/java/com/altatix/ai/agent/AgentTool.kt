/*
 * Declares what an agent tool must provide and the values that pass through a call. The agent
 * hands a ToolCall holding the model's JSON arguments to call. It gets back a ToolResult: its text
 * goes back to the model, and its outputs go to whatever displays the call.
 */
package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the agent can call: what it is called, what it takes, and what calling it does. */
interface AgentTool {
    val name: String

    /** Shown to the user while the tool runs. */
    val title: String

    /** Tells the model when to use it. */
    val description: String

    val parameters: JsonObjectSchema

    /**
     * READ is the only effect declared.
     */
    val effect: ToolEffect

    /** Whether a result may be reused for the same arguments. */
    val cacheable: Boolean

    suspend fun call(call: ToolCall): ToolResult?
}

/** One call of a tool, with the arguments the model gave. */
data class ToolCall(val arguments: JsonNode)

/** What a call may do to the world. */
enum class ToolEffect { READ }

/** What a call gives back: [text] for the model, [outputs] for whoever shows the call. */
data class ToolResult(val text: String, val outputs: List<ToolOutput>) {
    companion object {
        fun success(text: String, outputs: List<ToolOutput>) = ToolResult(text, outputs)
    }
}

/** One named value a result carries beside its text. */
data class ToolOutput(val name: String, val value: Any?)
