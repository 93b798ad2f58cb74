// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/**
 * Anything that can receive messages and hold permissions. As on Paper it is an Adventure
 * {@link Audience}; every chat message it is sent is kept, in order, and shown to the current
 * server's message listener.
 */
public abstract class CommandSender implements Audience {

    private final List<Component> receivedMessages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;

    public abstract String getName();

    /** An explicitly set permission wins; any other permission is granted to operators only. */
    public boolean hasPermission(String name) {
        Boolean value = permissions.get(name);
        return value != null ? value : isOp();
    }

    public void setPermission(String name, boolean value) {
        permissions.put(name, value);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Every Adventure {@code sendMessage} overload ends here. */
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        synchronized (receivedMessages) {
            receivedMessages.add(message);
        }
        Server server = Bukkit.getServer();
        if (server != null) server.messageReceived(this, message);
    }

    /** A snapshot of the messages received so far, oldest first. */
    public List<Component> getReceivedMessages() {
        synchronized (receivedMessages) {
            return new ArrayList<>(receivedMessages);
        }
    }
}
