/*
 * Moves proxy chat into admin chat and filters admin chat messages before they are delivered.
 * onPlayerChat uses a per-player toggle or a configured prefix to decide whether a line belongs to
 * admin chat. If it does, it cancels the chat event and posts an AdminChatEvent with the prefix
 * stripped. onAdminChat handles that same event and runs the enabled filters in turn, rewriting
 * event.message as it goes. It then either cancels the event or passes the resulting text to the
 * chat manager for delivery.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.AdminChatEvent
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.values.Command
import nl.rensavik.networkmanager.api.values.Setting

class NMAdminChatListener(private val plugin: NetworkManagerPlugin) {
    /**
     * Needed together with the admin chat toggle; the shortcut path checks a separate permission
     * instead.
     */
    private val basePermission = "networkmanager.command.adminchat"

    init {
        plugin.eventBus.subscribe(PlayerChatEvent::class.java) { onPlayerChat(it) }
        plugin.eventBus.subscribe(AdminChatEvent::class.java) { onAdminChat(it) }
    }

    /**
     * Fetched from the cache manager on every access, so handlers use whichever CachedValues the
     * manager holds at call time.
     */
    private val cachedValues: CachedValues
        get() = plugin.cacheManager.cachedValues

    private fun onPlayerChat(event: PlayerChatEvent) {
        val player = event.player
        // When admin chat is turned off, neither the toggle nor the shortcut diverts messages.
        if (!cachedValues.getBoolean(Command.ADMINCHAT_ENABLED)) return

        val shortcut = cachedValues.getString(Setting.ADMINCHAT_SHORTCUT)

        // Because && binds tighter than ||, this reads as (toggle on and base permission) or
        // (usable shortcut, shortcut permission and a message starting with it). A shortcut of
        // "disabled", in any letter case, turns the prefix path off.
        if (player.playerSettings.isAdminChat && player.hasPermission(basePermission) || shortcut.isNotEmpty() && !shortcut.equals("disabled", ignoreCase = true) && player.hasPermission("networkmanager.adminchat.shortcut") && event.message.startsWith(shortcut)) {
            // Removes the shortcut only when the message starts with it; an empty shortcut
            // leaves the message unchanged.
            val message = event.message.removePrefix(shortcut)
            // A message that is only the shortcut, such as "#" with shortcut "#", becomes empty
            // and stays in normal chat without being cancelled.
            if (message.isEmpty()) return
            // Cancelled before posting, so the player chat event ends up cancelled whatever the
            // admin chat handlers decide.
            event.isCancelled = true
            val adminChatEvent = AdminChatEvent(player, message)
            plugin.eventBus.post(adminChatEvent)
            if (adminChatEvent.isCancelled) return
        }
    }

    /**
     * Filters run swear, caps, spam, then advertising, and later ones see text rewritten by
     * earlier ones. A cancelled FilterEvent lets the message through as it is now and skips the
     * remaining filters.
     */
    private fun onAdminChat(event: AdminChatEvent) {
        val sender = event.sender
        val message = event.message
        if (cachedValues.getBoolean(Setting.ANTISWEAR_ADMINCHAT)) {
            val result = plugin.chatManager.filterSwearWords(sender, message)
            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(sender, FilterType.SWEAR, message)
                plugin.eventBus.post(filterEvent)
                // Swear runs first, so event.message here still equals the original text.
                if (filterEvent.isCancelled) return plugin.chatManager.sendAdminChatMessage(sender, event.message)
            }

            // A blocked message is dropped: the event is cancelled and nothing is sent.
            if (result.blocked) {
                event.isCancelled = true
                return
            }

            result.replacement?.let { event.message = it }
        }

        if (cachedValues.getBoolean(Setting.ANTICAPS_ADMINCHAT)) {
            // Reads event.message, so it checks text the swear filter may already have rewritten.
            val result = plugin.chatManager.filterCaps(sender, event.message)
            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(sender, FilterType.CAPS, event.message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return plugin.chatManager.sendAdminChatMessage(sender, event.message)
            }

            if (result.blocked) {
                event.isCancelled = true
                return
            }
            result.replacement?.let { event.message = it }
        }

        // Spam and advertising checks only detect and never rewrite. A hit either sends the
        // current text, if the FilterEvent was cancelled, or cancels the admin chat event.
        if (cachedValues.getBoolean(Setting.ANTISPAM_ADMINCHAT) && plugin.chatManager.checkSpam(sender, event.message)) {
            val filterEvent = FilterEvent(sender, FilterType.SPAM, event.message)
            plugin.eventBus.post(filterEvent)
            if (filterEvent.isCancelled) return plugin.chatManager.sendAdminChatMessage(sender, event.message)

            event.isCancelled = true
            return
        }

        if (cachedValues.getBoolean(Setting.ANTIAD_ADMINCHAT) && plugin.chatManager.checkAdvertisement(sender, event.message)) {
            val filterEvent = FilterEvent(sender, FilterType.ADVERTISE, event.message)
            plugin.eventBus.post(filterEvent)
            if (filterEvent.isCancelled) return plugin.chatManager.sendAdminChatMessage(sender, event.message)

            event.isCancelled = true
            return
        }

        // Send the filtered message, not the original one
        plugin.chatManager.sendAdminChatMessage(sender, event.message)
    }
}
