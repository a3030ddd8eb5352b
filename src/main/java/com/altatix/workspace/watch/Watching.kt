package com.altatix.workspace.watch

import java.nio.file.Path

/** The root a watcher is watching. */
class Watching internal constructor(val root: Path)
