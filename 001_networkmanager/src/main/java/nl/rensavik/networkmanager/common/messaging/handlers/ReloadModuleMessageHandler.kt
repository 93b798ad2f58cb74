/*
 * Reloads a named cache module when another server asks, skipping messages whose serverId is this
 * server's own.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import java.sql.SQLException

import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.ModuleData
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class ReloadModuleMessageHandler(private val networkManager: NetworkManagerPluginBase) :
    MessagingHandler<ModuleData>() {
    override fun getResultType(): Class<ModuleData> {
        return ModuleData::class.java
    }

    override fun handle(data: ModuleData) {
        if (data.serverId == networkManager.bootstrap.serverId) return

        // The reload runs through the async scheduler; an SQLException is printed and the debug
        // line is still logged, and a name with no matching module does nothing.
        networkManager.scheduler.runAsync {
            try {
                val module = networkManager.cacheManager.getModule(data.getModuleName())
                module?.reload()
            } catch (ex: SQLException) {
                ex.printStackTrace()
            }
            networkManager.debug(" §c|  §7Received Reload " + data.getModuleName().friendlyName + " CacheModule message.")
        }
    }
}
