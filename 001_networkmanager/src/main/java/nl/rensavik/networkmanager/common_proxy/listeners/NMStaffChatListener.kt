/*
 * Moves proxy chat into staff chat and filters staff chat messages before they are delivered. Each
 * instance subscribes both handlers to the plugin event bus. A player chat message that qualifies
 * is cancelled from public chat and posted again as a StaffChatEvent on the same bus. The staff
 * chat handler then runs the swear, caps, spam and advertisement filters in that order, each
 * switched on by its own setting, before chatManager sends the message.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent
import nl.rensavik.networkmanager.api.event.events.StaffChatEvent
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.values.Command
import nl.rensavik.networkmanager.api.values.Setting

class NMStaffChatListener(private val plugin: NetworkManagerPlugin) {
    private val basePermission = "networkmanager.command.staffchat"

    init {
        plugin.eventBus.subscribe(PlayerChatEvent::class.java, this::onPlayerChat)
        plugin.eventBus.subscribe(StaffChatEvent::class.java, this::onStaffChat)
    }

    /**
     * Fetched through the plugin on every access rather than stored, so each check reads whatever
     * cachedValues the cache manager holds at that moment.
     */
    private val cachedValues: CachedValues
        get() = plugin.cacheManager.cachedValues

    internal fun onPlayerChat(event: PlayerChatEvent) {
        val player = event.player
        if (!cachedValues.getBoolean(Command.STAFFCHAT_ENABLED)) return
        val shortcut = cachedValues.getString(Setting.STAFFCHAT_SHORTCUT)
        // There are two routes: staff chat toggled on together with the base permission, or a
        // message starting with the shortcut. An empty shortcut, or "disabled" in any letter case,
        // turns off the shortcut route.
        if ((player.playerSettings.isStaffChat && player.hasPermission(basePermission)) || (shortcut.isNotEmpty() && !shortcut.equals("disabled", true) && player.hasPermission("networkmanager.staffchat.shortcut") && event.message.startsWith(
                shortcut
            ))
        ) {
            // The prefix is stripped in both routes. With shortcut "#", the message "#hi" becomes
            // "hi", while "#" alone becomes empty and returns without cancelling, so it stays in
            // public chat.
            val message = event.message.removePrefix(shortcut)
            if (message.isEmpty()) return
            event.isCancelled = true
            val staffChatEvent = StaffChatEvent(player, message)
            plugin.eventBus.post(staffChatEvent)
            if (staffChatEvent.isCancelled) return
        }
    }

    @Suppress("DuplicatedCode")
    internal fun onStaffChat(event: StaffChatEvent) {
        val sender = event.sender
        val message = event.message

        // Antiswear
        if (cachedValues.getBoolean(Setting.ANTISWEAR_STAFFCHAT)) {
            val result = plugin.chatManager.filterSwearWords(sender, message)
            // A FilterEvent is posted only when the filter would act. If a listener cancels it,
            // the handler returns here, so the message is neither replaced nor sent.
            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(sender, FilterType.SWEAR, message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return
            }
            if (result.blocked) {
                event.isCancelled = true
                return
            }
            if (result.replacement != null) {
                // Writing the replacement back to event.message means the later filters and the
                // final send see the censored text.
                event.message = result.replacement!!
            }
        }

        // Anticaps
        if (cachedValues.getBoolean(Setting.ANTICAPS_STAFFCHAT)) {
            // Reads event.message instead of the local copy, so it checks the text after any swear
            // replacement.
            val result = plugin.chatManager.filterCaps(sender, event.message)
            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(sender, FilterType.CAPS, event.message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return
            }
            if (result.blocked) {
                event.isCancelled = true
                return
            }
            if (result.replacement != null) {
                event.message = result.replacement!!
            }
        }

        // Antispam
        if (cachedValues.getBoolean(Setting.ANTISPAM_STAFFCHAT)) {
            // Spam and advertisement checks have no replacement: a detection always ends the
            // handler, either cancelling the staff event or returning early when the FilterEvent
            // was cancelled.
            if (plugin.chatManager.checkSpam(sender, event.message)) {
                val filterEvent = FilterEvent(sender, FilterType.SPAM, event.message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return
                event.isCancelled = true
                return
            }
        }

        // AntiAD
        if (cachedValues.getBoolean(Setting.ANTIAD_STAFFCHAT)) {
            if (plugin.chatManager.checkAdvertisement(sender, event.message)) {
                val filterEvent = FilterEvent(sender, FilterType.ADVERTISE, event.message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return
                event.isCancelled = true
                return
            }
        }
        // Reached only when no enabled filter blocked the message or had its FilterEvent
        // cancelled.
        plugin.chatManager.sendStaffChatMessage(sender, event.message)
    }
}
