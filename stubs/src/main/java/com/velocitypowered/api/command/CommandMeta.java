// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The aliases a command is registered under (the first one is the primary alias) and the plugin
 * that owns it. Aliases are case-insensitive and kept lower-cased.
 */
public final class CommandMeta {
    private final List<String> aliases;
    private final Object plugin;

    private CommandMeta(Collection<String> aliases, Object plugin) {
        this.aliases = List.copyOf(aliases);
        this.plugin = plugin;
    }

    public Collection<String> getAliases() {
        return aliases;
    }

    public Object getPlugin() {
        return plugin;
    }

    public static final class Builder {
        private final Set<String> aliases = new LinkedHashSet<>();
        private Object plugin;

        public Builder(String alias) {
            aliases.add(alias.toLowerCase(Locale.ROOT));
        }

        public Builder aliases(String... aliases) {
            for (String alias : aliases) {
                this.aliases.add(alias.toLowerCase(Locale.ROOT));
            }
            return this;
        }

        public Builder plugin(Object plugin) {
            this.plugin = plugin;
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(new ArrayList<>(aliases), plugin);
        }
    }
}
