package com.altatix.workspace.tool

/** Each line prefixed with its number counted from startLine, padded so the lines line up. */
fun numbered(
    text: String,
    startLine: Int,
): String {
    val lines = text.lines()
    // Width covers the largest number. Starting at 98 with 5 lines gives width 3.
    val width = (startLine + lines.size).toString().length
    return lines.mapIndexed { i, line -> (startLine + i).toString().padStart(width) + " | " + line }.joinToString("\n")
}
