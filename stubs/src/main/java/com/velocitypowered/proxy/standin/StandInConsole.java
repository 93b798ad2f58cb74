// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import net.kyori.adventure.text.Component;

/**
 * The proxy console: it has every permission and keeps the messages it is sent.
 */
public final class StandInConsole extends StandInAudience implements ConsoleCommandSource {
    private final StandInProxy proxy;

    StandInConsole(StandInProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public Tristate getPermissionValue(String permission) {
        return Tristate.TRUE;
    }

    @Override
    protected void received(Component message) {
        proxy.messageReceived(this, message);
    }

    @Override
    public String toString() {
        return "Console";
    }
}
