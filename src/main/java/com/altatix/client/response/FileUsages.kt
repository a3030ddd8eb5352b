/*
 * Describes the uses of a file or folder, grouped by the file they come from. Each group holds its
 * use sites and a test flag. The response keeps total, hidden and test counts apart from the
 * listed groups.
 */
package com.altatix.client.response

/** Who uses a file, or a folder with [folder]. */
data class FileUsagesResponse(
    val path: String,
    val folder: Boolean,
    val declared: Int,
    val groups: List<FileUsageGroup>,
    val total: Int,
    val hidden: Int,
    val inTests: Int,
)

data class FileUsageGroup(val file: String, val sites: List<FileUsageSite>, val test: Boolean)

/** One use; [via] is `call`, or `type` for a type link of kind [typeKind]. */
data class FileUsageSite(
    val line: Int,
    val code: String,
    val callerId: String,
    val caller: String,
    val targetId: String,
    val target: String,
    val confidence: String,
    val via: String = "call",
    val typeKind: String? = null,
)
