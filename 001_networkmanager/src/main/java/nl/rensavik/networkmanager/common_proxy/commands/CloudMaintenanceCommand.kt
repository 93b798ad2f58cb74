/*
 * Registers a maintenance command with toggle, enable (also "yes"/"on"), disable (also "no"/"off")
 * and status forms. Each form has its own permission under the base one. The current state is read
 * from the "maintenance_enabled" cached value. Every change first sets the MOTD flag and then
 * calls toggleMaintenanceMode with "1" or "0". Both fields are resolved in the constructor by
 * casting, so the plugin's cache manager must be a proxy cache manager holding NMCachedValues.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.minimessage.tag.resolver.Formatter
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.modules.NMCachedValues
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCacheManager
import nl.rensavik.networkmanager.common_proxy.modules.ICachedMotd
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.context.CommandContext

class CloudMaintenanceCommand(networkManager: NetworkManagerPluginBase) {
    /**
     * This cast throws ClassCastException at construction if the cached values are not
     * NMCachedValues.
     */
    private val cachedValues: NMCachedValues = networkManager.cacheManager.cachedValues as NMCachedValues
    /**
     * This cast throws ClassCastException at construction unless the cache manager is an
     * AbstractProxyCacheManager.
     */
    private val cachedMotd: ICachedMotd = (networkManager.cacheManager as AbstractProxyCacheManager).cachedMotd

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val basePermission = "networkmanager.command.maintenance"
        val builder: Command.Builder<Sender> = commandManager.commandBuilder(name, *aliases).permission(basePermission)
        commandManager.command(
            builder
                .permission("$basePermission.toggle")
                .literal("toggle")
                .handler { commandContext: CommandContext<Sender> ->
                    val sender = commandContext.sender()
                    // Toggle flips whatever the stored value is. The MOTD flag is always set, but
                    // the success message is sent only when toggleMaintenanceMode returns true.
                    if (cachedValues.getBoolean("maintenance_enabled")) {
                        cachedMotd.isMaintenanceModeEnabled = false
                        if (cachedValues.toggleMaintenanceMode("0")) {
                            Message.MAINTENANCEMODE_DISABLED.send(sender)
                        }
                    } else {
                        cachedMotd.isMaintenanceModeEnabled = true
                        if (cachedValues.toggleMaintenanceMode("1")) {
                            Message.MAINTENANCEMODE_ENABLED.send(sender)
                        }
                    }
                }
        )
        commandManager.command(
            builder
                .permission("$basePermission.enable")
                .literal("enable", "yes", "on")
                .handler { commandContext: CommandContext<Sender> ->
                    val sender: Sender = commandContext.sender()
                    // Enabling when the mode is already on only reports the status as true.
                    // Otherwise the success message is sent whatever toggleMaintenanceMode
                    // returns.
                    if (cachedValues.getBoolean("maintenance_enabled")) {
                        Message.MAINTENANCEMODE_ALREADY_SET.send(sender, Formatter.booleanChoice("status", true))
                        return@handler
                    }
                    cachedMotd.isMaintenanceModeEnabled = true
                    cachedValues.toggleMaintenanceMode("1")
                    Message.MAINTENANCEMODE_ENABLED.send(sender)
                }
        )
        commandManager.command(
            builder
                .permission("$basePermission.disable")
                .literal("disable", "no", "off")
                .handler { commandContext: CommandContext<Sender> ->
                    val sender: Sender = commandContext.sender()
                    // This mirrors enable: when the mode is already off, the status is reported as
                    // false and nothing changes.
                    if (!cachedValues.getBoolean("maintenance_enabled")) {
                        Message.MAINTENANCEMODE_ALREADY_SET.send(sender, Formatter.booleanChoice("status", false))
                        return@handler
                    }
                    cachedMotd.isMaintenanceModeEnabled = false
                    cachedValues.toggleMaintenanceMode("0")
                    Message.MAINTENANCEMODE_DISABLED.send(sender)
                }
        )
        commandManager.command(
            builder
                .permission("$basePermission.status")
                .literal("status")
                .handler { commandContext: CommandContext<Sender> ->
                    val sender: Sender = commandContext.sender()
                    // The status comes from the stored cached value, not from the MOTD flag.
                    Message.MAINTENANCEMODE_STATUS.send(
                        sender,
                        Formatter.booleanChoice("status", cachedValues.getBoolean("maintenance_enabled"))
                    )
                }
        )
    }
}
