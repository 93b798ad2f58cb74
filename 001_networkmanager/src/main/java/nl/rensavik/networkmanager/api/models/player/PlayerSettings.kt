/*
 * Per-player toggles for notifications, private messages, staff and admin chat, social and command
 * spy, party chat and playtime top, plus the ignore list kept by uuid together with each ignored
 * player's name.
 */
package nl.rensavik.networkmanager.api.models.player

import java.util.UUID

interface PlayerSettings {
    /**
     * Ignored players by uuid, with their name.
     */
    val ignoredPlayers: MutableMap<UUID, String>
    var isNotify: Boolean
    var isMsg: Boolean
    var isStaffChat: Boolean
    var isAdminChat: Boolean
    var isSocialSpy: Boolean
    var isCommandSpy: Boolean
    var hideFromPlaytimeTop: Boolean
    var partyChat: Boolean
    var notifyStaffChat: Boolean
    var notifyAdminChat: Boolean
    var isUpdate: Boolean

    /**
     * Accepts a null uuid, and the Player overload accepts a Player.
     */
    fun isPlayerIgnored(uuid: UUID?): Boolean
    fun isPlayerIgnored(player: Player): Boolean
    fun addIgnoredPlayer(player: Player)
    fun removeIgnoredPlayer(player: Player)
}
