package nl.rensavik.networkmanager.common.modules

import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import nl.rensavik.networkmanager.api.cache.modules.CachedPlayers
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.DBDocument
import nl.rensavik.networkmanager.api.utils.ExpiringSet
import nl.rensavik.networkmanager.api.utils.ProtocolVersion
import nl.rensavik.networkmanager.common.messaging.data.PlayerUpdateData
import nl.rensavik.networkmanager.common.messaging.handlers.UpdatePlayerMessageHandler
import nl.rensavik.networkmanager.common.models.console.NMConsoleSender
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * The players known to this server, keyed by uuid. Players are loaded from storage on demand and
 * stay cached while they are online or were used recently; the [houseKeeper] unloads the rest.
 * Platforms build the player objects and decide how they are stored.
 */
abstract class CachedPlayersBase(protected val plugin: NetworkManagerPluginBase) : CachedPlayers {
    override val players: MutableMap<UUID, Player> = ConcurrentHashMap()

    abstract override val console: Sender

    val houseKeeper = PlayerHouseKeeper()

    abstract override fun loadPlayer(uuid: UUID): Player?

    abstract fun getPlayerFromDBDocument(dbDocument: DBDocument): Player

    /**
     * Loads the player as on login; platforms post their login flavour of the load events.
     */
    abstract fun onLogin(playerUUID: UUID): Player?

    /**
     * Loads (or with force reloads) the player off the calling thread and hands it to the
     * callback; nothing is called when the player is not in storage.
     */
    override fun loadPlayer(uuid: UUID, force: Boolean, callback: (Player) -> Unit) {
        plugin.scheduler.runAsync {
            val player = getPlayer(uuid, force) ?: return@runAsync
            callback(player)
        }
    }

    override fun getPlayerSafe(uuid: UUID): Optional<Player?> = optional(getPlayer(uuid))

    override fun getPlayerSafe(uuid: UUID, force: Boolean): Optional<Player?> = optional(getPlayer(uuid, force))

    /**
     * The cached player, else the one loaded from storage; null for the console or an unknown
     * uuid.
     */
    override fun getPlayer(uuid: UUID?): Player? {
        if (uuid == null || isConsole(uuid)) return null
        return getPlayer(uuid, false)
    }

    /**
     * With force the player is read from storage again even when cached.
     */
    override fun getPlayer(uuid: UUID, force: Boolean): Player? {
        if (!force) {
            getIfLoaded(uuid)?.let { return it }
        }
        return loadPlayer(uuid)
    }

    override fun getPlayerSafe(name: String): Optional<Player?> = optional(getPlayer(name))

    override fun getPlayerSafe(name: String, force: Boolean): Optional<Player?> = optional(getPlayer(name, force))

    override fun getPlayer(name: String): Player? = getPlayer(name, false)

    override fun getPlayer(name: String, force: Boolean): Player? {
        if (!force) {
            getIfLoaded(name)?.let { return it }
        }
        val uuid = getUUID(name) ?: return null
        return getPlayer(uuid, force)
    }

    override fun getIfLoaded(uuid: UUID): Player? {
        val player = players[uuid]
        if (player != null) houseKeeper.registerUsage(uuid)
        return player
    }

    /**
     * Matches the account name, ignoring case.
     */
    override fun getIfLoaded(name: String): Player? {
        val player = players.values.firstOrNull { it.name.equals(name, true) }
        if (player != null) houseKeeper.registerUsage(player.uuid)
        return player
    }

    override fun getIfLoadedSafe(uuid: UUID): Optional<Player?> = optional(getIfLoaded(uuid))

    override fun getIfLoadedSafe(name: String): Optional<Player?> = optional(getIfLoaded(name))

    /**
     * The loaded players matching the predicate.
     */
    fun getLoaded(predicate: (Player) -> Boolean): List<Player> = players.values.filter(predicate)

    override fun getPlayersByIP(ip: String): List<Player> = players.values.filter { it.ip == ip }

    override fun getPlayersByServer(server: String): List<Player> =
        players.values.filter { it.isOnline && it.server.equals(server, true) }

    /**
     * "CONSOLE" for the console uuid; cached players first, then storage. Null for a null or
     * unknown uuid.
     */
    override fun getName(uuid: UUID?): String? {
        if (uuid == null) return null
        if (isConsole(uuid)) return "CONSOLE"
        players[uuid]?.let { return it.name }
        val name = plugin.storage.dao.playersDao.getPlayerNameAndPlaytime(uuid).first
        return name.ifEmpty { null }
    }

    /**
     * Cached players first (name ignoring case), then storage.
     */
    override fun getUUID(name: String): UUID? {
        players.values.firstOrNull { it.name.equals(name, true) }?.let { return it.uuid }
        return plugin.storage.dao.playersDao.getPlayerUuidByName(name)
            ?: plugin.storage.dao.playersDao.getPlayerUuidByNameCaseInsensitive(name)
    }

    /**
     * The interface's Optional<Player?> holds no null either; Optional.ofNullable is only typed
     * without the question mark.
     */
    @Suppress("UNCHECKED_CAST")
    private fun optional(player: Player?): Optional<Player?> = Optional.ofNullable(player) as Optional<Player?>

    override fun isConsole(uuid: UUID?): Boolean = uuid == NMConsoleSender.CONSOLE_UUID

    @Deprecated("Use getTopPlaytimeUUID")
    override val topPlayTimesUUID: LinkedHashMap<UUID, Long>
        get() = plugin.storage.dao.playersDao.getTopPlayTimesUUID()

    @Deprecated("Use getTopPlaytimeUsername")
    override val topPlayTimesUserName: LinkedHashMap<String, Long>
        get() = plugin.storage.dao.playersDao.getTopPlayTimesUsername()

    override fun getTopPlaytimeUUID(limit: Int): LinkedHashMap<UUID, Long> =
        plugin.storage.dao.playersDao.getTopPlaytimeUUID(limit)

    override fun getUniquePlayerJoins(): Int = plugin.storage.dao.playersDao.getUniquePlayerJoins()

    /**
     * Copies a stored nm_players/nm_player_settings row onto the player, with the ignored players.
     * The online flag says whether the player is online here, not elsewhere in the network. On a
     * reload of a player already loaded here, what the live session owns (ip, client version,
     * online flag and last login) is left as it is.
     */
    fun applyDBDocumentToPlayer(dbDocument: DBDocument, player: Player, reload: Boolean) {
        player.nickName = dbDocument.getStringNullable("nickname")

        val languageId = dbDocument.getInt("language")
        val cachedLanguages = plugin.cacheManager.cachedLanguages
        if (cachedLanguages is NMCachedLanguages) cachedLanguages.loadLanguage(languageId)
        try {
            player.language = cachedLanguages.getLanguage(languageId)
        } catch (ex: LanguageNotFoundException) {
            plugin.debug("Language $languageId of ${player.uuid} is not loaded, keeping ${player.language.name}")
        }

        player.tag = dbDocument.getIntNullable("tagid")?.let { plugin.cacheManager.cachedTags.getTag(it) }
        dbDocument.getStringNullable("country")?.let { player.country = it }
        player.firstlogin = dbDocument.getLong("firstlogin")
        player.lastlogout = dbDocument.getLong("lastlogout")
        player.playtime = dbDocument.getLong("playtime")
        if (!reload) {
            dbDocument.getStringNullable("ip")?.let { player.ip = it }
            player.protocolVersion = ProtocolVersion.getByProtocol(dbDocument.getInt("version"))
            player.isOnline = plugin.isPlayerOnline(player.uuid, false)
            player.lastlogin = dbDocument.getLong("lastlogin")
        }

        val settings = player.playerSettings
        settings.isNotify = dbDocument.getBoolean("notify")
        settings.isMsg = dbDocument.getBoolean("msg")
        settings.isStaffChat = dbDocument.getBoolean("staffchat")
        settings.isAdminChat = dbDocument.getBoolean("adminchat")
        settings.isSocialSpy = dbDocument.getBoolean("socialspy")
        settings.isCommandSpy = dbDocument.getBoolean("commandspy")
        settings.hideFromPlaytimeTop = dbDocument.getBoolean("hide_from_playtime_top")
        val ignoredPlayers = plugin.storage.dao.playersDao.getIgnoredPlayers(player.uuid)
        settings.ignoredPlayers.clear()
        settings.ignoredPlayers.putAll(ignoredPlayers)
    }

    /**
     * Stores the new nickname (null clears it) off the calling thread and updates a loaded
     * player.
     */
    fun updateNickname(uuid: UUID, nickname: String?) {
        players[uuid]?.nickName = nickname
        plugin.scheduler.runAsync {
            plugin.storage.dao.playersDao.setPlayerNickname(uuid, nickname)
        }
    }

    /**
     * Tells the other servers the player's nickname; "off" stands for no nickname.
     */
    fun sendUpdatePlayerNickMessage(player: Player) {
        sendUpdate(player, PlayerUpdateData.Type.NICKNAME, player.nickName ?: "off")
    }

    /**
     * Tells the other servers to toggle the target in the player's ignore list.
     */
    fun sendUpdatePlayerIgnoreMessage(player: Player, targetUUID: UUID, targetName: String) {
        sendUpdate(player, PlayerUpdateData.Type.IGNORE, "$targetUUID $targetName")
    }

    override fun sendUpdatePlayerLanguageMessage(player: Player) {
        sendUpdate(player, PlayerUpdateData.Type.LANGUAGE, player.language.id)
    }

    /**
     * A player without a tag is sent as tag id -1, which no tag has.
     */
    override fun sendUpdatePlayerTagMessage(player: Player) {
        sendUpdate(player, PlayerUpdateData.Type.TAG, player.tag?.id ?: -1)
    }

    private fun sendUpdate(player: Player, type: PlayerUpdateData.Type, value: Any) {
        // Without a messaging service there are no other servers to tell.
        if (!plugin.messagingServiceManager.hasService()) return
        plugin.messagingServiceManager.getHandler(UpdatePlayerMessageHandler::class)
            .send(PlayerUpdateData(player.uuid, type, value, plugin.bootstrap.serverId))
        plugin.debug("&c|  &7Sent a Player ${type.name.lowercase()} update for ${player.uuid}")
    }

    /**
     * Keeps players that were used within the last minutes loaded. Every minute, loaded players
     * that were not used since are unloaded, unless they are online or have unsaved changes
     * (Player.unload decides that).
     */
    inner class PlayerHouseKeeper : Runnable {
        private val recentlyUsed = ExpiringSet<UUID>(5, TimeUnit.MINUTES)
        private var taskId = -1

        fun registerUsage(uuid: UUID) {
            recentlyUsed.add(uuid)
            start()
        }

        @Synchronized
        private fun start() {
            if (taskId != -1) return
            taskId = plugin.scheduler.runRepeatingAsync(this, 60, 60)
        }

        override fun run() {
            for ((uuid, player) in players) {
                if (uuid in recentlyUsed) continue
                player.unload(false)
            }
        }
    }
}
