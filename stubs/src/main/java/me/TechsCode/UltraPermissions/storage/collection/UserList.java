// Stand-in for the UltraPermissions plugin (not served by any registry): only what the code calls.
package me.TechsCode.UltraPermissions.storage.collection;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.TechsCode.UltraPermissions.storage.objects.User;

/** The users UltraPermissions stores, filled by a runner with {@link #add(User)}. */
public class UserList {

    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public void add(User user) {
        users.put(user.getUuid(), user);
    }

    public Optional<User> uuid(UUID uuid) {
        return Optional.ofNullable(users.get(uuid));
    }
}
