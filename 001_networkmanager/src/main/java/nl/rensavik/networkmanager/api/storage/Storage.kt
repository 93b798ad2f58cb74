package nl.rensavik.networkmanager.api.storage

import java.sql.Connection
import java.sql.ResultSet

import nl.rensavik.networkmanager.api.utils.DBResult

/**
 * The database behind the plugin. Every read of connection hands out a new connection, which the
 * caller closes.
 */
interface Storage {
    val dao: Dao

    val connection: Connection

    val isClosed: Boolean

    fun initialize()

    fun close()

    /**
     * True when a connection can be had and is valid.
     */
    fun ping(): Boolean

    /**
     * Null when the database cannot be reached.
     */
    fun getDatabaseProductName(): String?

    fun getDatabaseProductVersion(): String?

    fun createTable(sql: String)

    fun tableNotExists(table: String): Boolean

    /**
     * Reads the rows from the cursor's current position to the end.
     */
    fun fromResultSet(r: ResultSet): DBResult
}
