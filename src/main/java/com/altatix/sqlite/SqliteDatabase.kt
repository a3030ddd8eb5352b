/*
 * Wraps one SQLite file behind two JDBC connections. Writes go through one connection and reads
 * through the other, so a reader sees committed data while a write is in progress. A lock guards
 * the writer, and each connection is also used inside its own monitor. [query] picks the writer
 * when the calling thread holds the write lock, which lets reads inside [transaction] see
 * uncommitted rows. [open] must be used to build an instance, because it sets WAL mode and applies
 * the schema before the reader connects.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One SQLite file in WAL mode, with a connection for writes and one for reads, so queries from other threads
 * still see the last committed state while a scan writes. Each connection is used by one thread at a time.
 */
class SqliteDatabase private constructor(val file: Path, private val writer: Connection, private val reader: Connection) :
    AutoCloseable {
    /**
     * Held by [update], [batch], [transaction] and [close]. It is reentrant, so these can nest on
     * one thread.
     */
    private val writing = ReentrantLock()

    /** Inside [transaction] a query reads through the writer, so it sees what the transaction wrote. */
    fun <T> query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> {
        // Inside a transaction on this thread, a query reads through the writer. Any other thread
        // reads through the reader.
        val connection = if (writing.isHeldByCurrentThread) writer else reader
        // The connection's own monitor keeps a second thread off the same connection during a
        // query.
        return synchronized(connection) {
            connection.prepareStatement(sql).use { statement ->
                args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
                statement.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
            }
        }
    }

    /**
     * Returns the number of rows changed. Outside a transaction, the writer's auto-commit makes
     * each update its own commit.
     */
    fun update(sql: String, vararg args: Any?): Int = writing.withLock {
        writer.prepareStatement(sql).use { statement ->
            args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
            statement.executeUpdate()
        }
    }

    /** Runs [sql] once per argument list, as one batch. */
    fun batch(sql: String, rows: List<List<Any?>>) {
        // An empty list does nothing and never takes the lock.
        if (rows.isEmpty()) return
        writing.withLock {
            writer.prepareStatement(sql).use { statement ->
                for (args in rows) {
                    args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
                    statement.addBatch()
                }
                // Every row in the batch uses the same statement, so each argument list must fill
                // the same parameters.
                statement.executeBatch()
            }
        }
    }

    /** Runs [block] as one transaction: committed when it returns, rolled back when it throws. */
    fun <T> transaction(block: () -> T): T = writing.withLock {
        // A nested call joins the transaction already open.
        if (!writer.autoCommit) return block()
        // Turns off auto-commit only for the outermost call; a nested call returned above without
        // touching it.
        writer.autoCommit = false
        try {
            // Commits only after [block] returns, and the block's value becomes the result.
            block().also { writer.commit() }
        } catch (e: Throwable) {
            // A failure in the block or in the commit rolls back everything, then rethrows the
            // original error.
            writer.rollback()
            throw e
        } finally {
            // Runs after either commit or rollback, so the next [update] is back in auto-commit
            // mode.
            writer.autoCommit = true
        }
    }

    override fun close() {
        writing.withLock {
            // An error while closing the reader is ignored, so the writer is always closed
            // afterwards.
            runCatching { synchronized(reader) { reader.close() } }
            writer.close()
        }
    }

    companion object {
        /** Opens (or creates) [file] and applies [schema], whose statements are `CREATE … IF NOT EXISTS`. */
        fun open(file: Path, schema: List<String>): SqliteDatabase {
            // Creates any missing parent folders, because SQLite can create the file but not the
            // folders it sits in.
            file.parent?.let { Files.createDirectories(it) }
            // Each connection waits up to 10 seconds on a locked database before failing.
            fun connect() = DriverManager.getConnection("jdbc:sqlite:$file").apply {
                createStatement().use { it.execute("PRAGMA busy_timeout = 10000") }
            }
            val writer = connect()
            try {
                writer.createStatement().use { statement ->
                    statement.execute("PRAGMA journal_mode = WAL")
                    // With WAL mode set first, NORMAL syncs less often than FULL, and committed
                    // data still survives a crash.
                    statement.execute("PRAGMA synchronous = NORMAL")
                    // The schema runs on every open, so its statements must be safe to repeat.
                    schema.forEach(statement::execute)
                }
                // The reader is opened only after WAL mode and the schema are in place.
                return SqliteDatabase(file, writer, connect())
            } catch (e: Exception) {
                // Closes the writer if any step fails, so no connection is left open.
                writer.close()
                throw e
            }
        }
    }
}
