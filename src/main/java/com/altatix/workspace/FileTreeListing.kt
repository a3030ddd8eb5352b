package com.altatix.workspace

import com.altatix.client.response.TreeResponse
import com.altatix.workspace.watch.Watching

/**
 * A file listing kept in memory together with the counters it was computed at.
 */
class FileTreeListing(
    val watching: Watching,
    val position: Long,
    val writes: Long,
    val epoch: Long,
    val walkedAt: Long,
    val response: TreeResponse,
)
