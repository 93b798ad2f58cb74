/*
 * Velocity party manager that reuses the shared base and, on init, constructs the proxy party chat
 * listener without keeping a reference to it.
 */
package nl.rensavik.networkmanager.velocity.manager

import nl.rensavik.networkmanager.common.manager.party.NMPartyManagerBase
import nl.rensavik.networkmanager.common_proxy.listeners.NMPartyChatListener
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class NMPartyManager(private val plugin: NMVelocityPlugin) : NMPartyManagerBase(plugin) {
    override fun init() {
        NMPartyChatListener(plugin)
    }
}
