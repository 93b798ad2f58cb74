/*
 * Declares the player table's storage: inserting and updating Player models, a raw DBResult lookup
 * by UUID, per-player and bulk setters for tag, nickname, language and premium, ignore-list edits,
 * name and UUID lookups, and playtime rankings. The rankings come back as LinkedHashMap, which
 * iterates in insertion order, so the order an implementation puts rows in is the ranking order
 * callers read. The UUID lookups are nullable, while getPlayerNameAndPlaytime returns a non-null
 * Pair.
 */
package nl.rensavik.networkmanager.api.storage.dao

import java.util.UUID

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.DBResult

interface PlayersDao {
    fun insertPlayer(player: Player)

    fun updatePlayer(player: Player): Boolean

    fun updatePlayers(players: Collection<Player>)

    fun getPlayer(uuid: UUID): DBResult

    fun setPlayerTagId(uuid: UUID, tagId: Int): Boolean

    fun resetPlayersTag(oldTagId: Int): Boolean

    fun setTagForAllPlayers(tagId: Int): Boolean

    fun setPlayerNickname(uuid: UUID, nickname: String?): Boolean

    fun setLanguageForAllPlayers(languageId: Int): Boolean

    fun getUniquePlayerJoins(): Int

    fun getTopPlayTimesUsername(): LinkedHashMap<String, Long>

    fun getTopPlaytimeUUID(limit: Int): LinkedHashMap<UUID, Long>

    fun getTopPlaytimeUsername(limit: Int): LinkedHashMap<String, Long>

    fun getTopPlayTimesUUID(): LinkedHashMap<UUID, Long>

    fun getPlayerNamesByIP(ip: String): List<String>

    fun getIgnoredPlayers(uuid: UUID): Map<UUID, String>

    fun addIgnoredPlayer(uuid: UUID, ignoredUUID: UUID): Boolean

    fun removeIgnoredPlayer(uuid: UUID, ignoredUUID: UUID): Boolean

    fun getPlayerUuidByName(name: String): UUID?

    fun getPlayerUuidByNameCaseInsensitive(name: String): UUID?

    fun getPlayerUuidByNickName(nickname: String): UUID?

    fun getPlayerNameAndPlaytime(uuid: UUID): Pair<String, Long>

    fun resetPlayerPlaytime(uuid: UUID): Boolean

    fun resetAllPlayersPlaytime(): Boolean

    fun setPlayerPremium(uuid: UUID, premium: Boolean)
}
