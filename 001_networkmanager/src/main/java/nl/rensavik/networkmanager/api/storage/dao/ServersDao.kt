/*
 * Declares storage for servers and server groups, both addressed by name rather than id. A server
 * is inserted with its ip and port and then changed one field per setter. A group's members are
 * replaced as a whole from a set of server ids, so one id cannot be passed twice. Every read comes
 * back as raw DBResult rows that the caller walks itself.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.utils.DBResult

interface ServersDao {
    fun insertServer(serverName: String, ip: String, port: Int): Boolean

    fun removeServer(serverName: String): Boolean

    fun setServerDisplayName(serverName: String, displayName: String): Boolean

    fun setServerMotd(serverName: String, motd: String): Boolean

    fun setServerRestricted(serverName: String, restricted: Boolean): Boolean

    fun setServerIp(serverName: String, ip: String): Boolean

    fun setServerPort(serverName: String, port: Int): Boolean

    fun setServerOnline(serverName: String, online: Boolean): Boolean

    fun insertServerGroup(groupName: String): Boolean

    fun removeServerGroup(groupName: String): Boolean

    fun setServersInGroup(groupName: String, serverIds: Set<Int>): Boolean

    fun setServerGroupBalanceMethod(groupName: String, balanceMethodType: String): Boolean

    fun getServer(serverName: String): DBResult

    fun getServerGroup(serverGroupName: String): DBResult

    fun getServers(): DBResult

    fun getServerGroups(): DBResult
}
