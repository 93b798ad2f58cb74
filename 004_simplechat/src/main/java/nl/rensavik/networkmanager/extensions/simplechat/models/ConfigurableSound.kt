package nl.rensavik.networkmanager.extensions.simplechat.models

import net.kyori.adventure.key.Key
import net.kyori.adventure.sound.Sound

import org.bukkit.entity.Player

/**
 * A sound of settings.yml: its key (e.g. `entity.experience_orb.pickup`), volume and pitch.
 */
class ConfigurableSound(val sound: String, val volume: Float, val pitch: Float) {

    fun play(player: Player) {
        player.playSound(Sound.sound(Key.key(sound), Sound.Source.MASTER, volume, pitch))
    }

    companion object {
        /**
         * Throws IllegalStateException when the section has no `sound`.
         */
        @JvmStatic
        fun deserialize(map: Map<String, Any?>): ConfigurableSound {
            val sound = map["sound"] as? String ?: error("A sound needs a 'sound' key")
            return ConfigurableSound(sound, (map["volume"] as? Number)?.toFloat() ?: 1f, (map["pitch"] as? Number)?.toFloat() ?: 1f)
        }
    }
}
