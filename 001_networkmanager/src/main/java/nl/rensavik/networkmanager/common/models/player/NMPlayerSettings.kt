package nl.rensavik.networkmanager.common.models.player

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.player.PlayerSettings

class NMPlayerSettings : PlayerSettings {
    /**
     * With this default map, a null uuid makes containsKey throw NullPointerException, and a null
     * name cannot be stored. Reading returns the live map rather than a copy, so callers that
     * change it change these settings; setting keeps the given map by reference, and it need not
     * be concurrent.
     */
    override var ignoredPlayers: MutableMap<UUID, String> = ConcurrentHashMap()
    override var isNotify = true
    override var isMsg = true
    override var isStaffChat = false
    override var isAdminChat = false
    override var isSocialSpy = false
    override var isCommandSpy = false
    override var hideFromPlaytimeTop = false
    override var partyChat = false
    override var notifyStaffChat = true
    override var notifyAdminChat = true
    override var isUpdate = false

    override fun isPlayerIgnored(uuid: UUID?): Boolean {
        // Behaves the same as the Player overload below, but the caller supplies the uuid
        // directly.
        return ignoredPlayers.containsKey(uuid)
    }

    override fun isPlayerIgnored(player: Player): Boolean {
        return ignoredPlayers.containsKey(player.uuid)
    }

    override fun addIgnoredPlayer(player: Player) {
        // Ignoring an already ignored player keeps one entry and overwrites the stored name with
        // the current one.
        ignoredPlayers[player.uuid] = player.name
    }

    override fun removeIgnoredPlayer(player: Player) {
        // Removing a player who is not ignored leaves the map unchanged.
        ignoredPlayers.remove(player.uuid)
    }
}
