/*
 * Picks one messaging backend from the plugin config, starts it, and keeps a map from route to
 * handler. Construction publishes the object as the process-wide instance that
 * MessagingHandler.send reaches through the companion, alongside the shared Gson. init() must run
 * before the service is used: it assigns the service, calls its init, then registers the built-in
 * handlers. Routes come from class names, and lookups go either by route string or by exact
 * handler class.
 */
package nl.rensavik.networkmanager.common.messaging

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.UUID

import kotlin.reflect.KClass
import kotlin.reflect.cast

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

import nl.rensavik.networkmanager.api.models.announcements.Announcement
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.tags.Tag
import nl.rensavik.networkmanager.common.messaging.handlers.AdminChatMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.AnnounceCommandHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ClearChatMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ExecuteCommandHandler
import nl.rensavik.networkmanager.common.messaging.handlers.HelpOPAlertHandler
import nl.rensavik.networkmanager.common.messaging.handlers.LoadUnloadPlayerMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.MsgMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.NotifyStaffMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.NotifyStaffTranslatableMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.PlayerConnectServerGroupMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.PlayerConnectServerMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.PlayerPunishmentMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadModuleMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPermissionGroupsMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPermissionPlayerMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPermissionPlayersMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPlayerMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.StaffChatMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.TagsMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.TestMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.UpdatePlayerMessageHandler
import nl.rensavik.networkmanager.common.messaging.pluginmessaging.IPluginMessagingService
import nl.rensavik.networkmanager.common.messaging.rabbitmq.RabbitMQ
import nl.rensavik.networkmanager.common.messaging.redis.Redis
import nl.rensavik.networkmanager.common.models.announcements.NMAnnouncement
import nl.rensavik.networkmanager.common.models.punishments.NMPunishment
import nl.rensavik.networkmanager.common.models.tags.NMTag
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.utils.InterfaceSerializer
import nl.rensavik.networkmanager.common.utils.UUIDTypeAdapter

class MessagingServiceManager(private val plugin: NetworkManagerPluginBase) {

    /**
     * Assigned only by init(); reading it earlier throws, which is why closeService checks
     * hasService first.
     */
    lateinit var service: MessagingService
    /**
     * Keyed by route; a second handler whose simple class name lowercases to the same route
     * replaces the first.
     */
    private val handlers: MutableMap<String, MessagingHandler<*>> = HashMap()

    init {
        // Each construction overwrites the shared instance, so the most recently built manager is
        // the one handlers send through. Calling getInstance before any construction throws,
        // because the field is lateinit.
        instance = this
    }

    companion object {
        private lateinit var instance: MessagingServiceManager

        @JvmStatic
        fun getInstance() = instance

        /**
         * HTML escaping is off so characters such as <, > and & stay literal in the JSON, which
         * keeps MiniMessage-formatted text intact. Fields declared as Tag, Punishment or
         * Announcement get an adapter built from their NM class. The Adventure populator adds
         * Component adapters to the same builder.
         */
        val gson: Gson = GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(Tag::class.java, InterfaceSerializer.interfaceSerializer(NMTag::class.java))
            .registerTypeAdapter(Punishment::class.java, InterfaceSerializer.interfaceSerializer(NMPunishment::class.java))
            .registerTypeAdapter(Announcement::class.java, InterfaceSerializer.interfaceSerializer(NMAnnouncement::class.java))
            .let { GsonComponentSerializer.gson().populator().apply(it) }
            .registerTypeAdapter(UUID::class.java, UUIDTypeAdapter())
            .create()
    }

    fun init() {
        service = with(plugin.configSettings) {
            // RabbitMQ wins when both brokers are enabled. With neither enabled, the plugin's own
            // messaging service is used, and the cast throws if it is not an
            // IPluginMessagingService.
            when {
                rabbitMQEnabled -> RabbitMQ(plugin)
                redisEnabled -> Redis(plugin)
                else -> plugin.pluginMessagingService as IPluginMessagingService
            }
        }
        plugin.logger.info("Initializing Messaging Service... [${service::class.java.simpleName}]")
        service.init()

        // Handlers are registered only after service.init() returns, so routeExists and
        // getHandler(route) report nothing until this step.
        registerHandlers()
    }

    private fun registerHandlers() = registerHandlers(
        ExecuteCommandHandler(plugin),
        HelpOPAlertHandler(plugin),
        NotifyStaffMessageHandler(plugin),
        NotifyStaffTranslatableMessageHandler(plugin),
        PlayerConnectServerGroupMessageHandler(plugin),
        PlayerConnectServerMessageHandler(plugin),
        PlayerPunishmentMessageHandler(plugin),
        ReloadPermissionGroupsMessageHandler(plugin),
        ReloadPermissionPlayerMessageHandler(plugin),
        ReloadPermissionPlayersMessageHandler(plugin),
        ReloadPlayerMessageHandler(plugin),
        ReloadModuleMessageHandler(plugin),
        UpdatePlayerMessageHandler(plugin),
        StaffChatMessageHandler(plugin),
        MsgMessageHandler(plugin),
        AdminChatMessageHandler(plugin),
        LoadUnloadPlayerMessageHandler(plugin),
        ClearChatMessageHandler(plugin),
        AnnounceCommandHandler(plugin),
        TagsMessageHandler(plugin),
        TestMessageHandler(plugin)
    )

    fun registerHandlers(vararg handlers: MessagingHandler<*>) {
        handlers.forEach(::registerHandler)
    }

    // The route of a handler is its lowercased simple class name.
    fun registerHandler(handler: MessagingHandler<*>) {
        // Example: StaffChatMessageHandler becomes staffchatmessagehandler. Kotlin's lowercase()
        // uses the root locale, so the route does not depend on the server's locale.
        handler.route = handler::class.java.simpleName.lowercase()
        handlers[handler.route] = handler
    }

    /**
     * Takes the handler's route back, e.g. when the extension that registered it is unloaded; a
     * handler that was never registered (and has no route) is left as it is.
     */
    fun unregisterHandler(handler: MessagingHandler<*>) {
        // Removes the first entry whose value equals the handler; the handler's route field keeps
        // its old value.
        handlers.values.remove(handler)
    }

    // Throws when no handler of the given class is registered.
    fun <T : Any> getHandler(clazz: KClass<T>): T {
        // Matches the exact runtime class, so a subclass of clazz is not found.
        val res = handlers.values.firstOrNull { it::class == clazz }
        return clazz.cast(res)
    }

    fun <T> getHandler(clazz: Class<T>): T? {
        // Java's Class.cast passes null through, so this overload returns null instead of throwing
        // when nothing matches.
        val res = handlers.values.firstOrNull { it.javaClass == clazz }
        return clazz.cast(res)
    }

    /**
     * Exact, case-sensitive lookup; registered routes are all lowercase, so the caller must pass
     * the lowercased class name.
     */
    fun getHandler(route: String): MessagingHandler<*>? = handlers[route]

    fun routeExists(route: String): Boolean = handlers.containsKey(route)

    fun closeService() {
        // Does nothing if init() never assigned a service.
        if (hasService()) service.close()
    }

    fun hasService() = ::service.isInitialized
}
