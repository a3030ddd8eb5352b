/*
 * Records for browsing files and tracking the workspace: folder trees, directory listings, known
 * projects, feeds of file changes, and running agent processes. Defaults on the change records let
 * those fields be left out.
 */
package com.altatix.client.response

/** The files of a folder, relative and `/`-separated. */
data class TreeResponse(val root: String, val files: List<String>, val truncated: Boolean)

data class DirsResponse(
    val path: String,
    val parent: String?,
    val home: String,
    val children: List<String>,
    val hasProjectMarker: Boolean,
)

/**
 * lastOpenedAt is held as a string, unlike the epoch milliseconds used by
 * FileChangeResponse.timestamp.
 */
data class ProjectResponse(
    val path: String,
    val name: String,
    val lastOpenedAt: String,
    val files: Int,
    val symbols: Int,
    val onDiskBytes: Long,
    val exists: Boolean,
    val current: Boolean,
)

/** The changes after a viewer's position; [behind] when some were lost to it. */
data class ChangesResponse(
    val seq: Long,
    val changes: List<FileChangeResponse>,
    val behind: Boolean = false,
)

/** [kind] is `created`, `modified` or `deleted`; [timestamp] is epoch milliseconds. */
data class FileChangeResponse(
    val path: String,
    val kind: String,
    val directory: Boolean,
    val timestamp: Long = 0,
)

/** An agent process and whether it was recently busy. */
data class AgentResponse(
    val id: String,
    val displayName: String,
    val pid: Long,
    val cwd: String?,
    val active: Boolean,
    val inProjectFolder: Boolean,
)
