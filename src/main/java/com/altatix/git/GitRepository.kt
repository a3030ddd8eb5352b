/*
 * Wraps one JGit repository opened for a folder that may sit below the work tree, and answers
 * blame, history, commit lookup and diff questions about paths in that folder. Paths go in through
 * inRepository, which puts the folder's place in the work tree in front of them, and come back out
 * through inFolder. History reads share walk, which starts at HEAD and filters by path. Each
 * commit is then turned into a result with the shared time and body helpers. Instances come from
 * find or shared in the companion and must be closed.
 */
package com.altatix.git

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.jgit.api.BlameCommand
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.errors.RevisionSyntaxException
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter

/**
 * The Git repository a folder lies in, read through JGit. Paths in and out are
 * relative to that folder, which may be below the work tree. Times are epoch
 * milliseconds, the author's.
 */
class GitRepository private constructor(
    private val repository: Repository,
    /** The folder, relative to the work tree with '/'; "" for the work tree itself. */
    private val prefix: String,
) : AutoCloseable {

    /** The checked-out branch, or the commit's sha when HEAD is detached. */
    fun branch(): String? = repository.branch

    /**
     * The commits that last changed lines [start]..[end] (from 1) of [path], in the
     * order their first line comes, each with its lines. Lines not committed yet
     * come as one group without a sha. Null when the repository does not know the path.
     */
    fun blame(path: String, start: Int, end: Int): List<GitBlame>? {
        // An empty repository path names the work tree root, which cannot be blamed.
        val file = inRepository(path)?.takeIf { it.isNotEmpty() } ?: return null
        // Before the first commit no path is in the repository, and a folder has no lines.
        repository.resolve(Constants.HEAD) ?: return null
        if (Files.isDirectory(repository.workTree.toPath().resolve(file))) return null
        // Without a start commit JGit blames the file as it is in the work tree.
        val result = BlameCommand(repository).setFilePath(file).call() ?: return null
        val first = start.coerceAtLeast(1)
        // The range is clipped to the file: asking for 5..100 of a 40-line file blames 5..40, and
        // a start past the end gives an empty list.
        val last = end.coerceAtMost(result.resultContents.size())
        if (first > last) return emptyList()
        // computeRange takes a start from 0 and an end that is left out, so lines first..last
        // (from 1) map to first-1 until last.
        result.computeRange(first - 1, last)
        return (first..last).groupBy { result.getSourceCommit(it - 1) }.map { (commit, lines) ->
            if (commit == null) GitBlame(null, null, null, "", "", lines)
            else GitBlame(commit.name, time(commit), commit.authorIdent.name, commit.shortMessage, body(commit), lines)
        }
    }

    /** The last [n] commits that changed [path], newest first, as blames without lines. */
    fun log(path: String, n: Int): List<GitBlame> = walk(path, n) { _, commit ->
        GitBlame(commit.name, time(commit), commit.authorIdent.name, commit.shortMessage, body(commit), emptyList())
    }

    /** The last [limit] commits that changed [path] ("" for the whole folder), newest first. */
    fun commits(path: String, limit: Int): List<GitLogEntry> = walk(path, limit, ::entry)

    /** The commit [rev] names (an abbreviated sha, say), or null when it names none. */
    fun resolve(rev: String): GitLogEntry? {
        // The walk is closed only after entry has read the changed files through it.
        RevWalk(repository).use { walk -> return commit(walk, rev)?.let { entry(walk, it) } }
    }

    /** Commit [sha] with its diff of [path] against its first parent; null for an unknown commit. */
    fun show(sha: String, path: String): GitShow? {
        RevWalk(repository).use { walk ->
            val commit = commit(walk, sha) ?: return null
            val out = ByteArrayOutputStream()
            // When the path leaves the work tree or names its root, nothing is diffed, and the
            // result carries no diff.
            inRepository(path)?.takeIf { it.isNotEmpty() }?.let { file ->
                DiffFormatter(out).use { diff ->
                    diff.setRepository(repository)
                    diff.pathFilter = PathFilter.create(file)
                    // A root commit has no parent, and scan with a null old tree shows every line
                    // of the file as added.
                    val parent = commit.parents.firstOrNull()?.let { walk.parseCommit(it).tree }
                    diff.format(diff.scan(parent, commit.tree))
                    diff.flush()
                }
            }
            // The size is checked on the whole formatted output; past 100,000 bytes the text is
            // dropped, and only tooLarge tells why.
            val tooLarge = out.size() > MAX_DIFF
            return GitShow(
                sha = commit.name,
                time = time(commit),
                author = commit.authorIdent.name,
                subject = commit.shortMessage,
                body = body(commit),
                diff = out.toString(Charsets.UTF_8).takeIf { it.isNotEmpty() && !tooLarge },
                tooLarge = tooLarge,
            )
        }
    }

    override fun close() = repository.close()

    /** The first [limit] commits from HEAD that changed [path], newest first; none before the first commit. */
    private fun <T> walk(path: String, limit: Int, each: (RevWalk, RevCommit) -> T): List<T> {
        val file = inRepository(path) ?: return emptyList()
        // resolve gives null before the first commit, which gives an empty history.
        val head = repository.resolve(Constants.HEAD) ?: return emptyList()
        RevWalk(repository).use { walk ->
            walk.markStart(walk.parseCommit(head))
            // With the path filter, ANY_DIFF keeps only commits where the path differs from a
            // parent; an empty path keeps every commit.
            if (file.isNotEmpty()) walk.treeFilter = AndTreeFilter.create(PathFilter.create(file), TreeFilter.ANY_DIFF)
            // Keeps the real parents, so a commit's files are diffed against the commit before it.
            walk.setRewriteParents(false)
            // take stops the walk after limit commits, so a long history is not read in full.
            return walk.take(limit).map { each(walk, it) }
        }
    }

    private fun entry(walk: RevWalk, commit: RevCommit) = GitLogEntry(
        sha = commit.name,
        time = time(commit),
        author = commit.authorIdent.name,
        subject = commit.shortMessage,
        body = body(commit),
        files = files(walk, commit),
    )

    /** The files [commit] changed that lie in the folder; none for a merge. */
    private fun files(walk: RevWalk, commit: RevCommit): List<String> {
        // A merge has several parents, so no single diff tells what it changed.
        if (commit.parentCount > 1) return emptyList()
        TreeWalk(walk.objectReader).use { tree ->
            tree.isRecursive = true
            tree.filter = TreeFilter.ANY_DIFF
            // A root commit is compared with an empty tree, so every file it holds counts as
            // changed.
            if (commit.parentCount == 0) tree.addTree(EmptyTreeIterator())
            else tree.addTree(walk.parseCommit(commit.getParent(0)).tree)
            tree.addTree(commit.tree)
            return buildList { while (tree.next()) inFolder(tree.pathString)?.let(::add) }
        }
    }

    /** The commit [rev] names, or null when it names none, names several, or names no commit. */
    private fun commit(walk: RevWalk, rev: String): RevCommit? = try {
        repository.resolve(rev)?.let(walk::parseCommit)
    } catch (e: IOException) {
        null
    } catch (e: RevisionSyntaxException) {
        null
    }

    /** [path] as the repository names it, or null when it leaves the work tree. */
    private fun inRepository(path: String): String? {
        val inside = Path.of(prefix).resolve(path.trim('/')).normalize()
        // With prefix app, ../x stays inside as x, but ../../x normalizes to ../x and is refused.
        return if (inside.startsWith("..")) null else inside.joinToString("/")
    }

    /** A repository path relative to the folder, or null when it lies outside the folder. */
    private fun inFolder(path: String): String? = when {
        prefix.isEmpty() -> path
        // The slash keeps a sibling such as appx/A.kt from matching prefix app.
        path.startsWith("$prefix/") -> path.removePrefix("$prefix/")
        else -> null
    }

    companion object {
        /** Diffs past this many bytes are not shown. */
        private const val MAX_DIFF = 100_000

        /** The repositories [shared] hands out, by git folder; the cache's own use keeps them open. */
        private val cache = ConcurrentHashMap<File, Repository>()

        /** The repository [folder] lies in, opened for the caller alone; null outside a repository. */
        fun find(folder: Path): GitRepository? = open(folder) { build(it) }

        /**
         * As [find], but opened once and kept: closing the result only hands its use
         * back, so a tool can open it on every call cheaply.
         */
        fun shared(folder: Path): GitRepository? =
            open(folder) { gitDir -> cache.computeIfAbsent(gitDir, ::build).also { it.incrementOpen() } }

        /**
         * findGitDir searches from the folder upward, so a folder deep in a work tree still finds
         * its repository; the factory gives either a fresh repository or the cached one.
         */
        private fun open(folder: Path, repository: (File) -> Repository): GitRepository? {
            if (!Files.isDirectory(folder)) return null
            val gitDir = FileRepositoryBuilder().findGitDir(folder.toFile()).gitDir ?: return null
            val opened = repository(gitDir)
            // A bare repository has no files to read.
            if (opened.isBare) {
                opened.close()
                return null
            }
            // Real paths keep the prefix right across symbolic links: a work tree at /w opened
            // from /w/app/src gives prefix app/src.
            val prefix = opened.workTree.toPath().toRealPath().relativize(folder.toRealPath())
            return GitRepository(opened, prefix.joinToString("/"))
        }

        private fun build(gitDir: File): Repository =
            FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build()

        private fun time(commit: RevCommit) = commit.authorIdent.whenAsInstant.toEpochMilli()

        /** The message after its subject paragraph. */
        private fun body(commit: RevCommit) = commit.fullMessage.trim().substringAfter("\n\n", "").trim()
    }
}

/** Lines of a blame (from 1) that one commit last changed; [sha] is null for lines not committed yet. */
data class GitBlame(
    val sha: String?,
    val time: Long?,
    val author: String?,
    val subject: String,
    val body: String,
    val lines: List<Int>,
)

/** A commit with its whole message and the files it changed; a merge lists none. */
data class GitLogEntry(
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    val body: String,
    val files: List<String>,
)

/** A commit with its diff of one file: [diff] is null when it did not change the file, or when [tooLarge]. */
data class GitShow(
    val sha: String,
    val time: Long,
    val author: String,
    val subject: String,
    val body: String,
    val diff: String?,
    val tooLarge: Boolean,
)
