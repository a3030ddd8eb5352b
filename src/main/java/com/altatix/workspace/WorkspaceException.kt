package com.altatix.workspace

/**
 * Workspace failure carrying a status and an optional machine-readable code
 * alongside the message.
 */
class WorkspaceException(val status: Int, override val message: String, val code: String? = null) : RuntimeException(message)
