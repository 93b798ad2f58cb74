// Stand-in for the UltraPermissions plugin (not served by any registry): only what the code calls.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player's own permissions, groups, prefix and suffix. The lists are live and may be filled. */
public class User {

    private final UUID uuid;
    private final List<Permission> permissions = new CopyOnWriteArrayList<>();
    private final List<GroupReference> groups = new CopyOnWriteArrayList<>();
    private volatile String prefix;
    private volatile String suffix;

    public User(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    /** The user's groups, in order. */
    public List<GroupReference> getGroups() {
        return groups;
    }

    public Optional<String> getPrefix() {
        return Optional.ofNullable(prefix);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Optional<String> getSuffix() {
        return Optional.ofNullable(suffix);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
