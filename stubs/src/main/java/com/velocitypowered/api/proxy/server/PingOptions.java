// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.server;

import java.time.Duration;

/**
 * Options for {@link RegisteredServer#ping(PingOptions)}.
 */
public final class PingOptions {
    private final Duration timeout;

    private PingOptions(Duration timeout) {
        this.timeout = timeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * How long to wait for the answer; zero means the proxy's default.
     */
    public Duration getTimeout() {
        return timeout;
    }

    public static final class Builder {
        private Duration timeout = Duration.ZERO;

        private Builder() {
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public PingOptions build() {
            return new PingOptions(timeout);
        }
    }
}
