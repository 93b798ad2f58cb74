package nl.rensavik.networkmanager.common.manager.party

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import nl.rensavik.networkmanager.api.manager.party.PartyManager
import nl.rensavik.networkmanager.api.models.party.Party
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.common.models.party.NMParty
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * Keeps the parties of this proxy in memory. Every party gets its own random id as key in
 * [getParties], because the owner of a party can change. Members, the owner included, are
 * looked up through a second map from player UUID to party, which the parties fill through
 * [addPlayerToParty] and [removePlayerFromParty].
 */
abstract class NMPartyManagerBase(protected val networkManager: NetworkManagerPluginBase) : PartyManager {
    private val parties: MutableMap<UUID, Party> = ConcurrentHashMap()
    private val partiesByPlayer: MutableMap<UUID, Party> = ConcurrentHashMap()

    /**
     * Platform setup, run once by the plugin on enable.
     */
    abstract fun init()

    override fun getPartyByPlayer(player: Player): Party? = partiesByPlayer[player.uuid]

    override fun getPartyByPlayerUuid(uuid: UUID): Party? = partiesByPlayer[uuid]

    /**
     * The owner is registered as member of the new party right away, so getPartyByPlayer finds it.
     */
    override fun createNewParty(owner: Player): Party {
        val party = NMParty(networkManager, owner)
        parties[UUID.randomUUID()] = party
        partiesByPlayer[owner.uuid] = party
        return party
    }

    /**
     * Drops the party and every player that still points at it. Parties are matched by identity,
     * because NMParty is a data class whose equality only looks at its creator.
     */
    override fun removeParty(party: Party) {
        parties.values.removeIf { it === party }
        partiesByPlayer.values.removeIf { it === party }
    }

    override fun addPlayerToParty(partyOwner: Player, party: Party) {
        partiesByPlayer[partyOwner.uuid] = party
    }

    override fun removePlayerFromParty(partyMember: Player) {
        partiesByPlayer.remove(partyMember.uuid)
    }

    override fun getParties(): Map<UUID, Party> = parties
}
