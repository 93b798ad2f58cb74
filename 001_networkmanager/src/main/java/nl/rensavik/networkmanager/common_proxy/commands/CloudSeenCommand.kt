/*
 * Registers a "seen" command, with a name and aliases chosen by the caller, that reports how long
 * ago a player logged in or out along with their current details. A vanished target is answered as
 * offline unless the sender holds the vanish bypass permission. Otherwise the time is formatted in
 * the sender's language and sent with the name, server, client version, online state and tag.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.models.tags.Tag
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudSeenCommand {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.seen")
            .required("target", NMPlayerParser.nmPlayerParser())
            .handler { context ->
                val sender = context.sender()
                val target = context.get<Player>("target")

                // The reply is the same offline message as for a player who is really offline, so
                // a sender without the bypass cannot tell that the target is vanished.
                if (target.vanished && !sender.hasPermission("networkmanager.seen.bypass.vanish")) {
                    Message.TARGET_OFFLINE.send(sender, mapOf("playername" to target.name))
                    return@handler
                }

                // For an online player the time runs from lastlogin, which is how long they have
                // been on; for an offline player it runs from lastlogout.
                val time = if (target.isOnline) TimeUtils.formatDateDiff(
                    sender.language,
                    target.lastlogin
                ) else TimeUtils.formatDateDiff(
                    sender.language,
                    target.lastlogout
                )

                val tag: Tag? = target.tag
                // A player without a tag gets an empty string, so the placeholder still resolves.
                val tag1 = tag?.tag ?: ""

                val replacements = mapOf(
                    "playername" to target.name,
                    "displayname" to target.displayName,
                    "server" to target.serverDisplay,
                    "version" to target.protocolVersion.versionName,
                    "online" to sender.networkManagerPlugin.getMessageComponent(sender.language, if (target.isOnline) Message.ONLINE else Message.OFFLINE),
                    "tag" to tag1,
                    "time" to time
                )
                sender.sendMessage(Message.SEEN_SUCCESS, replacements)
            })
    }
}
