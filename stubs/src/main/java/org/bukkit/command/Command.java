// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command that senders run by typing its name or one of its aliases. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;

    protected Command(String name) {
        this(name, new ArrayList<>());
    }

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * Runs the command; {@code commandLabel} is the name or alias the sender typed, {@code args}
     * the words after it.
     */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Suggestions for the last argument; none by default. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }
}
