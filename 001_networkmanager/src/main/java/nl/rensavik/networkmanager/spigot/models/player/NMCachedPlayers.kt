package nl.rensavik.networkmanager.spigot.models.player

import java.util.UUID
import nl.rensavik.networkmanager.api.event.events.player.PlayerLoadEvent
import nl.rensavik.networkmanager.api.event.events.player.PlayerLoadedEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.DBDocument
import nl.rensavik.networkmanager.common.modules.CachedPlayersBase
import nl.rensavik.networkmanager.spigot.NetworkManager
import nl.rensavik.networkmanager.spigot.models.sender.NMSender

/**
 * The players of the network as this server knows them. The proxy creates their rows when they
 * first join the network; the server only loads them.
 */
class NMCachedPlayers(private val networkManager: NetworkManager) : CachedPlayersBase(networkManager) {
    /**
     * Set up by the first reload, which needs the languages loaded.
     */
    override lateinit var console: NMSender

    override fun getPlayerFromDBDocument(dbDocument: DBDocument): NMPlayer {
        val uuid = UUID.fromString(dbDocument.getString("uuid"))
        val player = NMPlayer(networkManager, uuid, dbDocument.getString("username"))
        applyDBDocumentToPlayer(dbDocument, player, false)
        return player
    }

    /**
     * As loadPlayer, with both load events flagged as a login.
     */
    override fun onLogin(playerUUID: UUID): NMPlayer? = load(playerUUID, true)

    override fun loadPlayer(uuid: UUID): NMPlayer? = load(uuid, false)

    /**
     * Null, without events, when the player is not in storage.
     */
    private fun load(uuid: UUID, login: Boolean): NMPlayer? {
        val time = System.currentTimeMillis()
        networkManager.debug("&c|  &7Loading player &c$uuid")
        houseKeeper.registerUsage(uuid)

        var result: NMPlayer? = null
        val dbResult = networkManager.storage.dao.playersDao.getPlayer(uuid)
        if (dbResult.hasNext()) {
            val dbDocument = dbResult.next()
            networkManager.eventBus.post(PlayerLoadEvent(uuid, login))

            result = getPlayerFromDBDocument(dbDocument)
            // Cached before PlayerLoadedEvent is posted, so listeners already find the player.
            players[uuid] = result
            networkManager.eventBus.post(PlayerLoadedEvent(result, login))
        }
        networkManager.debug("&c|  &7Loading player &c$uuid &7took &c${System.currentTimeMillis() - time}ms&7.")
        return result
    }

    override fun reloadPlayer(uuid: UUID, sameThread: Boolean) {
        val player = getIfLoaded(uuid) ?: return
        networkManager.scheduler.runAsync({
            if (networkManager.storage.dao.playersDao.updatePlayer(player)) {
                player.isUpdate = false
                player.playerSettings.isUpdate = false
            }
        }, sameThread)
    }

    /**
     * Sets the console up on first use and writes the loaded players that have changes.
     */
    override fun reload() {
        if (!this::console.isInitialized) console = NMSender(networkManager)
        networkManager.storage.dao.playersDao.updatePlayers(players.values)
    }

    override fun savePlayer(player: Player, sameThread: Boolean) {
        networkManager.scheduler.runAsync({ networkManager.storage.dao.playersDao.updatePlayer(player) }, sameThread)
    }
}
