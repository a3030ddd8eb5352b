/*
 * Looks up a function in the workspace index and reports either its callers or its callees as
 * text, a short summary, code locations and a hint for the next step. The reference is first tried
 * as a node id and then resolved through SymbolRef; if neither finds a node, a refusal is thrown.
 * Callers come from workspace.references, with a line per call site, the result use, loop and
 * branch flags, and entry-point chains. Callees come from the node's outgoing "call" edges. Both
 * lists are cut to MAX_LINKS entries.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Follows a function through the static call graph.
 *
 * Callers come back as call sites with their source line, what happens to the
 * result, whether the call sits inside a loop or a branch, and the caller
 * chains from entry points. Callees come back as plain links.
 */
class FindReferencesTool(
  private val workspace: WorkspaceManager,
) : ReadTool() {
  override val name = "find_references"
  override val title = "Following calls"
  override val description = "How a function is used, or what it uses, from the static call graph. " +
    "Takes the function. " +
    "direction=callers lists every call site with its source line, what happens to the result (stored, returned, used as a condition, unused), whether it is inside a loop or a branch, and the caller chains that reach it from entry points. " +
    "direction=callees lists what it calls. " +
    "Links are possibilities found by static analysis; unresolved calls are not listed."

  override val parameters = JsonObjectSchema.builder()
    .addStringProperty(
      "symbol_id",
      "The function: ${SymbolRef.HOW}.",
    )
    .addEnumProperty("direction", listOf("callers", "callees"), "callers: who calls it and how. callees: what it calls.")
    .required("symbol_id", "direction")
    .build()

  override suspend fun read(args: JsonNode): ToolResult {
    val ref = args.string("symbol_id") ?: throw refusal("symbol_id is required.")
    // Any direction other than "callers", including a missing one, takes the callees path.
    val callees = args.string("direction") != "callers"

    // The raw string is tried as a node id first; only if that fails is it resolved by
    // SymbolRef.id, and the returned id is looked up again.
    val node = workspace.node(ref) ?: SymbolRef.id(workspace, ref, true)?.let(workspace::node)
      ?: throw refusal(
        "The index has no function for \"$ref\".",
        "name it by ${SymbolRef.HOW}.",
      )
    val label = "${node.owner}.${node.label}"

    if (!callees) {
      // A null here means the node exists but is not a function the index can report usage for, so
      // the call is refused rather than answered with "no callers".
      val usage = workspace.references(node.id)
        ?: throw refusal("${node.id} is not a function in the index.")
      // The first summary line is still shown when it exists, so an empty result keeps the index's
      // own explanation.
      if (usage.sites.isEmpty()) {
        return toolResult(
          text = "No resolved callers of $label (${node.file}:${node.startLine}). " +
            usage.summary.firstOrNull().orEmpty(),
          summary = "None resolved",
          next = "that does not prove there are none: dynamic dispatch, callbacks, reflection and frameworks are not resolved. search_code for the name finds textual uses.",
        )
      }

      val body = buildString {
        appendLine("How $label is used, from the static call graph:")
        usage.summary.forEach(::appendLine)
        appendLine()
        // When sites are cut off, the header shows both counts: 30 listed sites with moreSites =
        // 12 prints "Call sites (30 of 42)".
        appendLine("Call sites (${usage.sites.size}${if (usage.moreSites > 0) " of ${usage.sites.size + usage.moreSites}" else ""}):")
        usage.sites.take(MAX_LINKS).forEach { site ->
          val result = when (site.result) {
            "stored" -> "result stored${site.storedIn?.let { " in $it" } ?: ""}"
            "condition" -> "result decides a branch or loop"
            "returned" -> "result returned"
            "thrown" -> "result thrown"
            else -> "result unused"
          }
          // listOfNotNull drops the loop and branch flags when they are false, while the result
          // use and the confidence are always present.
          val flags = listOfNotNull(
            result,
            "inside a loop".takeIf { site.inLoop },
            "inside a branch".takeIf { site.conditional },
            "resolved by ${site.confidence}",
          )
          appendLine(
            "- ${site.caller} · symbol_id=${site.callerId} · " +
              "${site.file}:${site.line} · ${flags.joinToString(", ")}",
          )
          // The call's source line is indented beneath its entry and prefixed with its line
          // number.
          appendLine("    ${site.line} | ${site.code}")
        }
        if (usage.chains.isNotEmpty()) {
          appendLine()
          appendLine("Reached from entry points (shortest caller chains):")
          usage.chains.forEach { chain ->
            appendLine("- " + chain.joinToString(" → ") { "${it.owner}.${it.label}" })
          }
        }
      }.trimEnd()

      return toolResult(
        text = body,
        summary = usage.summary.first().removeSuffix("."),
        locations = usage.sites.take(MAX_LINKS).map {
          CodeLocation(it.file, it.line, it.line, it.caller)
        },
        next = "these are static possibilities with one source line each. read_code a caller when the answer depends on what surrounds the call.",
      )
    }

    // Only edges typed "call" count, so other outgoing edge types never appear as callees.
    val calls = workspace.edges(node.id, outgoing = true).filter { it.type == "call" }
    if (calls.isEmpty()) {
      return toolResult(
        text = "$label calls nothing the index could link (${node.file}:${node.startLine}).",
        summary = "None resolved",
        next = "library calls and dynamic calls are not linked. read_code shows what it does.",
      )
    }
    val locations = ArrayList<CodeLocation>()
    // Targets missing from the index are skipped, so fewer than MAX_LINKS lines can come back.
    // Locations are added only for kept targets, which keeps them matched with the lines.
    val lines = calls.take(MAX_LINKS).mapNotNull { edge ->
      val target = workspace.node(edge.to) ?: return@mapNotNull null
      // The location points at the call site in this function's file, not at the target's
      // definition.
      locations += CodeLocation(node.file, edge.line, edge.line, "${target.owner}.${target.label}")
      "- ${target.owner}.${target.label} · ${target.file}:${target.startLine}-${target.endLine} · " +
        "symbol_id=${target.id} · called at ${node.file}:${edge.line} · resolved by ${edge.confidence}"
    }
    // With 45 call edges, all resolvable, this prints "calls (30 of 45)".
    return toolResult(
      text = "$label calls (${lines.size}${if (calls.size > MAX_LINKS) " of ${calls.size}" else ""}), " +
        "possible static links, not a runtime trace:\n${lines.joinToString("\n")}",
      summary = "${lines.size} callee${if (lines.size == 1) "" else "s"} of ${node.label}",
      locations = locations,
      next = "each link is a static possibility. Say \"may call\" unless the source proves it, and read_code a target before describing what it does.",
    )
  }

  companion object {
    /**
     * Upper bound on listed call sites, callees and their locations.
     */
    const val MAX_LINKS = 30
  }
}
