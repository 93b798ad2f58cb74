/*
 * On non-proxy platforms, plays the named sound to the player with the given UUID if that player
 * is already in the cache; an uncached UUID is ignored without any log.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerPlaySoundData

class PlaySoundMessageHandler(private val networkManager: NetworkManagerPlugin) : MessagingHandler<PlayerPlaySoundData>() {

    override fun getResultType() = PlayerPlaySoundData::class.java

    override fun handle(data: PlayerPlaySoundData) {
        if (networkManager.platformType.isProxy) return

        networkManager.cacheManager.cachedPlayers.getIfLoaded(data.uuid)?.playSound(data.soundName)
    }
}
