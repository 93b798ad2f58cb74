package nl.rensavik.networkmanager.extensions.tags

import nl.rensavik.networkmanager.api.extensions.NMExtension
import nl.rensavik.networkmanager.extensions.tags.commands.TagsCommand
import nl.rensavik.networkmanager.extensions.tags.listeners.PlayerChatListener
import nl.rensavik.networkmanager.extensions.tags.menus.TagsMenu
import nl.rensavik.networkmanager.extensions.tags.menus.files.TagsMenuFile
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.event.HandlerList

/**
 * The extension's main class (extension.yml `main`), for the server-side plugin: the /tags command,
 * the tags menu (laid out by menus/tagsmenu.json in the plugin's data folder) and the forced tags
 * of this server in chat.
 */
class Tags : NMExtension() {
    override val networkManager: NetworkManager
        get() = super.networkManager as NetworkManager

    lateinit var tagsMenuFile: TagsMenuFile
        private set
    lateinit var tagsMenu: TagsMenu
        private set
    private val chatListener = PlayerChatListener(this)

    override fun onEnable() {
        loadMenuFile()
        tagsMenu = TagsMenu(this)
        networkManager.registerListeners(tagsMenu, chatListener)
        networkManager.commandManager.registerCommand(info.name, TagsCommand(this))
    }

    override fun onDisable() {
        networkManager.commandManager.unregisterAllBySource(info.name)
        HandlerList.unregisterAll(tagsMenu)
        HandlerList.unregisterAll(chatListener)
    }

    override fun onConfigsReload() {
        loadMenuFile()
    }

    /**
     * Reads the menu file, writing the default menu to it when it is empty.
     */
    private fun loadMenuFile() {
        tagsMenuFile = TagsMenuFile(networkManager)
        tagsMenuFile.init()
    }
}
