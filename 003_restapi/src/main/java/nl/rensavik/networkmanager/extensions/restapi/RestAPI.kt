package nl.rensavik.networkmanager.extensions.restapi

import java.io.File
import nl.rensavik.networkmanager.api.extensions.NMExtension
import nl.rensavik.networkmanager.extensions.restapi.discord.DiscordBot
import nl.rensavik.networkmanager.extensions.restapi.handlers.ServerStatsHandler
import nl.rensavik.networkmanager.extensions.restapi.manager.RestAPIManager
import nl.rensavik.networkmanager.extensions.restapi.settings.Settings

/**
 * The extension's main class (extension.yml `main`): serves the plugin's data over HTTP while it is
 * enabled, with the ports, key store and bearer token of settings.yml in its data folder.
 */
class RestAPI : NMExtension() {
    lateinit var settings: Settings
        private set
    val serverStatsHandler = ServerStatsHandler()
    private lateinit var restAPIManager: RestAPIManager

    /**
     * The DiscordBot extension when one is loaded; null otherwise, so the Discord routes answer 404.
     */
    val discordBot: DiscordBot?
        get() = networkManager.extensionManager.getExtensionByName(DiscordBot.NAME) as? DiscordBot

    init {
        instance = this
    }

    override fun onEnable() {
        loadSettings()
        restAPIManager = RestAPIManager(this)
        restAPIManager.init()
    }

    override fun onDisable() {
        restAPIManager.stop()
    }

    override fun onConfigsReload() {
        loadSettings()
    }

    /**
     * Writes the bundled settings.yml to the data folder when it is not there yet.
     */
    private fun loadSettings() {
        settings = getResource(SETTINGS_FILE)!!.use { Settings(File(dataFolder, SETTINGS_FILE), it) }
    }

    companion object {
        private const val SETTINGS_FILE = "settings.yml"
        private lateinit var instance: RestAPI

        @JvmStatic
        fun getInstance(): RestAPI = instance
    }
}
