// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Registry of the proxy's own commands.
 */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    /**
     * Registers the command under every alias of the meta, replacing any command already there.
     */
    void register(CommandMeta meta, Command command);

    /**
     * Removes this one alias; other aliases of the same command stay registered.
     */
    void unregister(String alias);

    boolean hasCommand(String alias);

    /**
     * Fires a CommandExecuteEvent for the line (without a leading slash) and, unless it is denied,
     * runs the registered command. Completes with false when the event denies the command or no
     * proxy command has that alias (the proxy would then forward it to the backend server).
     */
    CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);

    /**
     * Tab completion: matching aliases for the first word, otherwise the command's own suggestions.
     */
    CompletableFuture<List<String>> offerSuggestions(CommandSource source, String cmdLine);
}
