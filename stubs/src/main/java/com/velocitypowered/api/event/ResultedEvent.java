// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event;

import java.util.Optional;
import net.kyori.adventure.text.Component;

/**
 * An event whose handlers can change what the proxy does next by setting a result.
 */
public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {
        /**
         * Whether the proxy goes ahead with the action the event is about.
         */
        boolean isAllowed();
    }

    /**
     * Allowed, or denied with a reason shown to the player.
     */
    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(true, null);

        private final boolean allowed;
        private final Component reason;

        private ComponentResult(boolean allowed, Component reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        public static ComponentResult denied(Component reason) {
            return new ComponentResult(false, reason);
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        @Override
        public String toString() {
            return allowed ? "allowed" : "denied";
        }
    }
}
