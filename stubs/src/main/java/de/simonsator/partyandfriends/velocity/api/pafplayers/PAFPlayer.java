// Stand-in for the PartyAndFriends plugin, Velocity edition (not served by any registry): only what the code calls.
package de.simonsator.partyandfriends.velocity.api.pafplayers;

import java.util.UUID;

/** A player PartyAndFriends knows, online or not. */
public class PAFPlayer {

    private final UUID uniqueId;
    private final String name;

    public PAFPlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }
}
