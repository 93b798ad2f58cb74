/*
 * Builds a lookup command but does not register it; the caller must register the returned builder.
 * When run, the command resolves a target player and sends the sender one formatted message. The
 * message holds the player's rank prefix or an offline notice, their IP or "HIDDEN", their alts,
 * ban and mute flags, and notes. The premium field is always "Unknown".
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.TextComponent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.PermissionPluginUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.Command

class CloudLookupCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    fun getCommand(name: String, vararg aliases: String): Command.Builder<Sender> {
        return networkManager.cloudCommandManager.commandManager
            .commandBuilder(name, *aliases)
            .permission("networkmanager.command.lookup")
            .required("target", NMPlayerParser.nmPlayerParser())
            .handler { commandContext ->
                val sender = commandContext.sender()
                val target = commandContext.get<Player>("target")
                // The permission prefix is looked up only when isPlayerOnline(uuid, false) reports
                // the target online. The prefix is parsed as legacy-coloured text.
                val rank: TextComponent = if (!networkManager.isPlayerOnline(target.uuid, false)) "Player is offline".toComponent() else PermissionPluginUtils.getPlayerPrefix(target).parseLegacy()
                // The real IP is shown only to senders holding the lookup IP permission or the
                // admin permission.
                val ip = if (sender.anyPermission(
                        "networkmanager.lookup.ip",
                        "networkmanager.admin"
                    )
                ) target.ip else "HIDDEN"
                // The default joinToString separator gives "a, b" for two alts. An empty list
                // becomes "No alts".
                val alts = target.alts.joinToString().ifEmpty { "No alts" }
                val replacements = mapOf(
                    "ip" to ip,
                    "alts" to alts,
                    "rank" to rank,
                    "isbanned" to target.isBanned.toString(),
                    "ismuted" to target.isMuted.toString(),
                    "notes" to parseLookupNotes(target.notes),
                    "premium" to "Unknown"
                )
                // The lookup format is fetched for this particular sender before the player and
                // map placeholders are applied.
                val message = networkManager.getMessage(
                    sender, Message.LOOKUP_FORMAT
                )
                sender.sendMessage(message.parse(target, replacements))
            }
    }

    /**
     * For example, ["a", "b"] builds "a.  b.  ", which trim turns into "a.  b.", and an empty list
     * gives "-". A list holding one empty note gives ".", not "-".
     */
    private fun parseLookupNotes(notes: List<String>): String {
        val builder = StringBuilder()
        notes.forEach { s ->
            builder.append(s).append(".  ")
        }
        return builder.toString().trim().ifEmpty { "-" }
    }
}
