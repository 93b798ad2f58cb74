// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * An Adventure audience that keeps what it is sent: chat messages (every sendMessage variant ends
 * here), action bars, titles and the tab-list header and footer.
 */
public abstract class StandInAudience implements Audience {
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private final List<Component> actionBars = new CopyOnWriteArrayList<>();
    private final List<Title> titles = new CopyOnWriteArrayList<>();
    private volatile Component playerListHeader = Component.empty();
    private volatile Component playerListFooter = Component.empty();

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        messages.add(message);
        received(message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(message);
    }

    @Override
    public void showTitle(Title title) {
        titles.add(title);
    }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        this.playerListHeader = header;
        this.playerListFooter = footer;
    }

    /**
     * Called after each chat message is stored.
     */
    protected abstract void received(Component message);

    public List<Component> getMessages() {
        return List.copyOf(messages);
    }

    public List<Component> getActionBars() {
        return List.copyOf(actionBars);
    }

    public List<Title> getTitles() {
        return List.copyOf(titles);
    }

    public Component getPlayerListHeader() {
        return playerListHeader;
    }

    public Component getPlayerListFooter() {
        return playerListFooter;
    }
}
