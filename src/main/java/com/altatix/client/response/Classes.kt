package com.altatix.client.response

/** A class: its declaration header, members, who uses it and what it calls into. */
data class ClassResponse(
    val symbol: SymbolResponse,
    val header: CodeSpanResponse?,
    val members: List<SymbolResponse>,
    val usedBy: List<ClassUse>,
    val moreUses: Int,
    val collaborators: List<ClassCollaborator>,
    /** Members nothing inside the class calls. */
    val entryPoints: List<String>,
)

/** A use of the class from outside: [kind] is `constructs` or `calls`. */
data class ClassUse(
    val kind: String,
    val callerId: String,
    val caller: String,
    val file: String,
    val line: Int,
    val member: String,
    val confidence: String,
)

/** Another owner the class calls into; [file] and [line] are those of the first call. */
data class ClassCollaborator(
    val owner: String,
    val calls: Int,
    val members: List<String>,
    val file: String,
    val line: Int,
)
