// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of proxy commands by lower-cased alias. A command line is "alias arg1 arg2 ...", with
 * or without a leading slash.
 */
public final class StandInCommandManager implements CommandManager {
    private static final Logger LOGGER = Logger.getLogger("StandInCommandManager");

    private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {
    }

    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final EventManager eventManager;

    public StandInCommandManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            commands.put(alias, command);
        }
    }

    @Override
    public void unregister(String alias) {
        commands.remove(alias.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean hasCommand(String alias) {
        return commands.containsKey(alias.toLowerCase(Locale.ROOT));
    }

    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        String line = stripSlash(cmdLine);
        return eventManager.fire(new CommandExecuteEvent(source, line)).thenApply(event -> {
            CommandExecuteEvent.CommandResult result = event.getResult();
            if (!result.isAllowed()) {
                return false;
            }
            return execute(source, stripSlash(result.getCommand().orElse(line)));
        });
    }

    /**
     * Runs the registered command for the line at once, without a CommandExecuteEvent.
     *
     * @return false when no proxy command has the alias
     */
    public boolean execute(CommandSource source, String cmdLine) {
        String line = stripSlash(cmdLine);
        int space = line.indexOf(' ');
        String alias = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        Command command = commands.get(alias);
        // Only a SimpleCommand runs here; a RawCommand or BrigadierCommand under the alias gives
        // false, whereas Velocity runs all three kinds.
        if (!(command instanceof SimpleCommand simpleCommand)) {
            return false;
        }
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        String[] arguments = rest.isEmpty() ? new String[0] : rest.split(" +");
        try {
            // The command's hasPermission is never asked, so a source it would refuse still runs
            // it; Velocity denies such a source.
            simpleCommand.execute(new Invocation(source, alias, arguments));
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error while running command /" + line, e);
            throw e;
        }
        return true;
    }

    @Override
    public CompletableFuture<List<String>> offerSuggestions(CommandSource source, String cmdLine) {
        String line = stripSlash(cmdLine);
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            // Every alias with the prefix is offered, without the permission check Velocity makes
            // before listing a command.
            return CompletableFuture.completedFuture(commands.keySet().stream()
                    .filter(alias -> alias.startsWith(prefix))
                    .sorted()
                    .toList());
        }
        String alias = line.substring(0, space).toLowerCase(Locale.ROOT);
        if (!(commands.get(alias) instanceof SimpleCommand simpleCommand)) {
            return CompletableFuture.completedFuture(List.of());
        }
        // The word being typed is the last argument, empty right after a space.
        String[] arguments = line.substring(space + 1).split(" ", -1);
        return CompletableFuture.supplyAsync(() -> simpleCommand.suggest(new Invocation(source, alias, arguments)));
    }

    private static String stripSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}
