/*
 * Holds one shared Jackson mapper with Kotlin support; write turns any value, null included, into
 * a JSON string.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper, with the Kotlin module so data classes read back through their constructors. */
object Json {
    val mapper: JsonMapper = jsonMapper { addModule(kotlinModule()) }

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
