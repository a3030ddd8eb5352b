package com.altatix.codeindexer

import com.altatix.sourceparser.ParsedFile
import com.altatix.sqlite.SqliteDatabase

/** Something more an index records per parsed file, in tables of its own. */
interface IndexExtension {
    /** Its tables and indexes, as `CREATE … IF NOT EXISTS` statements. */
    val schema: List<String>

    /** Its tables; each has a `path` column, and a file's rows go when the file is read again or removed. */
    val tables: List<String>

    /** Records what it keeps of [file], whose text is [source]; runs inside the index's write transaction. */
    fun record(db: SqliteDatabase, file: ParsedFile, source: String)
}
