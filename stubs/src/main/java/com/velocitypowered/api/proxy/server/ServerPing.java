// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.util.Favicon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;

/**
 * A server-list entry: version, player counts with a sample of names, description and icon.
 */
public final class ServerPing {
    private final Version version;
    private final Players players;
    private final Component description;
    private final Favicon favicon;

    /**
     * @param players null when the entry shows no player counts
     * @param favicon null for no icon
     */
    public ServerPing(Version version, Players players, Component description, Favicon favicon) {
        // A null version or description is stored here as given, while Velocity's constructor
        // rejects either with a NullPointerException.
        this.version = version;
        this.players = players;
        this.description = description;
        this.favicon = favicon;
    }

    public Version getVersion() {
        return version;
    }

    public Optional<Players> getPlayers() {
        return Optional.ofNullable(players);
    }

    public Component getDescriptionComponent() {
        return description;
    }

    public Optional<Favicon> getFavicon() {
        return Optional.ofNullable(favicon);
    }

    /**
     * A builder that starts from this entry.
     */
    public Builder asBuilder() {
        Builder builder = new Builder();
        builder.version = version;
        builder.description = description;
        builder.favicon = favicon;
        if (players != null) {
            builder.hasPlayers = true;
            builder.onlinePlayers = players.online;
            builder.maximumPlayers = players.max;
            builder.samplePlayers.addAll(players.sample);
        }
        return builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds entries; it can be changed and built again, each build is independent.
     */
    public static final class Builder {
        private Version version = new Version(0, "");
        private boolean hasPlayers;
        private int onlinePlayers;
        private int maximumPlayers;
        private final List<SamplePlayer> samplePlayers = new ArrayList<>();
        private Component description = Component.empty();
        private Favicon favicon;

        private Builder() {
        }

        public Builder version(Version version) {
            this.version = version;
            return this;
        }

        public Builder onlinePlayers(int onlinePlayers) {
            this.hasPlayers = true;
            this.onlinePlayers = onlinePlayers;
            return this;
        }

        public Builder maximumPlayers(int maximumPlayers) {
            this.hasPlayers = true;
            this.maximumPlayers = maximumPlayers;
            return this;
        }

        /**
         * Adds these names to the sample shown when hovering the player count.
         */
        public Builder samplePlayers(SamplePlayer... players) {
            this.hasPlayers = true;
            this.samplePlayers.addAll(Arrays.asList(players));
            return this;
        }

        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        public Builder favicon(Favicon favicon) {
            this.favicon = favicon;
            return this;
        }

        /**
         * No check is made here, while Velocity's build throws IllegalStateException when the
         * version or description has been set to null.
         */
        public ServerPing build() {
            Players players = hasPlayers ? new Players(onlinePlayers, maximumPlayers, samplePlayers) : null;
            return new ServerPing(version, players, description, favicon);
        }
    }

    public static final class Version {
        private final int protocol;
        private final String name;

        public Version(int protocol, String name) {
            this.protocol = protocol;
            this.name = name;
        }

        public int getProtocol() {
            return protocol;
        }

        public String getName() {
            return name;
        }
    }

    public static final class Players {
        private final int online;
        private final int max;
        private final List<SamplePlayer> sample;

        public Players(int online, int max, List<SamplePlayer> sample) {
            this.online = online;
            this.max = max;
            this.sample = List.copyOf(sample);
        }

        public int getOnline() {
            return online;
        }

        public int getMax() {
            return max;
        }

        public List<SamplePlayer> getSample() {
            return sample;
        }
    }

    public static final class SamplePlayer {
        private final String name;
        private final UUID id;

        public SamplePlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public UUID getId() {
            return id;
        }
    }
}
