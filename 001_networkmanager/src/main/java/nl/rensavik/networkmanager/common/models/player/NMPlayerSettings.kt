package nl.rensavik.networkmanager.common.models.player

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.player.PlayerSettings

class NMPlayerSettings : PlayerSettings {
    /**
     * With this default map, a null uuid makes containsKey throw NullPointerException, and a null
     * name cannot be stored.
     */
    private var ignoredPlayers: MutableMap<UUID, String> = ConcurrentHashMap()
    private var isNotify = true
    private var isMsg = true
    private var isStaffChat = false
    private var isAdminChat = false
    private var isSocialSpy = false
    private var isCommandSpy = false
    private var hideFromPlaytimeTop = false
    private var partyChat = false
    private var notifyStaffChat = true
    private var notifyAdminChat = true
    private var isUpdate = false

    /**
     * Returns the live map rather than a copy, so callers that change it change these settings.
     */
    override fun getIgnoredPlayers(): MutableMap<UUID, String> {
        return ignoredPlayers
    }

    /**
     * Keeps the given map by reference. Later changes by the caller show up here, and the map need
     * not be concurrent.
     */
    fun setIgnoredPlayers(ignoredPlayers: MutableMap<UUID, String>) {
        this.ignoredPlayers = ignoredPlayers
    }

    override fun isNotify(): Boolean {
        return isNotify
    }

    override fun setNotify(isNotify: Boolean) {
        this.isNotify = isNotify
    }

    override fun isMsg(): Boolean {
        return isMsg
    }

    override fun setMsg(isMsg: Boolean) {
        this.isMsg = isMsg
    }

    override fun isStaffChat(): Boolean {
        return isStaffChat
    }

    override fun setStaffChat(isStaffChat: Boolean) {
        this.isStaffChat = isStaffChat
    }

    override fun isAdminChat(): Boolean {
        return isAdminChat
    }

    override fun setAdminChat(isAdminChat: Boolean) {
        this.isAdminChat = isAdminChat
    }

    override fun isSocialSpy(): Boolean {
        return isSocialSpy
    }

    override fun setSocialSpy(isSocialSpy: Boolean) {
        this.isSocialSpy = isSocialSpy
    }

    override fun isCommandSpy(): Boolean {
        return isCommandSpy
    }

    override fun setCommandSpy(isCommandSpy: Boolean) {
        this.isCommandSpy = isCommandSpy
    }

    override fun getHideFromPlaytimeTop(): Boolean {
        return hideFromPlaytimeTop
    }

    override fun setHideFromPlaytimeTop(hideFromPlaytimeTop: Boolean) {
        this.hideFromPlaytimeTop = hideFromPlaytimeTop
    }

    override fun getPartyChat(): Boolean {
        return partyChat
    }

    override fun setPartyChat(partyChat: Boolean) {
        this.partyChat = partyChat
    }

    override fun getNotifyStaffChat(): Boolean {
        return notifyStaffChat
    }

    override fun setNotifyStaffChat(notifyStaffChat: Boolean) {
        this.notifyStaffChat = notifyStaffChat
    }

    override fun getNotifyAdminChat(): Boolean {
        return notifyAdminChat
    }

    override fun setNotifyAdminChat(notifyAdminChat: Boolean) {
        this.notifyAdminChat = notifyAdminChat
    }

    override fun isUpdate(): Boolean {
        return isUpdate
    }

    override fun setUpdate(isUpdate: Boolean) {
        this.isUpdate = isUpdate
    }

    override fun isPlayerIgnored(uuid: UUID?): Boolean {
        // Behaves the same as the Player overload below, but the caller supplies the uuid
        // directly.
        return getIgnoredPlayers().containsKey(uuid)
    }

    override fun isPlayerIgnored(player: Player): Boolean {
        return getIgnoredPlayers().containsKey(player.uuid)
    }

    override fun addIgnoredPlayer(player: Player) {
        // Ignoring an already ignored player keeps one entry and overwrites the stored name with
        // the current one.
        getIgnoredPlayers()[player.uuid] = player.name
    }

    override fun removeIgnoredPlayer(player: Player) {
        // Removing a player who is not ignored leaves the map unchanged.
        getIgnoredPlayers().remove(player.uuid)
    }
}
