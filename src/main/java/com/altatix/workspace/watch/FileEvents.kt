package com.altatix.workspace.watch

import com.altatix.git.GitIgnores
import java.nio.file.Path

/**
 * Where a workspace's changes come from.
 */
interface FileEvents : AutoCloseable {

    /**
     * Begin watching [folder], reporting what is heard to [heard].
     *
     * @param since where the last session finished, so what was heard since can
     *   be asked for
     * @param ignores matcher for this folder
     */
    fun watch(folder: Path, since: WatchMark?, ignores: GitIgnores, heard: (Heard) -> Unit)

    fun stop()

    /**
     * Closing only stops by default. DesktopEvents overrides it to close its fallback too.
     */
    override fun close() = stop()
}
