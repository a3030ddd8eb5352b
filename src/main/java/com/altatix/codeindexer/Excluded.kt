package com.altatix.codeindexer

/** Folders never walked or read: version control, the index's own folder, build output and dependencies. */
val EXCLUDED_DIRECTORIES: Set<String> = setOf(
    ".git", ".value", ".gradle", ".idea", ".next",
    "build", "target", "out", "dist", "node_modules", "bower_components",
)
