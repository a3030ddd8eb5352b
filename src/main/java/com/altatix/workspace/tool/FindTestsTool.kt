/*
 * Finds test files related to a changed file or a name. read takes its subject from the name
 * argument or from the file name in path, and refuses subjects under three characters. It runs the
 * TestFinder search on the IO dispatcher and lists two groups of hits: files named after the
 * subject, and files that mention it along with the matching lines. An empty result is returned as
 * guidance rather than an error.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.TestFinder
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * The tests that exercise a changed file or name, found by naming and by who mentions it.
 */
class FindTestsTool(private val finder: TestFinder) : ReadTool() {

    override val name = "find_tests"
    override val title = "Finding the tests"
    override val description =
        "Find the tests that exercise a changed file or a class/function name: test files named " +
        "after it, and test files that mention the name, with the lines that mention it. " +
        "Use it before saying a test is missing."

    override val parameters = JsonObjectSchema.builder()
        .addStringProperty("path", "A changed file, as the diff shows it.")
        .addStringProperty(
            "name",
            "A class or function name to look for in tests. Leave out to use the file's name.",
        )
        .build()

    override suspend fun read(args: JsonNode): ToolResult {
        // name wins over path. A path like src/a/FooBar.test.kt gives FooBar, the text before the
        // first dot of the last segment.
        val subject = text(args, "name")
            ?: text(args, "path")?.substringAfterLast('/')?.substringBefore('.')
            ?: throw refusal("Give a path or a name.", "call find_tests with the changed file's path.")
        // Subjects of one or two characters are refused before any test file is read.
        if (subject.length < 3) {
            throw refusal("\"$subject\" is too short to search for.", "give the class or function name.")
        }

        // runInterruptible moves the blocking search off the caller's thread and lets coroutine
        // cancellation interrupt it.
        val found = runInterruptible(Dispatchers.IO) { finder.find(subject) }
        if (found.empty) {
            return toolResult(
                text = "No test file is named after $subject or mentions it (${found.searched} test files searched).",
                summary = "No tests for $subject",
                next = "the change's behavior may be untested; say so, and name the case a test should cover.",
            )
        }

        return toolResult(
            text = buildString {
                if (found.named.isNotEmpty()) {
                    appendLine("Test files named after $subject:")
                    found.named.forEach { appendLine("- $it") }
                }
                if (found.mentioning.isNotEmpty()) {
                    appendLine("Test files that mention $subject:")
                    found.mentioning.forEach { hit ->
                        appendLine("- ${hit.file}")
                        hit.lines.forEach { (index, text) ->
                            appendLine("    ${index + 1}: ${line(text.trim(), hit.file, index + 1)}")
                        }
                    }
                }
            },
            summary = "${found.named.size + found.mentioning.size} test files for $subject",
            next = "read the test that matters with read_code before judging its coverage.",
        )
    }

    // A line longer than MAX_LINE is replaced by a pointer to where it can be read.
    private fun line(text: String, file: String, number: Int): String = if (text.length <= MAX_LINE) {
        text
    } else {
        "(one line of ${text.length} characters; read $file line $number to see it)"
    }

    /**
     * A missing field, a JSON null and a blank string all read as null, so the elvis chain in read
     * falls through to the next source.
     */
    private fun text(args: JsonNode, field: String): String? =
        args.get(field)?.takeUnless { it.isNull }?.asString()?.trim()?.ifBlank { null }

    companion object {
        const val MAX_LINE = 4_000
    }
}
