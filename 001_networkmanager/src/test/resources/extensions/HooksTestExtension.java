package nl.rensavik.networkmanager.hookstest;

import nl.rensavik.networkmanager.api.event.EventSubscription;
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent;
import nl.rensavik.networkmanager.api.extensions.NMExtension;
import nl.rensavik.networkmanager.api.models.player.Player;
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook;

/**
 * The extension ExtensionsTest compiles and packs with an extension.yml: it tells the console when
 * it is enabled, disabled and its configs reloaded, hears chat through the event bus and supplies
 * %hookstest_...% while enabled.
 */
public class HooksTestExtension extends NMExtension {
    private EventSubscription<PlayerChatEvent> chat;

    @Override
    protected void onEnable() {
        getNetworkManager().getPlaceholderManager().registerPlaceholder(new PlaceholderHook() {
            @Override
            public String getIdentifier() {
                return "hookstest";
            }

            @Override
            public String onPlaceholderRequest(Player player, String parameters) {
                return "ext-" + parameters;
            }
        });
        chat = getEventBus().subscribe(PlayerChatEvent.class, event -> say("heard " + event.getPlayer().getName() + ": " + event.getMessage()));
        say("enabled");
    }

    @Override
    protected void onDisable() {
        getNetworkManager().getPlaceholderManager().unregisterPlaceholder("hookstest");
        getEventBus().unsubscribe(chat);
        say("disabled");
    }

    @Override
    protected void onConfigsReload() {
        say("configs reloaded");
    }

    private void say(String text) {
        getNetworkManager().getConsole().sendMessage(getInfo().getName() + " " + text);
    }
}
