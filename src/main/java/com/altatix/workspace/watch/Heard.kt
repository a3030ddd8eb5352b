package com.altatix.workspace.watch

import java.nio.file.Path

/** What a watcher tells the runner: where something changed, that it cannot
 *  say where, or how far it has heard. */
sealed interface Heard {
    /** One change, with the place it happened. */
    data class Change(val path: Path, val kind: String, val directory: Boolean) : Heard

    /** Changes happened but cannot be placed; the reason says why. */
    data class Everything(val reason: String) : Heard

    /** A mark the watcher has reached. */
    data class UpTo(val mark: WatchMark) : Heard
}
