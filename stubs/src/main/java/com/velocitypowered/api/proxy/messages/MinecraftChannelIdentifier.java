// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.messages;

/**
 * A namespaced channel "namespace:name".
 */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * No check is made on either part in this stub, while Velocity throws IllegalArgumentException
     * for an empty or invalid namespace or name.
     */
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        return new MinecraftChannelIdentifier(namespace, name);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftChannelIdentifier other && getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
