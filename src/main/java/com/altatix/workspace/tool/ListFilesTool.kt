package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The folder's tree, one directory at a time. */
class ListFilesTool(private val workspace: WorkspaceManager) : ReadTool() {
    override val name = "list_files"
    override val title = "Listing files"
    override val description =
        "List one directory of the open folder: its subdirectories with how many files each " +
            "holds, and its files. Start with an empty path for the top level. Use it to learn " +
            "how the codebase is laid out."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("path", "A directory path relative to the folder, such as `src/main`. Empty for the top level.")
            .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // Leading and trailing slashes are dropped, so "/src/main/" and "src/main" list the same
        // directory. A missing path or "." means the top level.
        val path = args.string("path")?.trim('/')
        val dir = if (path == null || path == ".") "" else path
        val listed = listing(workspace, dir)
            ?: throw refusal(
                "There is no directory \"$dir\" in the folder.",
                "list the top level with an empty path and follow it down.",
            )
        return toolResult(
            listed.text,
            "${dir.ifEmpty { "top level" }}: ${listed.dirs} dirs, ${listed.files} files",
            next = "outline_file shows what a source file declares.",
        )
    }

    /** One directory of the folder as text, with the subdirectory and file counts read back. */
    class Listing(
        val text: String,
        val dirs: Int,
        val files: Int,
    )

    companion object {
        private const val LIMIT = 60

        /**
         * One directory of the folder as text: the subdirectories with how many files each
         * holds, and the files, with those that are not indexed marked as not source. Null when
         * the path names no directory there.
         *
         * All of it is derived from the workspace's file list, so the listing reads no file
         * contents.
         */
        suspend fun listing(
            workspace: WorkspaceManager,
            dir: String,
        ): Listing? {
            // The trailing slash keeps "src" from matching files under "srcx/". An empty dir gives
            // an empty prefix, which matches every file.
            val prefix = if (dir.isEmpty()) "" else "$dir/"
            val under = workspace.tree()?.files.orEmpty().filter { it.startsWith(prefix) }
            // The tree holds only files, so a directory with no files beneath it is reported as
            // absent.
            if (under.isEmpty()) return null
            val rest = under.map { it.removePrefix(prefix) }
            // Each subdirectory counts every file below it at any depth. For example, "a/b/c.kt"
            // and "a/d.kt" give a → 2.
            val dirs =
                rest
                    .filter { '/' in it }
                    .groupingBy { it.substringBefore('/') }
                    .eachCount()
                    .toSortedMap()
            val files = rest.filter { '/' !in it }.sorted()
            return buildString {
                append(
                    (if (dir.isEmpty()) "Top level" else dir) +
                        ": ${dirs.size} director${if (dirs.size == 1) "y" else "ies"}, " +
                        "${files.size} file${if (files.size == 1) "" else "s"}.",
                ).append('\n')
                // LIMIT caps each section separately. The header and the returned Listing still
                // carry the full counts.
                dirs.entries.take(LIMIT).forEach { (name, count) ->
                    append("- $prefix$name/ ($count file${if (count != 1) "s" else ""})").append('\n')
                }
                files.take(LIMIT).forEach { file ->
                    val indexed = workspace.isIndexed("$prefix$file") == true
                    append("- $prefix$file" + if (indexed) "" else " (not source)").append('\n')
                }
                if (dirs.size > LIMIT || files.size > LIMIT) {
                    append("… the listing is cut at $LIMIT of each; list_files on a subdirectory lists further down.")
                        .append('\n')
                }
            }.trimEnd().let { Listing(it, dirs.size, files.size) }
        }
    }
}
