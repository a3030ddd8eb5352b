/*
 * Command-line entry that opens one folder, waits for its index and prints either the status and
 * graph summary or one tool's output. It builds a `DefaultWorkspaceManager` that stores its
 * project list and per-folder indexes under a directory in the user's home. A `FileWatcher` feeds
 * file changes back into the manager through a shared `ChangeFeed`. Every tool is built before the
 * folder is opened, and the `finally` block closes the watcher and then the manager on every path,
 * including failures.
 */
package com.altatix.workspace.example

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import com.altatix.workspace.DefaultWorkspaceManager
import com.altatix.workspace.GraphQueries
import com.altatix.workspace.ProjectRegistry
import com.altatix.workspace.TestFinder
import com.altatix.workspace.tool.DescribeClassTool
import com.altatix.workspace.tool.FindReferencesTool
import com.altatix.workspace.tool.FindSymbolTool
import com.altatix.workspace.tool.FindTestsTool
import com.altatix.workspace.tool.GitHistoryTool
import com.altatix.workspace.tool.GitLogTool
import com.altatix.workspace.tool.GitShowTool
import com.altatix.workspace.tool.ListFilesTool
import com.altatix.workspace.tool.OutlineFileTool
import com.altatix.workspace.tool.ReadCodeTool
import com.altatix.workspace.tool.SearchCodeTool
import com.altatix.workspace.watch.ChangeFeed
import com.altatix.workspace.watch.FileWatcher
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * The library's caller in a few lines: opens FOLDER, waits for its index, and prints the status and the graph
 * summary, or the text the model gets from TOOL called with the JSON arguments.
 *
 * Usage: `FOLDER [TOOL [JSON]]`.
 */
fun main(args: Array<String>) = runBlocking {
    // A missing first argument stops the program with the usage text. The path is made absolute,
    // so the manager never sees a relative form of the folder.
    val folder = Path.of(args.firstOrNull() ?: error("Usage: FOLDER [TOOL [JSON]]")).toAbsolutePath()
    val home = Path.of(System.getProperty("user.home"), ".altatix-workspace")
    // Each folder's index lives in a directory named by the hex form of its path string's
    // `hashCode`, so the same absolute folder maps to the same index file on every run.
    val manager = DefaultWorkspaceManager(
        projects = ProjectRegistry(home.resolve("projects.json")),
        indexFile = { home.resolve("indexes").resolve(Integer.toHexString(it.toString().hashCode())).resolve("index.db") },
    )
    val feed = ChangeFeed()
    // `root` is read on each use, so the watcher follows whichever folder the manager has open.
    // `since` and `onDelivered` let the manager mark how far it has taken changes.
    val watcher = FileWatcher(
        root = { manager.root },
        feed = feed,
        onChanged = manager::filesChanged,
        since = manager::watchMark,
        onDelivered = manager::delivered,
    )
    // The manager consumes the feed, and the lambda tells it whether the watcher is currently
    // running.
    manager.followChanges(feed) { watcher.watching }
    watcher.start()
    // The git tools receive this lambda rather than a path, so they see the folder opened below
    // even though they are built before `open` runs.
    val root = { manager.root }
    // Tools are keyed by their `name`. If two tools shared a name, `associateBy` would keep the
    // later one.
    val tools = listOf(
        ReadCodeTool(manager), FindSymbolTool(manager), FindReferencesTool(manager),
        FindTestsTool(TestFinder(manager.index)), DescribeClassTool(manager), ListFilesTool(manager),
        OutlineFileTool(manager), SearchCodeTool(manager), GitHistoryTool(root), GitLogTool(root), GitShowTool(root),
    ).associateBy { it.name }
    try {
        // The folder is opened before any query, because both the status output and the tools read
        // the manager's open folder and its index.
        manager.open(folder)
        val name = args.getOrNull(1)
        if (name == null) {
            println(Json.write(manager.status()))
            println(Json.write(GraphQueries(manager).summary()))
        } else {
            val tool = tools[name]
            if (tool == null) {
                println("Unknown tool $name. Known: ${tools.keys.joinToString(", ")}")
            } else {
                // With no third argument the tool gets an empty JSON object. Malformed JSON throws
                // out of `main`, after the `finally` block has closed everything.
                val arguments = Json.mapper.readTree(args.getOrNull(2) ?: "{}")
                try {
                    // A null result prints the word null.
                    println(tool.call(ToolCall(arguments))?.text)
                } catch (e: SessionRefusal) {
                    println("Refused: ${e.message}")
                }
            }
        }
    } finally {
        // The watcher is closed first, so its `onChanged` callback stops calling into the manager
        // before the manager closes.
        watcher.close()
        manager.close()
    }
}
