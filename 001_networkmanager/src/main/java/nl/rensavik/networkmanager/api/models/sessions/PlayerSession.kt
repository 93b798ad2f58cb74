package nl.rensavik.networkmanager.api.models.sessions

import java.util.UUID

/**
 * One stay of a player on the network, with start and end in epoch milliseconds.
 */
interface PlayerSession {
    val uuid: UUID
    val start: Long
    val end: Long
    /**
     * Length of the session in milliseconds.
     */
    val time: Long
    val ip: String
    /**
     * The client's protocol version.
     */
    val version: Int

    /**
     * True once the session has ended and can be stored.
     */
    fun canUpdate(): Boolean
}
