/*
 * Keeps a UUID-keyed cache of proxy players, backed by the players DAO, plus the console sender.
 * To load a player, onLogin or loadPlayer reads a document from storage and posts PlayerLoadEvent.
 * It then builds an NMPlayer via getPlayerFromDBDocument, puts it into the shared players map and
 * posts PlayerLoadedEvent. If storage has no document, nothing is cached or posted and null is
 * returned. Saving writes cached players back through the DAO, and console must be set by
 * setupConsole before it is read.
 */
package nl.rensavik.networkmanager.velocity.models.player

import nl.rensavik.networkmanager.api.event.events.player.PlayerLoadEvent
import nl.rensavik.networkmanager.api.event.events.player.PlayerLoadedEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.DBDocument
import nl.rensavik.networkmanager.common.messaging.data.PlayerUpdateData
import nl.rensavik.networkmanager.common.messaging.handlers.UpdatePlayerMessageHandler
import nl.rensavik.networkmanager.common.modules.CachedPlayersBase
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.sender.NMSender
import java.util.UUID

class NMCachedPlayers(private val networkManager: NMVelocityPlugin) : CachedPlayersBase(networkManager) {
    /**
     * Reading this before setupConsole has run throws UninitializedPropertyAccessException.
     */
    override lateinit var console: NMSender

    /**
     * Calling this again replaces the existing console sender with a new wrapper.
     */
    fun setupConsole() {
        val consoleCommandSource = networkManager.bootstrap.proxy.consoleCommandSource
        console = NMSender(this.networkManager, consoleCommandSource)
    }

    /**
     * Only uuid and username are read here; the base class copies the remaining fields, with false
     * as its flag. A malformed uuid string makes UUID.fromString throw IllegalArgumentException.
     */
    override fun getPlayerFromDBDocument(dbDocument: DBDocument): NMPlayer {
        val uuid = UUID.fromString(dbDocument.getString("uuid"))
        val player = NMPlayer(this.networkManager, uuid, dbDocument.getString("username"))
        applyDBDocumentToPlayer(dbDocument, player, false)

        return player
    }

    @Throws(Exception::class)
    fun createPlayer(player: NMPlayer) {
        networkManager.debug("Starting the creation of player: ${player.uuid}")
        val start = System.currentTimeMillis()

        houseKeeper.registerUsage(player.uuid)

        this.networkManager.storage.dao.playersDao.insertPlayer(player)

        networkManager.debug("Creating player: ${player.uuid} took ${System.currentTimeMillis() - start}ms")
    }

    /**
     * Same path as loadPlayer, except that both events get true as their second argument. The
     * player is in the players map before PlayerLoadedEvent is posted.
     */
    override fun onLogin(playerUUID: UUID): NMPlayer? {
        val time = System.currentTimeMillis()
        this.networkManager.debug("&c|  &7Loading player &c$playerUUID")
        houseKeeper.registerUsage(playerUUID)

        var result: NMPlayer? = null
        val dbResult = this.networkManager.storage.dao.playersDao.getPlayer(playerUUID)
        // Only the first document of the result is used.
        if (dbResult.hasNext()) {
            val dbDocument = dbResult.next()
            this.networkManager.eventBus.post(PlayerLoadEvent(playerUUID, true))

            result = getPlayerFromDBDocument(dbDocument)
            this.players[playerUUID] = result
            this.networkManager.eventBus.post(PlayerLoadedEvent(result, true))
        }
        this.networkManager.debug("&c|  &7Loading player &c$playerUUID &7took &c${System.currentTimeMillis() - time}ms&7.")
        this.networkManager.debug("&c|  &7Returning player &c$playerUUID")
        return result
    }

    override fun loadPlayer(uuid: UUID): NMPlayer? {
        val time = System.currentTimeMillis()
        this.networkManager.debug("&c|  &7Loading player &c$uuid")
        houseKeeper.registerUsage(uuid)

        var result: NMPlayer? = null
        val dbResult = this.networkManager.storage.dao.playersDao.getPlayer(uuid)
        if (dbResult.hasNext()) {
            val dbDocument = dbResult.next()
            this.networkManager.eventBus.post(PlayerLoadEvent(uuid))

            result = getPlayerFromDBDocument(dbDocument)
            this.players[uuid] = result
            this.networkManager.eventBus.post(PlayerLoadedEvent(result))
        }
        this.networkManager.debug("&c|  &7Loading player &c$uuid &7took &c${System.currentTimeMillis() - time}ms&7.")
        this.networkManager.debug("&c|  &7Returning player &c$uuid")
        return result
    }

    /**
     * Writes the cached player to storage rather than reading it, and does nothing for a UUID that
     * is not cached. Both update flags are cleared only when updatePlayer returns true, so a
     * failed write leaves them set.
     */
    override fun reloadPlayer(uuid: UUID, sameThread: Boolean) {
        val player = this.getIfLoaded(uuid) ?: return

        networkManager.scheduler.runAsync({
            val result = this.networkManager.storage.dao.playersDao.updatePlayer(player)
            if (result) {
                player.isUpdate = false
                player.playerSettings.isUpdate = false
            }
        }, sameThread)
    }

    /**
     * The first call also creates the console; every call then writes all cached players in one
     * DAO call on the calling thread.
     */
    override fun reload() {
        if (!this::console.isInitialized) setupConsole()

        this.networkManager.storage.dao.playersDao.updatePlayers(players.values)
    }

    /**
     * Unlike reloadPlayer, this accepts players that are not cached and leaves their update flags
     * untouched.
     */
    override fun savePlayer(player: Player, sameThread: Boolean) {
        networkManager.scheduler.runAsync({ networkManager.storage.dao.playersDao.updatePlayer(player) }, sameThread)
    }

    /**
     * Returns silently when no messaging service exists. Otherwise it sends a LASTLOGIN update
     * carrying the player's lastlogin and this proxy's server id.
     */
    fun sendUpdatePlayerLastLogin(player: Player) {
        if (!networkManager.messagingServiceManager.hasService()) return

        this.networkManager.messagingServiceManager.getHandler(UpdatePlayerMessageHandler::class).send(
            PlayerUpdateData(
                player.uuid,
                PlayerUpdateData.Type.LASTLOGIN,
                player.lastlogin,
                this.networkManager.bootstrap.serverId
            )
        )
        this.networkManager.debug("&c|  &7Sent a Player last login reload notification")
    }
}
