package nl.rensavik.networkmanager.common_proxy.login

import java.util.UUID

import nl.rensavik.networkmanager.api.models.login.LoginData

/**
 * One login as the proxy sees it, stored in nm_logins by the login dao. The protocol version is the
 * client's, the login time is in epoch milliseconds and the virtual host is null when unknown.
 */
class NMLoginData(
    override val uuid: UUID,
    val protocolVersion: Int,
    val loginTime: Long,
    override val ip: String,
    val virtualHost: String?,
) : LoginData {
    override val vHost: String?
        get() = virtualHost
    override val version: Int
        get() = protocolVersion
    override val time: Long
        get() = loginTime
}
