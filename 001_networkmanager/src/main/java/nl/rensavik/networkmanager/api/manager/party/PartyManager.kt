/*
 * Declares how parties are found by player or UUID, created with an owner, removed, joined, left
 * and listed as a map keyed by UUID.
 */
package nl.rensavik.networkmanager.api.manager.party

import nl.rensavik.networkmanager.api.models.party.Party
import nl.rensavik.networkmanager.api.models.player.Player
import java.util.UUID

interface PartyManager {
    fun getPartyByPlayer(player: Player): Party?
    fun getPartyByPlayerUuid(uuid: UUID): Party?
    fun createNewParty(owner: Player): Party
    fun removeParty(party: Party)
    fun addPlayerToParty(partyOwner: Player, party: Party)
    fun removePlayerFromParty(partyMember: Player)
    fun getParties(): Map<UUID, Party>
}
