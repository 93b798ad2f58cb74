/*
 * Pairs a player's UUID with a sound name given as text.
 */
package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

class PlayerPlaySoundData(val uuid: UUID, val soundName: String)
