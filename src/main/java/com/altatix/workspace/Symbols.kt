/*
 * Maps symbol rows from the code indexer onto the client's symbol response shape.
 */
package com.altatix.workspace

import com.altatix.client.response.SymbolResponse
import com.altatix.codeindexer.SymbolRow

/**
 * Copies each field as is, except that the row's path becomes the response's file.
 */
fun symbol(row: SymbolRow): SymbolResponse =
    SymbolResponse(
        id = row.id,
        name = row.name,
        owner = row.owner,
        kind = row.kind,
        language = row.language,
        file = row.path,
        startLine = row.startLine,
        endLine = row.endLine,
        callable = row.callable,
        signature = row.signature,
    )
