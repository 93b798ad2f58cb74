// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/**
 * A plugin message arrived on a registered channel, from a player or from a backend server
 * connection. Forwarded to the other side unless a handler marks it handled.
 */
public final class PluginMessageEvent implements ResultedEvent<PluginMessageEvent.ForwardResult> {
    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(ChannelMessageSource source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data.clone();
    }

    public ChannelMessageSource getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data.clone();
    }

    @Override
    public ForwardResult getResult() {
        return result;
    }

    @Override
    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult implements ResultedEvent.Result {
        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);

        private final boolean forward;

        private ForwardResult(boolean forward) {
            this.forward = forward;
        }

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }

        @Override
        public boolean isAllowed() {
            return forward;
        }

        @Override
        public String toString() {
            return forward ? "forward to sink" : "handled message at proxy";
        }
    }
}
