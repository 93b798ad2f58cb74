/*
 * Keeps an in-memory copy of the tab-complete commands, replaced as a whole from storage on each
 * reload.
 */
package nl.rensavik.networkmanager.common_proxy.modules

import java.util.ArrayList
import java.util.Collections

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.models.tabcomplete.TabCompleteCommand

class CachedTabCompleteCommands(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.TABCOMPLETECOMMANDS) {
    val tabCompleteCommands: MutableList<TabCompleteCommand> = Collections.synchronizedList(ArrayList())

    override fun reload() {
        // Fetching before clearing means a throwing DAO call leaves the previous list in place.
        val result = networkManager.storage.dao.tabCompleteCommandsDao.getTabCompleteCommands()
        tabCompleteCommands.clear()
        tabCompleteCommands.addAll(result)
    }
}
