package nl.rensavik.networkmanager.api.models.login

import java.util.UUID

/**
 * One login to the network. The version is the client's protocol version, the time is in epoch
 * milliseconds and vHost is the host name the player connected with, if known.
 */
interface LoginData {
    val uuid: UUID
    val ip: String
    val vHost: String?
    val version: Int
    val time: Long
}
