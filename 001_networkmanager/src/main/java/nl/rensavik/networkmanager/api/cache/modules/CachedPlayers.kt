/*
 * Defines player lookups by UUID or name, in both nullable and Optional-wrapped forms, plus
 * queries by IP or server, console detection, playtime rankings, language and tag update messages,
 * and saving. Several of the lookups and reloads also have an overload that takes a force flag.
 */
package nl.rensavik.networkmanager.api.cache.modules

import java.util.LinkedHashMap
import java.util.Optional
import java.util.UUID
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender

interface CachedPlayers {
    fun loadPlayer(uuid: UUID): Player?
    fun loadPlayer(uuid: UUID, force: Boolean, callback: (Player) -> Unit)
    fun reload()
    fun reloadPlayer(uuid: UUID, force: Boolean)
    fun getPlayerSafe(uuid: UUID): Optional<Player?>
    fun getPlayerSafe(uuid: UUID, force: Boolean): Optional<Player?>
    /**
     * This overload, getName and isConsole all accept a nullable UUID, so callers may pass an
     * absent id.
     */
    fun getPlayer(uuid: UUID?): Player?
    fun getPlayer(uuid: UUID, force: Boolean): Player?
    fun getPlayerSafe(name: String): Optional<Player?>
    fun getPlayerSafe(name: String, force: Boolean): Optional<Player?>
    fun getPlayer(name: String): Player?
    fun getPlayer(name: String, force: Boolean): Player?
    fun getIfLoaded(uuid: UUID): Player?
    fun getIfLoaded(name: String): Player?
    fun getIfLoadedSafe(uuid: UUID): Optional<Player?>
    fun getIfLoadedSafe(name: String): Optional<Player?>
    fun getPlayersByIP(ip: String): List<Player>
    fun getPlayersByServer(server: String): List<Player>
    fun getName(uuid: UUID?): String?
    fun getUUID(name: String): UUID?
    fun isConsole(uuid: UUID?): Boolean
    val players: Map<UUID, Player>
    val console: Sender
    /**
     * Both deprecated properties return a LinkedHashMap, which keeps insertion order when
     * iterated.
     */
    @Deprecated("Use getTopPlaytimeUUID")
    val topPlayTimesUUID: LinkedHashMap<UUID, Long>
    @Deprecated("Use getTopPlaytimeUsername")
    val topPlayTimesUserName: LinkedHashMap<String, Long>
    fun getTopPlaytimeUUID(limit: Int): LinkedHashMap<UUID, Long>
    fun getUniquePlayerJoins(): Int
    fun sendUpdatePlayerLanguageMessage(player: Player)
    fun sendUpdatePlayerTagMessage(player: Player)
    fun savePlayer(player: Player, async: Boolean)
}
