// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's registry of commands by lower-case label. Each command is reachable as
 * {@code fallbackPrefix:name}, and under its name and aliases unless another command took them
 * first.
 */
public class CommandMap {

    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /** False when the command's own name was already taken (it stays reachable with its prefix). */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(prefix, command.getName(), command);
        for (String alias : command.getAliases()) {
            register(prefix, alias, command);
        }
        return registered;
    }

    private boolean register(String prefix, String label, Command command) {
        String lower = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + lower, command);
        return knownCommands.putIfAbsent(lower, command) == null;
    }

    /** The command under this label, or null. */
    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Every label with its command; removing entries unregisters them. */
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** Runs the typed line (without the leading slash); false when no command has its label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = getCommand(words[0]);
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
