/*
 * Runs the Velocity proxy side of NetworkManager through three lifecycle calls. load sets the
 * static instance, settings, the ipinfo client and utilities. enable connects the database and,
 * only if that succeeds, wires messaging, placeholders, caches, hooks, commands, listeners, the
 * party manager and bStats charts in a fixed order. disable cancels tasks and listeners before
 * reloading caches and closing messaging and storage. The remaining overrides answer proxy
 * queries, such as server lookup and command or listener registration, by delegating to the
 * Velocity proxy held by bootstrap.
 */
package nl.rensavik.networkmanager.velocity

import com.velocitypowered.api.command.Command
import nl.rensavik.networkmanager.api.hooks.LuckPermsHook
import nl.rensavik.networkmanager.api.hooks.PluginHookManager
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.commands.NMCommand
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.hooks.NMLuckPermsHook
import nl.rensavik.networkmanager.common.messaging.handlers.PlaySoundMessageHandler
import nl.rensavik.networkmanager.common.messaging.rabbitmq.RabbitMQ
import nl.rensavik.networkmanager.common.messaging.redis.Redis
import nl.rensavik.networkmanager.common.placeholders.ParseOtherPlaceholders
import nl.rensavik.networkmanager.common.utils.APIRegistrationUtil
import nl.rensavik.networkmanager.common_proxy.listeners.CacheModuleReloadedListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMAdminChatListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMChatListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMChatLockListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMCommandBlockerListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMFilterListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMLogListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMPunishmentListener
import nl.rensavik.networkmanager.common_proxy.listeners.NMStaffChatListener
import nl.rensavik.networkmanager.common_proxy.listeners.NotificationListener
import nl.rensavik.networkmanager.common_proxy.listeners.TicketListener
import nl.rensavik.networkmanager.common_proxy.messaging.ChatLockMessageHandler
import nl.rensavik.networkmanager.common_proxy.messaging.GlobalChatMessageHandler
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.common_proxy.utils.ProxyUtils
import nl.rensavik.networkmanager.lib.ipinfo.IPinfo
import nl.rensavik.networkmanager.shaded.org.bstats.charts.SimplePie
import nl.rensavik.networkmanager.velocity.commands.SlashServerCommand
import nl.rensavik.networkmanager.velocity.hooks.NMPluginHookManager
import nl.rensavik.networkmanager.velocity.listeners.ChatListener
import nl.rensavik.networkmanager.velocity.listeners.CommandListener
import nl.rensavik.networkmanager.velocity.listeners.KickListener
import nl.rensavik.networkmanager.velocity.listeners.LoginListener
import nl.rensavik.networkmanager.velocity.listeners.PartyAndFriendsListener
import nl.rensavik.networkmanager.velocity.listeners.PingListener
import nl.rensavik.networkmanager.velocity.listeners.ServerConnectListener
import nl.rensavik.networkmanager.velocity.listeners.ServerManagerListener
import nl.rensavik.networkmanager.velocity.listeners.ServerSwitchListener
import nl.rensavik.networkmanager.velocity.manager.NMPartyManager
import nl.rensavik.networkmanager.velocity.manager.VelocityCloudCommandManager
import nl.rensavik.networkmanager.velocity.manager.cache.NMCacheManager
import nl.rensavik.networkmanager.velocity.messaging.PluginMessaging
import nl.rensavik.networkmanager.velocity.models.permissions.NMPermissionManager
import nl.rensavik.networkmanager.velocity.placeholders.NMVelocityPlaceholders
import java.io.File
import java.sql.SQLException
import java.util.UUID

class NMVelocityPlugin(override val bootstrap: NMVelocityBootstrap) : NetworkManagerPluginProxyBase() {
    /**
     * Plugin id handed to the bStats metrics factory at the end of enable.
     */
    private val bStatsId = 14567

    override val cloudCommandManager = VelocityCloudCommandManager(this)
    override val cacheManager = NMCacheManager(this)
    /**
     * Never assigned in this class, so disable checks isInitialized before using it rather than
     * risk an UninitializedPropertyAccessException.
     */
    override lateinit var permissionManager: NMPermissionManager
    /**
     * Created on first access, which in enable is the partyManager.init() call near the end.
     */
    override val partyManager: NMPartyManager by lazy { NMPartyManager(this) }
    /**
     * Assigned only in initPluginHookManager, which enable skips entirely when the database fails,
     * hence the isInitialized guard in disable.
     */
    override lateinit var pluginHookManager: PluginHookManager
    override val pluginMessagingService = PluginMessaging(this)

    fun load() {
        // Assigned first so the companion reference is usable for the rest of loading.
        INSTANCE = this

        loadSettings()
        // The ipinfo client (no token) that answers the country lookups while use-ipinfo is on.
        ProxyUtils.ipInfo = IPinfo.Builder().build()

        initUtils()
    }

    fun enable() {
        // Every step below depends on loadDatabase returning true; on failure nothing else is set
        // up and the lateinit fields stay unset.
        if (loadDatabase()) {
            componentLogger.info(parse("<red>| <green>Successfully connected with MySQL! Continue loading..."))

            initMessagingServiceManager()
            placeholderManager.registerPlaceholder(NMVelocityPlaceholders(this))
            placeholderManager.registerPlaceholder(ParseOtherPlaceholders(this))

            hookRedisBungee()

            hello()

            // These two listeners are constructed before cacheManager.init(), while the rest are
            // created later in registerListeners.
            registerPreListeners()
            cacheManager.init()
            // Reads the MaxMind license key, so it runs once the values are loaded.
            geoManager.initialize()

            initPluginHookManager()

            cloudCommandManager.initialize()

            componentLogger.info(parse("<red>| <gray>Starting <red>NetworkManager"))
            extensionManager.load()

            registerListeners()

            partyManager.init()

            // For each UUID online across the RedisBungee network getPlayer is called and its
            // result discarded, so the call is made only for its side effects.
            if (isRedisBungee) {
                val playersOnline = redisBungeeAPI.playersOnline
                for (uuid in playersOnline) {
                    this.getPlayer(uuid)
                }
            }

            // Registered only after the managers above have been initialised.
            APIRegistrationUtil.registerProvider(this)

            cloudCommandManager.loadCommands()

            // Slash-server commands are added only when SERVERMANAGER is off and SLASHSERVER is
            // on, and only for names not already taken. With servers "lobby" and "survival" and an
            // existing "lobby" command, only /survival is registered.
            if (!cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER) && cacheManager.cachedValues.getBoolean(Module.SLASHSERVER)) {
                for (serverName in allServerNames) {
                    val isCommandRegistered = this.isCommandRegistered(serverName)
                    if (!isCommandRegistered) {
                        commandManager.registerCommand(SlashServerCommand(this, serverName))
                    }
                }
            }

            val metrics = bootstrap.metricsFactory.make(bootstrap, bStatsId)
            // Each chart lambda reports "true" or "false" from the messaging service's runtime
            // type at the moment bStats collects.
            metrics.addCustomChart(SimplePie("uses_redis") { (messagingServiceManager.service is Redis).toString() })
            metrics.addCustomChart(SimplePie("uses_rabbitmq") { (messagingServiceManager.service is RabbitMQ).toString() })
        }
    }

    fun disable() {
        // Tasks and event handlers are stopped first so none of them touch the caches and storage
        // that are reloaded and closed below.
        bootstrap.scheduler.cancelAllTasks()

        bootstrap.proxy.eventManager.unregisterListeners(bootstrap)

        APIRegistrationUtil.unregisterProvider()

        if (::permissionManager.isInitialized) {
            permissionManager.onDisable()
        }

        extensionManager.disable()

        if (::pluginHookManager.isInitialized) {
            // Only an enabled LuckPerms hook is unregistered, and the cast requires it to be an
            // NMLuckPermsHook.
            val luckPermsHook = pluginHookManager.luckPermsHook
            luckPermsHook.filter(LuckPermsHook::isEnabled)
                .ifPresent { (it as NMLuckPermsHook).unregisterRegisteredCalculators() }
        }

        val cachedPlayers = cacheManager.cachedPlayers
        val cachedSessions = cacheManager.cachedSessions
        // A failed reload is only printed, so shutdown still goes on to close messaging and
        // storage.
        try {
            cachedPlayers.reload()
            cachedSessions.reload()
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }

        if (isRedisBungee) {
            isRedisBungee = false
        }

        // Messaging is closed before storage.
        messagingServiceManager.closeService()

        try {
            storage.close()
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    private fun registerPreListeners() {
        CacheModuleReloadedListener(this)
        ServerManagerListener(this)
    }

    override fun doesServerExist(serverName: String): Boolean {
        // True when the proxy's getServer returns a present Optional for this name.
        return bootstrap.proxy.getServer(serverName).isPresent
    }

    /**
     * Maps each connected player's UUID to their username, or returns an empty map for an unknown
     * server.
     */
    override fun getPlayersOnServer(serverName: String): Map<UUID, String> {
        val server = bootstrap.proxy.getServer(serverName)
        return server.map { registeredServer ->
            registeredServer.playersConnected.associate { it.uniqueId to it.username }
        }.orElse(emptyMap())
    }

    /**
     * Rebuilt from the proxy's server list on every access; identical names collapse in the Set.
     */
    override val allServerNames: Set<String> get() {
        return bootstrap.proxy.allServers.map { it.serverInfo.name }.toSet()
    }

    override fun registerCommand(nmCommand: NMCommand) {
        // An NMCommand that is not also a Velocity Command is skipped without error.
        if (nmCommand is Command) {
            val commandManager = bootstrap.proxy.commandManager
            // Aliases are spread into the vararg, and the command is owned by bootstrap.
            val commandMeta = commandManager.metaBuilder(nmCommand.commandName)
                .aliases(*nmCommand.commandAliases.toTypedArray())
                .plugin(bootstrap)
                .build()
            commandManager.register(commandMeta, nmCommand)
        }
    }

    override fun unregisterCommand(nmCommand: NMCommand) {
        unregisterCommand(nmCommand.commandName)
    }

    /**
     * The possibly null name is passed straight to Velocity's command manager.
     */
    fun unregisterCommand(commandName: String?) {
        bootstrap.proxy.commandManager.unregister(commandName)
    }

    fun isCommandRegistered(commandName: String?): Boolean {
        return bootstrap.proxy.commandManager.hasCommand(commandName)
    }

    /**
     * Resolved relative to the process working directory.
     */
    override fun getPluginsFolder(): File = File("plugins")

    override fun executeConsoleCommand(command: String?) {
        // Queued asynchronously as the console; this returns without waiting for the command to
        // finish.
        bootstrap.proxy.commandManager.executeAsync(bootstrap.proxy.consoleCommandSource, command)
    }

    override fun registerListeners(vararg listeners: Any) {
        for (listener in listeners) {
            registerListener(listener)
        }
    }

    override fun registerListener(listeners: Any) {
        // Everything is registered under bootstrap, which lets disable remove all listeners with
        // one unregisterListeners(bootstrap) call.
        bootstrap.proxy.eventManager.register(bootstrap, listeners)
    }

    @Deprecated(
        message = "Use Components instead of Strings.",
        replaceWith = ReplaceWith(
            expression = "s?.formatColorCodes()",
            imports = ["nl.rensavik.networkmanager.api.utils.formatColorCodes"]
        )
    )
    /**
     * Returns its input unchanged.
     */
    override fun format(s: String?): String? {
        return s
    }

    private fun registerListeners() {
        this.registerListeners(
            ChatListener(this),
            CommandListener(this),
            LoginListener(this),
            PingListener(this),
            ServerConnectListener(this),
            ServerSwitchListener(this),
            KickListener(this)
        )

        // The PartyAndFriends listener is registered only when that plugin is enabled.
        if (isPluginEnabled("PartyAndFriends")) {
            this.registerListeners(PartyAndFriendsListener(this))
            logger.info("Hooked into PartyAndFriends!")
        }

        // These listeners are only constructed here, each receiving the plugin, with no
        // registerListeners call for them in this method.
        NotificationListener(this)
        TicketListener(this)
        NMAdminChatListener(this)
        NMStaffChatListener(this)
        NMPunishmentListener(this)
        NMFilterListener(this)
        NMChatListener(this)
        NMLogListener(this)
        NMCommandBlockerListener(this)
        NMChatLockListener(this)
    }

    private fun initMessagingServiceManager() {
        messagingServiceManager.init()
        messagingServiceManager.registerHandlers(
            PlaySoundMessageHandler(this),
            ChatLockMessageHandler(this)
        )
        // The global chat handler is added only when plugin messaging, rather than Redis or
        // RabbitMQ, backs the service.
        if (messagingServiceManager.service is PluginMessaging) {
            messagingServiceManager.registerHandlers(GlobalChatMessageHandler(this))
        }
    }

    private fun initPluginHookManager() {
        // Assigned before init, so even if init throws NoClassDefFoundError, which is swallowed,
        // disable's isInitialized check still passes.
        pluginHookManager = NMPluginHookManager(this)
        try {
            pluginHookManager.init()
        } catch (ex: NoClassDefFoundError) {
            // ignored
        }
    }

    companion object {
        /**
         * Set in load; reading it before load throws UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: NMVelocityPlugin
    }
}
