// Stand-in for the UltraPermissions plugin (not served by any registry): only what the code calls.
package me.TechsCode.UltraPermissions.storage.objects;

import java.util.Optional;

/** A permission group, optionally bound to one server. */
public class Group {

    private final String name;
    private volatile String server;
    private volatile String prefix;
    private volatile String suffix;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The server this group applies on; empty when it applies everywhere. */
    public Optional<String> getServer() {
        return Optional.ofNullable(server);
    }

    public void setServer(String server) {
        this.server = server;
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
