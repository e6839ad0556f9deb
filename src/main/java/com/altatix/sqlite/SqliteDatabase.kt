package com.altatix.sqlite

import java.nio.file.Path
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One SQLite file, reached through Exposed. Each [read] or [write] is one transaction. */
class SqliteDatabase private constructor(private val db: Database) : AutoCloseable {
    /**
     * The [tables] of a file and their layout [version]. A file laid with another version is
     * dropped and laid anew when [disposable], and refused otherwise.
     */
    class Schema(val version: Int, val tables: List<Table>, val disposable: Boolean)

    // sqlite-jdbc refuses to make an open connection read-only, so a read is a plain transaction.
    fun <T> read(block: (JdbcTransaction) -> T): T = transaction(db) { block(this) }

    // Commits when the block returns; a throw rolls it back.
    fun <T> write(block: (JdbcTransaction) -> T): T = transaction(db) { block(this) }

    override fun close() = TransactionManager.closeAndUnregister(db)

    companion object {
        /** Opens or creates [file]; a file that is not SQLite fails here. */
        fun open(file: Path, schema: Schema): SqliteDatabase {
            // Naming the driver class makes the jdbc:sqlite URL resolve to sqlite-jdbc.
            val db = SqliteDatabase(Database.connect("jdbc:sqlite:$file", driver = "org.sqlite.JDBC"))
            try {
                // Laying the schema inside a write means a refused version, or a failing drop or
                // create, rolls back as one transaction.
                db.write { tx -> lay(tx, schema) }
            } catch (failure: Exception) {
                // Closing before the rethrow means a refused file leaves no open connection
                // behind.
                db.close()
                throw failure
            }
            return db
        }

        private fun lay(tx: JdbcTransaction, schema: Schema) {
            // Turned into an array so that it can be spread into the vararg calls of SchemaUtils.
            val tables = schema.tables.toTypedArray()
            // A new file reads 0.
            val stored = tx.jdbc.query("PRAGMA user_version") { row -> row.getInt(1) }.first()
            if (stored != schema.version) {
                // Passes for a new file (0) or a disposable schema. For example, a stored 1
                // against a non-disposable version 2 throws IllegalStateException "The file has
                // layout 1, not 2".
                check(stored == 0 || schema.disposable) { "The file has layout $stored, not ${schema.version}" }
                SchemaUtils.drop(*tables)
                // A pragma binds no parameter; the version is the schema's own Int.
                tx.jdbc.execute("PRAGMA user_version = ${schema.version}")
            }
            // Runs on every open, including when the stored version already matched.
            SchemaUtils.create(*tables)
        }
    }
}

/** The JDBC connection under an Exposed transaction. */
val JdbcTransaction.jdbc: Connection
    get() = connection.connection as Connection

/** Runs [sql] with [params] bound in order, and maps each row. */
fun <T> Connection.query(sql: String, params: Array<out Any?> = emptyArray(), map: (ResultSet) -> T): List<T> =
    prepare(sql, params).use { statement ->
        statement.executeQuery().use { rows -> buildList { while (rows.next()) add(map(rows)) } }
    }

/** Runs [sql] with [params] bound in order; returns the update count. */
@JvmName("executeArray")
fun Connection.execute(sql: String, params: Array<out Any?>): Int = prepare(sql, params).use { it.executeUpdate() }

// Values passed one by one; each still binds in its own place.
fun Connection.execute(sql: String, vararg params: Any?): Int = execute(sql, params)

/** Runs [sql] once for each of [items], with the values [params] gives it, in one batch. */
fun <T> Connection.batch(sql: String, items: Iterable<T>, params: (T) -> Array<out Any?>) {
    // One statement is prepared and reused for every item, and it is closed after the batch runs.
    prepareStatement(sql).use { statement ->
        for (item in items) {
            // Each item's values bind through the same one-based bind as prepare before the row is
            // queued.
            bind(statement, params(item))
            statement.addBatch()
        }
        statement.executeBatch()
    }
}

/**
 * Returns the statement with its parameters already bound; callers close it with use.
 */
private fun Connection.prepare(sql: String, params: Array<out Any?>): PreparedStatement =
    prepareStatement(sql).also { bind(it, params) }

/**
 * JDBC parameters count from 1, hence index + 1. For example, params ("a", 3) bind "a" to position
 * 1 and 3 to position 2.
 */
private fun bind(statement: PreparedStatement, params: Array<out Any?>) =
    params.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
