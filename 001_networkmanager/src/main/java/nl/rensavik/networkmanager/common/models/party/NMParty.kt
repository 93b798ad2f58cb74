/*
 * Models a party with one owner and a list of member UUIDs, and keeps that list in step with the
 * shared party manager while posting join, leave and leader-change events on the event bus. The
 * owner's UUID is held apart from partyMembersUUID, so member views resolve UUIDs through the
 * plugin, keep only online players, and then add the owner. Joining depends on the invite list or
 * the public flag. Leaving and kicking first remove the player without notice, then alert the
 * rest, and then either delete a party that has fallen below two players or promote a new owner.
 */
package nl.rensavik.networkmanager.common.models.party

import java.util.UUID

import net.kyori.adventure.text.Component

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.party.PartyJoinEvent
import nl.rensavik.networkmanager.api.event.events.party.PartyLeaderChangedEvent
import nl.rensavik.networkmanager.api.event.events.party.PartyLeaveEvent
import nl.rensavik.networkmanager.api.models.party.Party
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message

data class NMParty(
    @Transient private val networkManager: NetworkManagerPlugin,
    val player: Player
) : Party {
    override val partyMembersUUID = mutableListOf<UUID>()
    override val partyInvites = mutableListOf<UUID>()
    override var isPublic = false

    /**
     * This stays true until the first successful addPlayer.
     */
    override var isNew = true
    /**
     * This becomes null between an owner leaving and a successor being chosen.
     */
    override var partyOwnerUUID: UUID? = player.uuid

    override fun isPartyMember(player: Player): Boolean {
        return this.partyMembersUUID.contains(player.uuid)
    }

    override fun setPartyOwner(player: Player) {
        // The manager registers the new owner before the UUID is dropped from the member list, so
        // the owner is counted once in allPartyMembers.
        this.partyOwnerUUID = player.uuid
        networkManager.partyManager.addPlayerToParty(player, this)
        this.partyMembersUUID.remove(player.uuid)
        networkManager.eventBus.post(PartyLeaderChangedEvent(this, player))
    }

    override val partyOwner: Player?
        get() = this.partyOwnerUUID?.let { this.networkManager.getPlayer(it) }

    override val partyMembers: MutableList<Player>
        get() = this.partyMembersUUID.mapNotNull { this.networkManager.getPlayer(it) }.filter { it.isOnline }.toMutableList()

    override val allPartyMembers: List<Player>
        get() {
            val members = this.partyMembers
            // The owner is appended without an online check.
            this.partyOwner?.let { members.add(it) }
            return members
        }

    override fun addPlayer(player: Player): Boolean {
        // Because && binds tighter than ||, the current leader passes even without an invite,
        // while anyone else needs to be absent from the list and either invited or the party
        // public.
        if (!this.partyMembersUUID.contains(player.uuid) && (this.partyInvites.contains(player.uuid) || this.isPublic) || isPartyLeader(player)) {
            val partyJoinEvent = PartyJoinEvent(this, player)
            networkManager.eventBus.post(partyJoinEvent)
            // A listener that cancels the event leaves the party unchanged.
            if (partyJoinEvent.isCancelled) {
                return false
            }

            isNew = false
            this.partyMembersUUID.add(player.uuid)
            this.networkManager.partyManager.addPlayerToParty(player, this)
            this.partyInvites.remove(player.uuid)
            return true
        }
        return false
    }

    override fun leaveParty(player: Player) {
        this.leavePartySilent(player)
        this.networkManager.eventBus.post(PartyLeaveEvent(this, player))

        for (partyPlayer in this.allPartyMembers) {
            partyPlayer.sendMessage(Message.PARTY_LEAVE, mapOf("playername" to player.name, "displayname" to player.displayName))
        }

        // This must run before deleteParty, because it nulls the owner and so drops them from the
        // size count. With an owner and two members, the owner leaving leaves a count of 2, so a
        // successor is chosen. With an owner and one member it leaves 1, so the party is deleted.
        val needsNewPartyLeader = this.needsNewPartyLeader(player)
        if (this.deleteParty()) return
        if (needsNewPartyLeader) {
            findNewPartyLeader(player)
        }
    }

    override fun leavePartySilent(player: Player) {
        this.partyMembersUUID.remove(player.uuid)
        player.playerSettings.partyChat = false
        this.networkManager.partyManager.removePlayerFromParty(player)
    }

    override fun kickPlayer(player: Player) {
        leavePartySilent(player)
        player.sendMessage(Message.PARTY_KICKED, mapOf("playername" to player.name, "displayname" to player.displayName))
        for (partyPlayer in this.allPartyMembers) {
            partyPlayer.sendMessage(Message.PARTY_KICKED_ALERT, mapOf("playername" to player.name, "displayname" to player.displayName))
        }
        // This removes the party only when fewer than two players remain.
        this.deleteParty()
    }

    override fun addInvitedPlayer(player: Player) {
        this.partyInvites.add(player.uuid)
    }

    override fun removeInvitedPlayer(player: Player) {
        this.partyInvites.remove(player.uuid)
    }

    override fun isPartyLeader(player: Player): Boolean {
        return this.partyOwner?.uuid == player.uuid
    }

    private fun needsNewPartyLeader(player: Player): Boolean {
        return if (this.isPartyLeader(player)) {
            this.partyOwnerUUID = null
            true
        } else {
            false
        }
    }

    override fun invitePlayer(player: Player) {
        // It throws if the owner cannot be resolved.
        val owner = this.partyOwner!!
        player.sendMessage(Message.PARTY_INVITE_RECEIVE, mapOf("playername" to owner.name, "displayname" to owner.displayName).toTagResolver(true))
        this.addInvitedPlayer(player)
        val party = this
        this.networkManager.scheduler.runDelayed({
            // An invite that was accepted or withdrawn before the delay leaves nothing to expire.
            if (!this.isPlayerInvited(player)) {
                return@runDelayed
            }
            this.removeInvitedPlayer(player)
            owner.sendMessage(Message.PARTY_INVITE_EXPIRED_PLAYER, mapOf("playername" to player.name, "displayname" to player.displayName))
            player.sendMessage(Message.PARTY_INVITE_EXPIRED_OWNER, mapOf("playername" to owner.name, "displayname" to owner.displayName))
            // If no online members remain, the party is removed and a leave event is posted for
            // the owner.
            if (this.partyMembers.isEmpty()) {
                Message.PARTY_REMOVE_EMPTY.send(owner)
                networkManager.eventBus.post(PartyLeaveEvent(this, owner))
                this.networkManager.partyManager.removeParty(party)
            }
        }, 60L) // expire the invite if it wasn't accepted
    }

    override fun deleteParty(): Boolean {
        // The isEmpty test adds nothing, since size < 2 already covers zero.
        if (!(allPartyMembers.size < 2 || allPartyMembers.isEmpty())) return false
        for (partyPlayer in allPartyMembers) {
            Message.PARTY_REMOVE_EMPTY_ALERT.send(partyPlayer)
        }
        this.networkManager.partyManager.removeParty(this)
        for (player in this.allPartyMembers) {
            // Each player, owner included, is detached from the manager, but partyOwnerUUID stays
            // set.
            this.leavePartySilent(player)
        }
        if (this.partyOwner != null) {
            this.networkManager.eventBus.post(PartyLeaveEvent(this, this.partyOwner!!))
        }
        return true
    }

    override fun isPlayerInvited(player: Player): Boolean {
        return this.partyInvites.contains(player.uuid)
    }

    override fun sendChatMessage(sender: Player, message: String) {
        // The chat goes to the party the sender belongs to according to the manager, not
        // necessarily this one. A sender outside any party is ignored.
        val party = this.networkManager.partyManager.getPartyByPlayer(sender) ?: return
        if (message.isEmpty()) return
        val replacements = mapOf(
            "sender" to sender.name,
            "sender_name" to sender.name,
            "sender_displayname" to sender.displayName,
            "sender_server" to sender.serverDisplay,
            "message" to message
        )

        party.allPartyMembers.forEach {
            it.sendMessage(Message.PARTY_CHATFORMAT, replacements)
        }
    }

    override fun sendMessage(message: String) {
        if (message.isEmpty()) return
        this.allPartyMembers.forEach { receiver ->
            receiver.sendMessage(message)
        }
    }

    override fun sendMessage(message: Message, replacements: Map<String, *>) {
        this.allPartyMembers.forEach { message.send(it, replacements) }
    }

    override fun sendMessage(message: Component) {
        this.allPartyMembers.forEach {
            it.sendMessage(message)
        }
    }

    private fun findNewPartyLeader(oldOwner: Player) {
        // Only reached after the owner was cleared with at least two players left, so there is a
        // first online member to take.
        val player = this.partyMembers[0]
        // Leaving silently drops the player from the member list and turns their party chat off.
        // setPartyOwner then registers them with the manager again as owner.
        this.leavePartySilent(player)
        this.setPartyOwner(player)

        val replacements = mapOf(
            "newowner_name" to player.name,
            "newowner_displayname" to player.displayName,
            "oldowner_name" to oldOwner.name,
            "oldowner_displayname" to oldOwner.displayName
        )

        for (partyPlayer in this.allPartyMembers) {
            partyPlayer.sendMessage(Message.PARTY_NEWOWNER_FOUND, replacements)
        }
    }
}
