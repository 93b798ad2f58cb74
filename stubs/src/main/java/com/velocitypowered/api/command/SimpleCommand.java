// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.command;

import java.util.List;

/**
 * A command that receives the raw arguments split on spaces.
 */
public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    /**
     * Suggestions for the argument being typed; none unless a command overrides this.
     */
    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    /**
     * One run of the command: who ran it, under which alias, and with which arguments.
     */
    interface Invocation {
        CommandSource source();

        String alias();

        String[] arguments();
    }
}
