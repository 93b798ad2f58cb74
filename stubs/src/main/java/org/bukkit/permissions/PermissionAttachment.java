// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.permissions;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Permissions a plugin sets on a player or other sender (see
 * {@link org.bukkit.command.CommandSender#addAttachment}); names are kept in lower case.
 */
public class PermissionAttachment {

    private final Plugin plugin;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public PermissionAttachment(Plugin plugin) {
        this.plugin = plugin;
    }

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    /** The set permissions and their values. */
    public Map<String, Boolean> getPermissions() {
        return Map.copyOf(permissions);
    }
}
