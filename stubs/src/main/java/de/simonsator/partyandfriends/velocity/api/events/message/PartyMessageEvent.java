// Stand-in for the PartyAndFriends plugin, Velocity edition (not served by any registry): only what the code calls.
package de.simonsator.partyandfriends.velocity.api.events.message;

import de.simonsator.partyandfriends.velocity.api.pafplayers.OnlinePAFPlayer;

/** Velocity event: a player wrote to their party. */
public class PartyMessageEvent {

    private final OnlinePAFPlayer sender;
    private final String message;

    public PartyMessageEvent(OnlinePAFPlayer sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public OnlinePAFPlayer getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }
}
