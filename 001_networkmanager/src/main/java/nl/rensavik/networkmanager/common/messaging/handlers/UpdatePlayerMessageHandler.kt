/*
 * Applies player changes broadcast by other servers to this server's cached copy of that player.
 * Messages carrying this server's own id are skipped, and so are players not loaded here. The
 * update type then picks which field is set. Each branch first checks that the value has the type
 * it expects and silently returns on a mismatch. Nickname changes pass through a cancellable event
 * before they are applied, and most branches end with a debug line.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import java.util.UUID

import nl.rensavik.networkmanager.api.event.events.NicknameChangeEvent
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerUpdateData
import nl.rensavik.networkmanager.common.models.player.PlayerBase
import nl.rensavik.networkmanager.common.modules.NMCachedLanguages
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class UpdatePlayerMessageHandler(private val networkManager: NetworkManagerPluginBase) : MessagingHandler<PlayerUpdateData>() {
    override fun getResultType(): Class<PlayerUpdateData> = PlayerUpdateData::class.java

    override fun handle(data: PlayerUpdateData) {
        if (data.serverId == networkManager.bootstrap.serverId) return

        // A player missing from the cache is not loaded for the update; the message is only logged
        // in debug and dropped.
        val player = networkManager.cacheManager.cachedPlayers.getIfLoaded(data.uuid) as PlayerBase?
        if (player == null) {
            networkManager.debug(" §c|  §7Received Update Player message (${data.type.name}) but player is not present")
            return
        }

        networkManager.debug(" §c|  §7Received Update Player message (${data.type.name}, ${data.value})")

        when (data.type) {
            PlayerUpdateData.Type.NICKNAME -> {
                if (!data.isValueAString) return

                var nickname: String? = data.valueAsString
                // The string "off", in any case, clears the nickname; for example, the value "OFF"
                // leads to nickName being set to null.
                if (nickname.equals("off", ignoreCase = true)) {
                    nickname = null
                }

                // No event is posted when the nickname would not change, including null to null.
                if (nickname == player.nickName) return

                // Listeners can cancel the change through the event; its flag is read straight
                // after posting, and the player is left untouched if it is set.
                val nicknameChangeEvent = NicknameChangeEvent(networkManager.console, player.name, nickname)
                networkManager.eventBus.post(nicknameChangeEvent)
                if (nicknameChangeEvent.isCancelled) {
                    return
                }

                player.nickName = nickname
                // With no nickname the display name falls back to the player's plain name;
                // otherwise it is the nickname run through parseLegacy.
                val newDisplayName = nickname?.parseLegacy() ?: player.name()
                player.displayName = newDisplayName
                networkManager.debug(" §c|  §7Received Update Player Nickname message for player ${data.uuid} : $nickname.")
            }

            PlayerUpdateData.Type.TAG -> {
                if (!data.isValueAInteger) return
                val tagId = data.valueAsInt
                // The id is looked up in the tag cache and the result is assigned as is.
                player.tag = networkManager.cacheManager.cachedTags.getTag(tagId)
                networkManager.debug(" §c|  §7Received Update Player Tag message for player ${data.uuid} : $tagId.")
            }

            PlayerUpdateData.Type.LANGUAGE -> {
                if (!data.isValueAInteger) return
                val cachedLanguages = networkManager.cacheManager.cachedLanguages as NMCachedLanguages
                val langId = data.valueAsInt
                // The language is set only if loadLanguage reports success; otherwise the player
                // keeps the current one.
                if (cachedLanguages.loadLanguage(langId)) {
                    player.language = cachedLanguages.getLanguage(langId)
                    networkManager.debug(" §c|  §7Received Update Player Language message for player ${data.uuid} : $langId.")
                }
            }

            PlayerUpdateData.Type.LASTLOGIN -> {
                if (!data.isValueALong) return
                val lastLogin = data.valueAsLong
                player.lastlogin = lastLogin
                networkManager.debug(" §c|  §7Received Update Player LastLogin message for player ${data.uuid} : $lastLogin.")
            }

            PlayerUpdateData.Type.IGNORE -> {
                if (!data.isValueAString) return
                // Value format: "<uuid> <username>"
                val values = data.valueAsString.split(" ")
                val strUuid = values[0]
                val userName = values[1]
                // UUID.fromString throws IllegalArgumentException when the first part is not a
                // valid UUID.
                val uuid = UUID.fromString(strUuid)

                val playerSettings = player.playerSettings
                // The same message toggles the entry: an ignored uuid is removed, and any other is
                // added with its username, so receiving it twice leaves the map as before.
                if (playerSettings.ignoredPlayers.containsKey(uuid)) {
                    playerSettings.ignoredPlayers.remove(uuid)
                    networkManager.debug(" §c|  §7Received Update Player Ignore message for player ${data.uuid} (Removed) : $strUuid ($userName) .")
                    return
                } else {
                    playerSettings.ignoredPlayers.put(uuid, userName)
                    networkManager.debug(" §c|  §7Received Update Player Ignore message for player ${data.uuid} (Added) : $strUuid ($userName) .")
                }
            }

            PlayerUpdateData.Type.SOCIALSPY -> {
                if (!data.isValueABoolean) return
                player.playerSettings.isSocialSpy = data.valueAsBoolean
                networkManager.debug(" §c|  §7Received Update Player SocialSpy message for player ${data.uuid} : ${data.valueAsBoolean}.")
            }

            PlayerUpdateData.Type.COMMANDSPY -> {
                if (!data.isValueABoolean) return
                player.playerSettings.isCommandSpy = data.valueAsBoolean
                networkManager.debug(" §c|  §7Received Update Player CommandSpy message for player ${data.uuid} : ${data.valueAsBoolean}.")
            }

            PlayerUpdateData.Type.MSG_TOGGLE -> {
                if (!data.isValueABoolean) return
                player.playerSettings.isMsg = data.valueAsBoolean
                networkManager.debug(" §c|  §7Received Update Player Msg Toggle message for player ${data.uuid} : ${data.valueAsBoolean}.")
            }

            PlayerUpdateData.Type.AFK -> {
                if (!data.isValueABoolean) return
                // True puts the player into AFK and false takes them out; unlike the other
                // branches, this one logs nothing.
                if (data.valueAsBoolean) player.joinAFK() else player.leaveAFK()
            }

            else -> {}
        }
    }
}
