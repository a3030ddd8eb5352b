package com.altatix.codeindexer

/** One import of a file: `import q.name as alias`; a wildcard import has name `*` and the package as [qualifier]. */
data class TypeRefRow(val name: String, val alias: String?, val qualifier: String?)
