package com.altatix.workspace.watch

/** An id together with the device it belongs to. */
data class WatchMark(val id: Long, val device: String)
