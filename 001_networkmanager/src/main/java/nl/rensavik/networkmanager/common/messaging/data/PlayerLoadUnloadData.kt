/*
 * Pairs a player's UUID with the id of a server.
 */
package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

class PlayerLoadUnloadData(val uuid: UUID, val serverId: String)
