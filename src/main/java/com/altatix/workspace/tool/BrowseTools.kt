package com.altatix.workspace.tool

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.SymbolResponse

/** Symbol kinds that count as types. */
internal val TYPE_KINDS = setOf("class", "struct", "interface", "enum", "object", "module", "namespace", "extension")

/** One listing line for a symbol: kind, qualified name, span, symbol_id and a shortened signature. */
internal fun line(symbol: SymbolResponse): String =
    "- ${symbol.kind} ${if (symbol.owner.isBlank()) "" else "${symbol.owner}."}${symbol.name} · " +
        "${symbol.file}:${symbol.startLine}-${symbol.endLine} · symbol_id=${symbol.id}" +
        if (symbol.signature.isBlank()) "" else " · `${symbol.signature.take(120)}`"

/** The symbol's first line as a location, named by its qualified name. */
internal fun at(symbol: SymbolResponse) = CodeLocation(
    file = symbol.file, startLine = symbol.startLine, endLine = symbol.startLine,
    symbol = if (symbol.owner.isBlank()) symbol.name else "${symbol.owner}.${symbol.name}",
)
