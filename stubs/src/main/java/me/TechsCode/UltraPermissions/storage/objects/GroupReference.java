// Stand-in for the UltraPermissions plugin (not served by any registry): only what the code calls.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.Optional;

/** A user's link to a group; empty when the group no longer exists. */
public class GroupReference {

    private final Group group;

    public GroupReference(Group group) {
        this.group = group;
    }

    public Optional<Group> get() {
        return Optional.ofNullable(group);
    }
}
