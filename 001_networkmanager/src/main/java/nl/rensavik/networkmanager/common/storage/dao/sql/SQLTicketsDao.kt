/*
 * Stores and reads support tickets, their reply messages and ticket account passwords in SQL
 * tables through JDBC. Every call borrows a connection from plugin.storage and closes it with
 * `use`. Each method follows one pattern: it prepares a parameterised statement, binds values,
 * executes, and on SQLException prints the stack trace and falls back to a neutral result (empty
 * list, null, false or nothing). Ticket reads join nm_players for the creator's username, and each
 * mapped ticket then runs its own message query, which joins nm_players again.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.util.UUID

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.tickets.Ticket
import nl.rensavik.networkmanager.api.models.tickets.TicketMessage
import nl.rensavik.networkmanager.api.storage.dao.TicketsDao
import nl.rensavik.networkmanager.common.models.tickets.NMTicket
import nl.rensavik.networkmanager.common.models.tickets.NMTicketMessage
import nl.rensavik.networkmanager.common.utils.Methods
import kotlin.Pair

/**
 * Keeps no state besides the plugin reference, so every call reaches storage and the logger
 * through it and nothing is cached between calls.
 */
class SQLTicketsDao(private val plugin: NetworkManagerPlugin) : TicketsDao {
    /**
     * Records the creator as last answerer and the creation time as last update, so a new ticket
     * reads as just written by its creator.
     */
    override fun createTicket(creator: UUID, title: String, message: String, creation: Long, priority: Int, active: Boolean): List<Long> {
        return createTicket(creator, title, message, creation, priority, creator, creation, active)
    }

    /**
     * Returns the keys generated by the insert as read by Methods.generatedKeys; an empty list is
     * returned when an SQLException was caught.
     */
    override fun createTicket(creator: UUID, title: String, message: String, creation: Long, priority: Int, lastAnswer: UUID?, lastUpdate: Long, active: Boolean): List<Long> {
        val sql = "INSERT INTO nm_tickets_tickets(creator, title, message, creation, priority, last_answer, last_update, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { ps ->
                    ps.setString(1, creator.toString())
                    ps.setString(2, title)
                    ps.setString(3, message)
                    ps.setLong(4, creation)
                    ps.setInt(5, priority)
                    // A null lastAnswer falls back to the creator, so this method always writes a
                    // UUID string into last_answer.
                    ps.setString(6, (lastAnswer ?: creator).toString())
                    ps.setLong(7, lastUpdate)
                    ps.setBoolean(8, active)
                    ps.executeUpdate()
                    // This return leaves createTicket from inside the `use` lambdas; `use` still
                    // closes the statement and the connection first.
                    return Methods.generatedKeys(ps)
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        // Reached only when the insert threw an SQLException, because the success path returns
        // from inside the lambdas.
        return emptyList()
    }

    /**
     * Returns true whenever no SQLException is thrown, even if no ticket has this id, so callers
     * cannot tell a missing ticket from a change.
     */
    override fun setPriority(id: Int, priority: Int): Boolean {
        val sql = "UPDATE nm_tickets_tickets SET `priority`=? WHERE `id`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setInt(1, priority)
                    ps.setInt(2, id)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Inserts the message stamped with the current time and, only if that insert reports at least
     * one row, sets the ticket's last_update and last_answer. The two statements read the clock
     * separately, so the message time and last_update can differ by a few milliseconds. This
     * method opens no transaction around the two statements.
     */
    override fun writeReply(id: Int, uuid: UUID, message: String): Boolean {
        val sql1 = "INSERT INTO nm_tickets_messages(ticket_id, uuid, message, time) VALUES (?, ?, ?, ?);"
        val sql2 = "UPDATE nm_tickets_tickets SET `last_update`=?, `last_answer`=? WHERE `id`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql1).use { ps1 ->
                    ps1.setInt(1, id)
                    ps1.setString(2, uuid.toString())
                    ps1.setString(3, message)
                    ps1.setLong(4, System.currentTimeMillis())
                    val res = ps1.executeUpdate()
                    // An insert count of 0 skips the ticket update and falls through to return
                    // false.
                    if (res > 0) {
                        connection.prepareStatement(sql2).use { ps2 ->
                            ps2.setLong(1, System.currentTimeMillis())
                            ps2.setString(2, uuid.toString())
                            ps2.setInt(3, id)
                            ps2.executeUpdate()
                            // True is returned only after both statements ran without an
                            // SQLException.
                            return true
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * The inner join drops messages whose uuid has no nm_players row. There is no ORDER BY, so
     * rows come back in whatever order the database gives. On an SQLException the messages
     * collected so far are still returned.
     */
    override fun getMessagesById(id: Int): List<TicketMessage> {
        val sql = "SELECT ticket_id, nm_tickets_messages.uuid, username, message, time FROM nm_tickets_messages INNER JOIN nm_players ON nm_tickets_messages.uuid = nm_players.uuid WHERE ticket_id=?;"
        val result: MutableList<TicketMessage> = ArrayList()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { preparedStatement ->
                    preparedStatement.setInt(1, id)
                    preparedStatement.executeQuery().use { resultSet ->
                        while (resultSet.next()) {
                            result.add(getTicketMessageFromResultSet(resultSet))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Returns null when no ticket has this id, when its creator has no nm_players row because of
     * the inner join, or when an SQLException was caught.
     */
    override fun getTicket(id: Int): Ticket? {
        val sql = "SELECT nm_tickets_tickets.id, username, creator, title, message, creation, priority, last_answer, last_update, assigned_from, assigned_to, assigned_on, closed_by, closed_on, active FROM nm_tickets_tickets INNER JOIN nm_players ON nm_tickets_tickets.creator = nm_players.uuid WHERE nm_tickets_tickets.id=?"
        var result: Ticket? = null
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { preparedStatement ->
                    preparedStatement.setInt(1, id)
                    preparedStatement.executeQuery().use { resultSet ->
                        if (resultSet.next()) {
                            // Mapping the row runs getMessagesById, which borrows a second
                            // connection while this one is still open.
                            result = getTicketFromResultSet(resultSet)
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Runs one query for all tickets plus one message query per ticket. Each nested query borrows
     * another connection while the outer one is held. Tickets whose creator has no nm_players row
     * are left out, and an SQLException yields the tickets mapped so far.
     */
    override fun getTickets(): List<Ticket> {
        val sql = "SELECT nm_tickets_tickets.id, username, creator, title, message, creation, priority, last_answer, last_update, assigned_from, assigned_to, assigned_on, closed_by, closed_on, active FROM nm_tickets_tickets INNER JOIN nm_players ON nm_tickets_tickets.creator = nm_players.uuid;"
        val result: MutableList<Ticket> = ArrayList()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { preparedStatement ->
                    preparedStatement.executeQuery().use { resultSet ->
                        while (resultSet.next()) {
                            result.add(getTicketFromResultSet(resultSet))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Stores hashedPassword exactly as given, with the current time as creation; any hashing is up
     * to the caller. Failures are only printed, and the caller gets no result.
     */
    override fun registerAccount(uuid: UUID, hashedPassword: String) {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_tickets_accounts (uuid, password, creation) VALUES (?, ?, ?)").use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.setString(2, hashedPassword)
                    ps.setLong(3, System.currentTimeMillis())
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * If no account row has this uuid, nothing changes and the caller is not told.
     */
    override fun changeAccountPassword(uuid: UUID, hashedPassword: String) {
        val sql = "UPDATE nm_tickets_accounts SET `password`=? WHERE `uuid`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setString(1, hashedPassword)
                    ps.setString(2, uuid.toString())
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * True as soon as one row matches; false for no match and for an SQLException alike.
     */
    override fun isAccountRegistered(uuid: UUID): Boolean {
        val sql = "SELECT `uuid` FROM nm_tickets_accounts WHERE `uuid`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.executeQuery().use { rs -> if (rs.next()) return true }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Unlike writeReply, this runs the ticket update whatever the insert count was and returns
     * nothing. Its update lists last_answer before last_update, and the bindings below follow that
     * order.
     */
    override fun answerTicket(id: Int, uuid: UUID, message: String) {
        val sql = "INSERT INTO nm_tickets_messages(ticket_id, uuid, message, time) VALUES (?, ?, ?, ?);"
        val sql2 = "UPDATE nm_tickets_tickets SET `last_answer`=?, `last_update`=? WHERE `id`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setInt(1, id)
                    ps.setString(2, uuid.toString())
                    ps.setString(3, message)
                    ps.setLong(4, System.currentTimeMillis())
                    ps.executeUpdate()
                }
                connection.prepareStatement(sql2).use { ps ->
                    ps.setString(1, uuid.toString())
                    ps.setLong(2, System.currentTimeMillis())
                    ps.setInt(3, id)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns the raw creator string without parsing it as a UUID; null means no such ticket or an
     * SQLException.
     */
    override fun getCreator(id: Int): String? {
        val sql = "SELECT `creator` FROM nm_tickets_tickets WHERE `id`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setInt(1, id)
                    ps.executeQuery().use { rs ->
                        if (rs.next()) {
                            return rs.getString("creator")
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * False covers an inactive ticket, a missing id and an SQLException alike.
     */
    override fun isActive(id: Int): Boolean {
        val sql = "SELECT `active` FROM nm_tickets_tickets WHERE `id`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setInt(1, id)
                    // getBoolean maps 0 to false and any other number to true, which matches the
                    // active=0 and active=1 written by closeTicket and openTicket.
                    ps.executeQuery().use { resultSet -> if (resultSet.next()) return resultSet.getBoolean("active") }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * One timestamp is taken before connecting and used for both last_update and closed_on, so the
     * two columns end up equal. Like setPriority, it returns true even when no row matched.
     */
    override fun closeTicket(id: Int, closedBy: UUID): Boolean {
        val sql = "UPDATE nm_tickets_tickets SET last_update=?, closed_on=?, closed_by=?, active=0 WHERE id=?;"
        return try {
            val currentTimeMillis = System.currentTimeMillis()
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { preparedStatement ->
                    preparedStatement.setLong(1, currentTimeMillis)
                    preparedStatement.setLong(2, currentTimeMillis)
                    preparedStatement.setString(3, closedBy.toString())
                    preparedStatement.setInt(4, id)
                    preparedStatement.executeUpdate()
                }
            }
            true
        } catch (ex: SQLException) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * Only flips active back to 1; closed_by, closed_on and last_update keep their values from
     * closing.
     */
    override fun openTicket(id: Int): Boolean {
        val sql = "UPDATE nm_tickets_tickets SET active=1 WHERE id=?;"
        return try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { preparedStatement ->
                    preparedStatement.setInt(1, id)
                    preparedStatement.executeUpdate()
                }
            }
            true
        } catch (ex: SQLException) {
            ex.printStackTrace()
            false
        }
    }

    /**
     * True once a row with this id is found; a missing id and an SQLException both give false.
     */
    override fun exists(id: Int): Boolean {
        val sql = "SELECT `id` FROM nm_tickets_tickets WHERE `id`=?;"
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { ps ->
                    ps.setInt(1, id)
                    ps.executeQuery().use { rs -> if (rs.next()) return true }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Builds a map of every ticket id to its last_update and active flag. There is no join here,
     * so tickets whose creator has no nm_players row are still included, unlike getTickets.
     */
    override fun getTicketTaskData(): Map<Int, Pair<Long, Boolean>> {
        val result: MutableMap<Int, Pair<Long, Boolean>> = HashMap()
        try {
            plugin.storage.connection.use { connection ->
                val sql = "SELECT `id`, `last_update`, `active` FROM nm_tickets_tickets;"
                connection.prepareStatement(sql).use { preparedStatement ->
                    preparedStatement.executeQuery().use { resultSet ->
                        while (resultSet.next()) {
                            // A repeated id in the result set would overwrite the earlier entry in
                            // the map.
                            result[resultSet.getInt("id")] = Pair(resultSet.getLong("last_update"), resultSet.getBoolean("active"))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Maps the current row of a ticket query to an NMTicket. It reads columns by label, so the
     * SELECT must provide each name used below.
     */
    private fun getTicketFromResultSet(resultSet: ResultSet): NMTicket {
        val id = resultSet.getInt("id")
        val username = resultSet.getString("username")
        // UUID.fromString throws IllegalArgumentException on malformed text, and that is not an
        // SQLException, so the callers' catch blocks do not handle it.
        val creator = UUID.fromString(resultSet.getString("creator"))
        val title = resultSet.getString("title")
        val message = resultSet.getString("message")
        val creation = resultSet.getLong("creation")
        val priority = resultSet.getInt("priority")
        val lastAnswerStr = resultSet.getString("last_answer")
        var lastAnswer: UUID? = null
        // Only 36-character strings, the length of a hyphenated UUID, are parsed. Any other
        // non-null value leaves lastAnswer null and is reported by the warning below.
        if (lastAnswerStr != null && lastAnswerStr.length == 36) {
            lastAnswer = UUID.fromString(lastAnswerStr)
        }
        val lastUpdate = resultSet.getLong("last_update")
        val assignedFrom = resultSet.getString("assigned_from")
        val assignedTo = resultSet.getString("assigned_to")
        // getLong returns 0 for SQL NULL, so a ticket never assigned or never closed shows 0 for
        // assigned_on and closed_on.
        val assignedOn = resultSet.getLong("assigned_on")
        // A NULL closed_by stays null; any other value goes through UUID.fromString with the same
        // exception behaviour as creator.
        val closedBy = if (resultSet.getString("closed_by") == null) null else UUID.fromString(resultSet.getString("closed_by"))
        val closedOn = resultSet.getLong("closed_on")
        val active = resultSet.getBoolean("active")
        if (lastAnswerStr != null && lastAnswerStr.length != 36) {
            plugin.logger.warning("Ticket with id: $id has a username in column `last_answer` instead of a UUID. Please correct this issue.")
        }
        val ticket = NMTicket(id, username, creator, title, message, creation, priority, lastAnswer, lastUpdate, assignedFrom, assignedTo, assignedOn, closedBy, closedOn, active)
        // Loads the ticket's messages with a separate query. toSet keeps the query's order but
        // merges messages that compare equal.
        ticket.ticketMessages = getMessagesById(id).toSet()
        return ticket
    }

    /**
     * Reads the columns selected in getMessagesById, where the label uuid refers to
     * nm_tickets_messages.uuid.
     */
    private fun getTicketMessageFromResultSet(resultSet: ResultSet): TicketMessage {
        val ticketId = resultSet.getInt("ticket_id")
        val uuid = UUID.fromString(resultSet.getString("uuid"))
        val username = resultSet.getString("username")
        val message = resultSet.getString("message")
        val time = resultSet.getLong("time")
        return NMTicketMessage(ticketId, uuid, username, message, time)
    }
}
