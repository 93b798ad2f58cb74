package nl.rensavik.networkmanager.api.manager.chat

import nl.rensavik.networkmanager.api.models.player.Player

interface ChatManager {
    /**
     * Chat locks are kept per server name; "all" is the network-wide lock.
     */
    fun isChatLocked(server: String? = "all"): Boolean
    /**
     * False when the chat was already locked.
     */
    fun lockChat(server: String = "all"): Boolean
    /**
     * False when the chat was not locked.
     */
    fun unlockChat(server: String = "all"): Boolean
    fun lockedChats(): Set<String>
    fun sendAdminChatMessage(sender: Player, message: String)
    fun sendStaffChatMessage(sender: Player, message: String)
    fun applyAntiFlood(player: Player, message: String): String
    /**
     * True when the message advertises and must be blocked.
     */
    fun checkAdvertisement(player: Player, message: String): Boolean
    /**
     * True when the message is spam and must be blocked.
     */
    fun checkSpam(player: Player, message: String): Boolean
    fun filterCaps(player: Player, message: String): FilterResult
    fun filterSwearWords(player: Player, message: String): FilterResult
}
