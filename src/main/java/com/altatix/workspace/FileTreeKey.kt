package com.altatix.workspace

import java.nio.file.Path

/**
 * Identifies a file tree listing by its root and the counters it was taken at.
 */
data class FileTreeKey(
    val root: Path,
    val position: Long,
    val writes: Long,
    val epoch: Long,
)
