/*
 * Caches, per normalized absolute root, the list of repositories found under it and an optional
 * chosen one, and works out the repository in scope from the two. The list is scanned on first use
 * and scanned again only by refresh.
 */
package com.altatix.git

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Which repository under an open folder is in scope: the one chosen, or else the
 * first found, the root's own when it lies in one. Scans are kept until [refresh].
 */
object GitScopes {

    private val scans = ConcurrentHashMap<Path, List<String>>()
    private val chosen = ConcurrentHashMap<Path, String>()

    fun refresh(root: Path) {
        scans[key(root)] = GitRepositories.under(root)
    }

    /** The repositories under [root], relative to it; "" for the root itself. */
    fun repositories(root: Path): List<String> = scans.getOrPut(key(root)) { GitRepositories.under(root) }

    /** Puts [repo] in scope, or with null goes back to the automatic choice. */
    fun choose(root: Path, repo: String?) {
        if (repo == null) {
            chosen.remove(key(root))
            return
        }
        // This check may run the first scan; an unknown folder throws IllegalArgumentException and
        // leaves the current choice unchanged.
        require(repo in repositories(root)) { "No repository $repo in this folder." }
        chosen[key(root)] = repo
    }

    /** The repository in scope, or null when there is none under [root]. */
    fun scope(root: Path): GitScope? {
        val all = repositories(root)
        // A choice whose repository is gone falls back to the automatic one.
        val id = chosen[key(root)]?.takeIf { it in all } ?: all.firstOrNull() ?: return null
        return GitScope(id)
    }

    /**
     * Normalizing lets /a/./b and /a/b share one entry in both maps.
     */
    private fun key(root: Path): Path = root.toAbsolutePath().normalize()
}

/** The repository in scope; [id] is its folder relative to the root, "" for the root. */
data class GitScope(val id: String)
