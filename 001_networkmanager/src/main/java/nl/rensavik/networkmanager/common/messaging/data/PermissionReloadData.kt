package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

/**
 * Asks other servers to reload the permissions of one player. serverId and serverName name the
 * server that asked.
 */
class PermissionReloadData(val uuid: UUID, val serverId: String, val serverName: String)
