package com.altatix.workspace

import com.altatix.client.response.git.GitRepositoriesResponse
import com.altatix.client.response.git.GitRepositoryResponse
import com.altatix.git.GitRepositories
import com.altatix.git.GitRepository
import com.altatix.git.GitScopes
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs the repository scan and the scope choice on the IO dispatcher, and shapes the
 * answers: one [GitRepositoryResponse] per repository under the open folder.
 */
internal class GitRepositoryChoice(
    private val workspace: WorkspaceManager,
    private val scopes: GitScopes,
) {

    /** Every repository under the open folder, and which one its scope chose. */
    suspend fun repositories(): GitRepositoriesResponse {
        // Resolved before switching to IO, so a missing open folder fails at once as a 404.
        val root = root()
        return runInterruptible(Dispatchers.IO) {
            scopes.refresh(root)
            answer(root)
        }
    }

    /**
     * Choose the scope repo, and answer with the repositories as they stand after the choice.
     * An unknown repository is a 404.
     */
    suspend fun choose(repo: String?): GitRepositoriesResponse {
        val root = root()
        return runInterruptible(Dispatchers.IO) {
            try {
                scopes.choose(root, repo)
            } catch (e: IllegalArgumentException) {
                // A failed choice throws here, so no answer is built.
                throw WorkspaceException(404, e.message ?: "No such repository in this folder.")
            }
            answer(root)
        }
    }

    /** Builds the answer; a branch that cannot be read is left null. */
    private fun answer(root: Path): GitRepositoriesResponse {
        val dirs = scopes.repositories(root)
        // Paths resolve from the real root; if it cannot be read, the root as given is used.
        val real = runCatching { root.toRealPath() }.getOrDefault(root)
        val chosen = scopes.scope(root)?.id
        val repositories = dirs.map { dir ->
            val folder = if (dir.isEmpty()) real else real.resolve(dir)
            // A branch read that throws nulls only that one branch, not the whole answer.
            GitRepositoryResponse(
                repo = dir,
                name = GitRepositories.nameOf(real, dir),
                branch = runCatching { GitRepository.find(folder)?.use { it.branch() } }.getOrNull(),
            )
        }
        return GitRepositoriesResponse(chosen, repositories)
    }

    /** The open folder, or a 404; nothing is open to scan otherwise. */
    private fun root(): Path = workspace.root ?: throw WorkspaceException(404, "No folder open")
}
