/*
 * Declares reading the tab-complete command entries as TabCompleteCommand models.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.tabcomplete.TabCompleteCommand

interface TabCompleteCommandsDao {
    fun getTabCompleteCommands(): List<TabCompleteCommand>
}
