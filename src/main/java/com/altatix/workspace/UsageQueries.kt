package com.altatix.workspace

import com.altatix.client.response.FileUsageGroup
import com.altatix.client.response.FileUsageSite
import com.altatix.client.response.FileUsagesResponse
import com.altatix.codeindexer.CodeIndexRepository
import com.altatix.staticanalysis.TestFiles
import java.nio.file.Files

/** Cross-file usage queries: who uses a file or subtree. */
class UsageQueries(private val s: IndexSnapshot) {

    /** Where this file/subtree is used, per the index: one code line per use site, plus the
     *  callable or type it reaches there, grouped per file. */
    fun fileUsages(path: String, folder: Boolean): FileUsagesResponse? {
        // Trimming slashes makes "/src/" and "src" the same scope; an empty scope with folder set
        // covers every file.
        val scope = path.trim('/')

        /** One inbound usage: the using site and what it reaches inside the scope. */
        class Use(val file: String, val callerId: String, val line: Int,
                  val targetId: String, val target: String, val confidence: String,
                  val typeKind: String? = null)

        fun inside(file: String): Boolean =
            if (folder) scope.isEmpty() || file == scope || file.startsWith("$scope/") else file == scope

        val declared = s.nodes.values.filter { inside(it.file) }

        val uses = LinkedHashMap<String, Use>() // key → site, first writer wins (direct > type)

        // Records a use from a caller outside the scope; callers without a known node are skipped.
        fun add(callerId: String, line: Int, targetId: String, target: String, confidence: String) {
            val file = s.nodes[callerId]?.file ?: return
            // Uses from inside the scope are self-references and are not counted.
            if (inside(file)) return
            uses.putIfAbsent("$callerId:$line:$target", Use(file, callerId, line, targetId, target, confidence))
        }

        // Inbound, construction-level: `Foo()` calls matched by type name within a language family.
        val types = s.repository.typesUnder(scope, folder)
        // Keying by name plus language family stops a same-named type in another language from
        // claiming a construction.
        val typesBy = types.groupBy { it.name to CodeIndexRepository.family(it.language) }
        s.repository.constructionsOfAny(typesBy.keys.map { it.first }).forEach { c ->
            typesBy[c.name to c.family]?.forEach { type ->
                add(c.callerId, c.line, type.id, type.name + "()", "name")
            }
        }

        // Inbound, call-level: every recorded call whose target lives in the scope.
        for (target in declared) {
            for (edge in s.incoming[target.id].orEmpty()) {
                if (edge.type != "call") continue
                // With an empty owner the leading "." is stripped, leaving just the label.
                add(edge.from, edge.line, target.id,
                    (target.owner + "." + target.label).removePrefix("."), edge.confidence)
            }
        }

        // Inbound, type-level: links the call graph never sees. A line already holding a call
        // adds nothing, and an import only counts when its file shows no other use of the scope.
        val typed = s.repository.typeLinksTo(scope, folder).filter { !inside(it.from) }
        // Taken after construction and call sites are recorded, so a type link on one of those
        // lines is dropped.
        val called = uses.values.map { it.file to it.line }.toSet()
        val usedBeyondImports = called.map { it.first }.toSet() + typed.filter { it.kind != "import" }.map { it.from }
        val functionsIn by lazy { s.nodes.values.groupBy { it.file } }
        for (link in typed) {
            if ((link.from to link.line) in called) continue
            if (link.kind == "import" && link.from in usedBeyondImports) continue
            // The innermost node enclosing the link's line, if any, is the caller.
            val holder = functionsIn[link.from].orEmpty()
                .filter { link.line in it.startLine..it.endLine }
                .maxByOrNull { it.startLine }
            // With no enclosing node the caller id stays empty, and the label falls back to the
            // file name.
            uses.putIfAbsent(
                "${link.from}:${link.line}:type:${link.name}",
                Use(link.from, holder?.id ?: "", link.line, link.toId ?: "", link.name, link.confidence, link.kind)
            )
        }

        // Cap, then read each user file once to label every site with the exact source line.
        val byFile = uses.values.groupBy { it.file }.entries
            .sortedWith(compareBy({ TestFiles.isTest(it.key) }, { -it.value.size }, { it.key }))
        var left = DefaultWorkspaceManager.MAX_FILE_USES
        // The 500-site budget spans all groups: a group may be cut short, and files after it are
        // dropped.
        val groups = byFile
            .mapNotNull { (file, found) ->
                if (left <= 0) return@mapNotNull null
                // An unreadable file yields empty code text rather than failing the query.
                val lines = runCatching { Files.readAllLines(s.root.resolve(file)) }.getOrDefault(emptyList())
                val sites = found.sortedWith(compareBy({ it.line }, { it.target }))
                    .take(left)
                    .map { use ->
                        val caller = s.nodes[use.callerId]?.let { (it.owner + "." + it.label).removePrefix(".") }
                            ?: file.substringAfterLast('/')
                        // Index lines are 1-based.
                        val code = lines.getOrNull(use.line - 1)?.trim().orEmpty()
                        if (use.typeKind == null) {
                            FileUsageSite(use.line, code, use.callerId, caller, use.targetId, use.target,
                                use.confidence)
                        } else {
                            FileUsageSite(use.line, code, use.callerId, caller, use.targetId, use.target,
                                use.confidence, "type", use.typeKind)
                        }
                    }
                    .also { left -= it.size }
                FileUsageGroup(file, sites, TestFiles.isTest(file))
            }
        // This counts test uses that fell beyond the cap too.
        val inTests = byFile.filter { TestFiles.isTest(it.key) }.sumOf { it.value.size }
        val shown = groups.sumOf { it.sites.size }
        // Hidden is the total minus the shown sites, e.g. 620 uses with 500 shown gives 120.
        return FileUsagesResponse(scope, folder, declared.size + types.size, groups, uses.size,
            uses.size - shown, inTests)
    }

}
