/*
 * Declares a party of players with an owner, members, invited players' UUIDs and a public flag,
 * along with operations to invite, add, kick or remove members, delete the party and message
 * everyone in it.
 */
package nl.rensavik.networkmanager.api.models.party

import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.values.Message
import java.util.UUID

interface Party {
    fun isPartyMember(player: Player): Boolean

    /**
     * The owner and its UUID are nullable, while setPartyOwner takes a non-null Player.
     */
    val partyOwnerUUID: UUID?

    val partyMembers: MutableList<Player>

    val allPartyMembers: List<Player>

    var isPublic: Boolean

    val partyOwner: Player?

    fun setPartyOwner(player: Player)

    fun addPlayer(player: Player): Boolean

    fun leaveParty(player: Player)

    fun leavePartySilent(player: Player)

    fun kickPlayer(player: Player)

    fun addInvitedPlayer(player: Player)

    fun removeInvitedPlayer(player: Player)

    fun isPartyLeader(player: Player): Boolean

    val partyMembersUUID: List<UUID>

    val partyInvites: List<UUID>

    fun invitePlayer(player: Player)

    fun deleteParty(): Boolean

    fun isPlayerInvited(player: Player): Boolean

    fun sendMessage(message: String)

    /**
     * Takes a Message together with a map of placeholder values, and any of those values may be
     * null.
     */
    fun sendMessage(message: Message, placeholders: Map<String, Any?>)

    fun sendMessage(component: Component)

    fun sendChatMessage(sender: Player, message: String)

    val isNew: Boolean

}
