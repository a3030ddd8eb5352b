package com.altatix.client.response.git

/** The repositories under the open folder and the one its scope chose ([chosen], null when automatic). */
data class GitRepositoriesResponse(val chosen: String?, val repositories: List<GitRepositoryResponse>)

/** [repo] is the folder relative to the open one, "" for the folder itself. */
data class GitRepositoryResponse(val repo: String, val name: String, val branch: String?)
