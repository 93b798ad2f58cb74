// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.command;

/** The server console: an operator that keeps what it is sent. */
public class ConsoleCommandSender extends CommandSender {

    public ConsoleCommandSender() {
        setOp(true);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
