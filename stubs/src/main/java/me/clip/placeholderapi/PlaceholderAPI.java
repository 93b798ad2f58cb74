// Stand-in for the PlaceholderAPI plugin (not served by any registry): only what the code calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.function.BiFunction;

import me.clip.placeholderapi.expansion.Relational;
import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Replaces placeholders in text by asking the hook registered under the placeholder's identifier:
 * {@code %identifier_params%} (or {@code {identifier_params}}) becomes what the hook returns for
 * {@code params}. Identifiers are matched case-insensitively. A placeholder whose hook is missing or
 * returns null is left as it is.
 */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return replace(text, '%', '%', (identifier, params) -> {
            PlaceholderHook hook = expansionManager().getHook(identifier);
            return hook == null ? null : hook.onRequest(player, params);
        });
    }

    public static String setBracketPlaceholders(OfflinePlayer player, String text) {
        return replace(text, '{', '}', (identifier, params) -> {
            PlaceholderHook hook = expansionManager().getHook(identifier);
            return hook == null ? null : hook.onRequest(player, params);
        });
    }

    /**
     * Replaces {@code %rel_identifier_params%} by asking the hook under {@code identifier}, if it is
     * {@link Relational}, about the two players.
     */
    public static String setRelationalPlaceholders(Player one, Player two, String text) {
        return replace(text, '%', '%', (prefix, rest) -> {
            if (!prefix.toLowerCase(Locale.ROOT).equals("rel")) return null;
            int separator = rest.indexOf('_');
            if (separator <= 0) return null;
            PlaceholderHook hook = expansionManager().getHook(rest.substring(0, separator));
            if (!(hook instanceof Relational)) return null;
            return ((Relational) hook).onPlaceholderRequest(one, two, rest.substring(separator + 1));
        });
    }

    /** Registers a hook under the identifier; false when the identifier is already taken. */
    public static boolean registerPlaceholderHook(String identifier, PlaceholderHook hook) {
        return expansionManager().register(identifier, hook);
    }

    private static LocalExpansionManager expansionManager() {
        return PlaceholderAPIPlugin.getInstance().getLocalExpansionManager();
    }

    /**
     * Scans for open...close pairs. The part before the first '_' inside is the identifier, the
     * rest the params. When nothing replaces a candidate, scanning resumes so that its closing
     * '%' can open the next placeholder ("100% sure %player_name%" still resolves the second).
     */
    private static String replace(String text, char open, char close, BiFunction<String, String, String> resolver) {
        StringBuilder out = new StringBuilder(text.length());
        int index = 0;
        while (true) {
            int start = text.indexOf(open, index);
            int end = start < 0 ? -1 : text.indexOf(close, start + 1);
            if (end < 0) {
                out.append(text, index, text.length());
                return out.toString();
            }
            String content = text.substring(start + 1, end);
            int separator = content.indexOf('_');
            String value = separator > 0 ? resolver.apply(content.substring(0, separator), content.substring(separator + 1)) : null;
            if (value != null) {
                out.append(text, index, start).append(value);
                index = end + 1;
            } else if (open == close) {
                out.append(text, index, end);
                index = end;
            } else {
                out.append(text, index, start + 1);
                index = start + 1;
            }
        }
    }
}
