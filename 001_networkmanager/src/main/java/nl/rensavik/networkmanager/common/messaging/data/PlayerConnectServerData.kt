package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

/**
 * Asks the proxy to move a player to the named server.
 */
class PlayerConnectServerData(val uuid: UUID, val serverName: String)
