// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import java.util.Objects;
import java.util.Optional;

/**
 * A player sent a chat message; handlers may deny it or replace its text.
 */
public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {
    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public ChatResult getResult() {
        return result;
    }

    @Override
    public void setResult(ChatResult result) {
        // Null is stored as given here, unlike Velocity, which rejects a null result with a
        // NullPointerException.
        this.result = result;
    }

    public static final class ChatResult implements ResultedEvent.Result {
        private static final ChatResult ALLOWED = new ChatResult(true, null);
        private static final ChatResult DENIED = new ChatResult(false, null);

        private final boolean allowed;
        private final String message;

        private ChatResult(boolean allowed, String message) {
            this.allowed = allowed;
            this.message = message;
        }

        public static ChatResult allowed() {
            return ALLOWED;
        }

        public static ChatResult denied() {
            return DENIED;
        }

        /**
         * Sends the given text instead of the one typed.
         */
        public static ChatResult message(String message) {
            // A null message is accepted in this stub and then counts as equal to allowed();
            // Velocity rejects a null message here.
            return new ChatResult(true, message);
        }

        public Optional<String> getMessage() {
            return Optional.ofNullable(message);
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ChatResult other && allowed == other.allowed && Objects.equals(message, other.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(allowed, message);
        }

        @Override
        public String toString() {
            return !allowed ? "denied" : message == null ? "allowed" : "allowed: " + message;
        }
    }
}
