// Stand-in for the PartyAndFriends plugin, Velocity edition (not served by any registry): only what the code calls.
package de.simonsator.partyandfriends.velocity.api.events.message;

import de.simonsator.partyandfriends.velocity.api.pafplayers.OnlinePAFPlayer;
import de.simonsator.partyandfriends.velocity.api.pafplayers.PAFPlayer;

/** Velocity event: a player wrote to a friend. */
public class FriendMessageEvent {

    private final OnlinePAFPlayer sender;
    private final PAFPlayer receiver;
    private final String message;

    public FriendMessageEvent(OnlinePAFPlayer sender, PAFPlayer receiver, String message) {
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
    }

    public OnlinePAFPlayer getSender() {
        return sender;
    }

    public PAFPlayer getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }
}
