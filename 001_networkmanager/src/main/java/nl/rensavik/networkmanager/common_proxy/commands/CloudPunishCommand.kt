/*
 * Registers a punish command that applies a predefined punishment, picked by id or name, to a
 * target player. The handler checks several things in a fixed order: permission for that
 * punishment, whether the target is exempt, and whether the template supplies the server or
 * duration its type needs. Each failed check sends one message and returns before anything is
 * built. Once all checks pass, an NMPunishment is built from the template, the success message and
 * placeholders are prepared, and then the punishment is applied.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.PrePunishment
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.toLegacy
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser.Companion.nmPlayerParser
import nl.rensavik.networkmanager.common.models.punishments.NMPunishment
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.common_proxy.commands.parser.PrePunishmentParser.Companion.nmPrePunishmentParser
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.context.CommandContext

class CloudPunishCommand(private val networkManager: NetworkManagerPluginBase) {

    /**
     * The command-level permission only lets the sender run the command at all. The handler then
     * separately requires permission for the specific punishment chosen.
     */
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .permission("networkmanager.command.punish")
                .required("target", nmPlayerParser())
                .required("id/name", nmPrePunishmentParser())
                .handler { context: CommandContext<Sender> ->
                    val sender = context.sender()
                    val target = context.get<Player>("target")
                    val prePunishment = context.get<PrePunishment>("id/name")

                    val id = prePunishment.id
                    // Holding either one of these is enough, so a punishment can be granted by its
                    // numeric id or by its name.
                    val permissions = arrayOf("networkmanager.punish.$id", "networkmanager.punish." + prePunishment.name)
                    if (!sender.anyPermission(*permissions)) {
                        sender.sendMessage(
                            Message.PRE_PUNISHMENT_NO_PERMISSION,
                            mapOf("id" to id, "name" to prePunishment.name)
                        )
                        return@handler
                    }

                    val type = prePunishment.type
                    // An exempt target stops the command before any server or duration checks run.
                    if (type.isExemptedFrom(target)) {
                        Message.PUNISHMENT_CANT_PUNISH.send(
                            sender,
                            mapOf("playername" to target.name, "displayname" to target.displayName)
                        )
                        return@handler
                    }

                    // This stays null for types that are not server-scoped. Server-scoped types
                    // are rejected when the template has no server.
                    var server: String? = null
                    if (type.isServer) {
                        if (prePunishment.server == null) {
                            Message.PRE_PUNISHMENT_INVALID_SERVER.send(sender, mapOf("id" to id))
                            return@handler
                        } else {
                            server = prePunishment.server
                        }
                    }

                    // A value of -1 marks a permanent punishment and stays -1 for non-temporary
                    // types. Temporary types reject templates whose duration is -1 or 0.
                    var duration = -1L
                    if (type.isTemp) {
                        // Temporary punishments need a set duration
                        if (prePunishment.duration == -1L || prePunishment.duration == 0L) {
                            Message.PRE_PUNISHMENT_INVALID_DURATION.send(sender, mapOf("id" to id))
                            return@handler
                        } else {
                            duration = prePunishment.duration
                        }
                    }

                    // For a sender that is not a Player, such as the console, %punisher-server% is
                    // replaced with an empty string.
                    val reason = prePunishment.reason.replace("%newline%", "\n")
                        .replace("%punisher-server%", if (sender is Player) sender.serverDisplay.toLegacy() else "")

                    // The end is start plus duration. For example, a duration of 3600000 at time T
                    // gives T+3600000. A permanent punishment keeps an end of -1.
                    val punishment = NMPunishment.Builder(networkManager)
                        .type(type)
                        .uuid(target.uuid)
                        .username(target.name)
                        .punisher(sender.uuid)
                        .punisherName(sender.name)
                        .time(System.currentTimeMillis())
                        .end(if (duration != -1L) System.currentTimeMillis() + duration else duration)
                        .ip(target.ip)
                        .server(server)
                        .reason(reason)
                        .silent(false)
                        .build()

                    // The message lookup can throw, and it happens before punish(). A missing
                    // message key therefore aborts the command before the punishment is applied.
                    val message = getSuccessMessage(type)
                    val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language)
                    punishment.punish()
                    sender.sendMessage(message, placeholders)
                })
    }

    @Throws(IllegalArgumentException::class)
    private fun getSuccessMessage(punishmentType: Punishment.Type): Message {
        // The key comes from the lowercased type name, so a type named BAN gives lang_ban_success.
        // An IllegalArgumentException is thrown when no message has that key.
        val key = "lang_${punishmentType.name.lowercase()}_success"
        return Message.getMessageByKey("lang_${punishmentType.name.lowercase()}_success")
            ?: throw IllegalArgumentException("Could not find $key message")
    }

}
