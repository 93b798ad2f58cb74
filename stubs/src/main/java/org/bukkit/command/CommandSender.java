// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Anything that can receive messages and hold permissions. As on Paper it is an Adventure
 * {@link Audience}; every chat message it is sent is kept, in order, and shown to the current
 * server's message listener.
 */
public abstract class CommandSender implements Audience {

    private final List<Component> receivedMessages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile boolean op;

    public abstract String getName();

    /**
     * A permission set by an attachment wins (the last added attachment first), then one set
     * explicitly; any other permission is granted to operators only.
     */
    public boolean hasPermission(String name) {
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(name.toLowerCase(Locale.ENGLISH));
            if (value != null) return value;
        }
        Boolean value = permissions.get(name);
        return value != null ? value : isOp();
    }

    /** A new, empty attachment of the plugin, in effect until it is removed. */
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin);
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        attachments.remove(attachment);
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
