// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channel ids the proxy listens on.
 */
public final class StandInChannelRegistrar implements ChannelRegistrar {
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    @Override
    public void register(ChannelIdentifier... identifiers) {
        for (ChannelIdentifier identifier : identifiers) {
            channels.add(identifier.getId());
        }
    }

    @Override
    public void unregister(ChannelIdentifier... identifiers) {
        for (ChannelIdentifier identifier : identifiers) {
            channels.remove(identifier.getId());
        }
    }

    public boolean isRegistered(String channelId) {
        return channels.contains(channelId);
    }
}
