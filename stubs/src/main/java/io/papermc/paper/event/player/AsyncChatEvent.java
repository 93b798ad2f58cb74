// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Paper's chat event. The viewer set is the live set the message will be shown to; each viewer
 * then gets what {@link #renderer()} renders for them. Until a handler sets one, the renderer
 * gives the vanilla "&lt;name&gt; message" line.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private final Component message;
    private ChatRenderer renderer = (source, sourceDisplayName, message, viewer) ->
            Component.translatable("chat.type.text", sourceDisplayName, message);
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
