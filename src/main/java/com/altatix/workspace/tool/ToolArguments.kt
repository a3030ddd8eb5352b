/*
 * Reads optional arguments from a JSON object, giving null for a field that is absent, null, blank
 * or unparseable.
 */
package com.altatix.workspace.tool

import tools.jackson.databind.JsonNode

// --- Arguments ---

fun JsonNode.string(name: String): String? {
    val value = get(name)
    if (value == null || value.isNull) return null
    return value.asString()?.trim()?.takeIf { it.isNotBlank() }
}

fun JsonNode.int(name: String): Int? {
    val value = get(name) ?: return null
    return when {
        value.isNumber -> value.asInt()
        // Numeric strings such as "5" are accepted.
        value.isString -> value.asString().toIntOrNull()
        else -> null
    }
}
