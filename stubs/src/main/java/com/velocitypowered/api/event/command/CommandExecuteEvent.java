// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent;
import java.util.Optional;

/**
 * A command line (without the leading slash) is about to be run; handlers may deny it or replace
 * the line.
 */
public final class CommandExecuteEvent implements ResultedEvent<CommandExecuteEvent.CommandResult> {
    private final CommandSource commandSource;
    private final String command;
    private CommandResult result = CommandResult.allowed();

    public CommandExecuteEvent(CommandSource commandSource, String command) {
        this.commandSource = commandSource;
        this.command = command;
    }

    public CommandSource getCommandSource() {
        return commandSource;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public CommandResult getResult() {
        return result;
    }

    @Override
    public void setResult(CommandResult result) {
        this.result = result;
    }

    public static final class CommandResult implements ResultedEvent.Result {
        private static final CommandResult ALLOWED = new CommandResult(true, null);
        private static final CommandResult DENIED = new CommandResult(false, null);

        private final boolean allowed;
        private final String command;

        private CommandResult(boolean allowed, String command) {
            this.allowed = allowed;
            this.command = command;
        }

        public static CommandResult allowed() {
            return ALLOWED;
        }

        public static CommandResult denied() {
            return DENIED;
        }

        /**
         * Runs the given line instead of the one typed.
         */
        public static CommandResult command(String command) {
            return new CommandResult(true, command);
        }

        /**
         * The replacement line, if one was set.
         */
        public Optional<String> getCommand() {
            return Optional.ofNullable(command);
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        @Override
        public String toString() {
            return !allowed ? "denied" : command == null ? "allowed" : "command: " + command;
        }
    }
}
