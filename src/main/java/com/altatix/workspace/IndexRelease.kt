package com.altatix.workspace

/**
 * The route and header a server uses to ask the IDE to build an index folder at the IDE's release.
 */
object IndexRelease {

    /** The route a server calls. */
    const val PATH = "/api/workspace/release"

    /** The header a server sends with its request. */
    const val HEADER = "X-Wtfcode-Release"
}
