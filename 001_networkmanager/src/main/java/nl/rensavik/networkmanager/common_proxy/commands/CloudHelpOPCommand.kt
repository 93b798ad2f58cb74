/*
 * Registers a player-only, permission-guarded command that takes the rest of the input as a help
 * request. The handler checks a per-player cooldown and posts a cancellable event. If both pass,
 * it confirms to the sender, starts the cooldown, alerts staff, and stores the request. The early
 * steps can end the handler before anything later runs, so the order of these steps decides what a
 * blocked or cancelled request leaves behind.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.event.events.HelpOPRequestEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.Cooldown
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.messaging.data.HelpOPAlertData
import nl.rensavik.networkmanager.common.messaging.handlers.HelpOPAlertHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudHelpOPCommand(private val networkManager: NetworkManagerPluginBase) {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .permission("networkmanager.command.helpop")
                .senderType(Player::class.java)
                .required("message", StringParser.greedyStringParser())
                .handler { context ->
                    val sender = context.sender()
                    val message = context.get<String>("message")

                    val cachedValues = networkManager.cacheManager.cachedValues
                    // Checked before the event is posted, so a player still in cooldown produces
                    // no event, alert, or stored record.
                    if (Cooldown.isInCooldown(sender.uuid, "helpop")) {
                        Message.HELPOP_COOLDOWN.send(sender, mapOf("cooldown" to TimeUtils.getTimeString(sender, Cooldown.getTimeLeft(sender.uuid, "helpop"))))
                        return@handler
                    }

                    val networkManagerEvent = HelpOPRequestEvent(sender, message)
                    networkManager.eventBus.post(networkManagerEvent)
                    // A cancelled event returns before the cooldown starts, so the player can try
                    // again at once.
                    if (networkManagerEvent.isCancelled) {
                        return@handler
                    }

                    Message.HELPOP_SUCCESS.send(sender, mapOf("message" to message))
                    // The cooldown is keyed by the player's UUID and the "helpop" label, and its
                    // length comes from the HELPOP_COOLDOWN setting.
                    Cooldown(sender.uuid, "helpop", cachedValues.getInteger(Setting.HELPOP_COOLDOWN)).start()

                    // With RedisBungee, only the UUID and message are sent through the messaging
                    // handler. Otherwise staff matching the given permission nodes are alerted
                    // directly.
                    if (networkManager.isRedisBungee) {
                        val data = HelpOPAlertData(sender.uuid, message)
                        networkManager.messagingServiceManager.getHandler(HelpOPAlertHandler::class).send(data)
                    } else {
                        networkManager.universalUtils.sendTranslatableMessageToStaff(
                            Message.HELPOP_ALERT,
                            arrayOf("networkmanager.helpop.notify", "networkmanager.admin"),
                            mapOf(
                                "playername" to sender.name,
                                "displayname" to sender.displayName,
                                "player_name" to sender.name,
                                "player_displayname" to sender.displayName,
                                "server_name" to sender.server.toString(),
                                "server_displayname" to sender.serverDisplay,
                                "message" to message
                            )
                        )
                    }

                    // The request is stored with the player's current server and the time,
                    // whichever alert path was taken.
                    networkManager.storage.dao.helpOPDao.insertHelpOPRequest(sender.uuid, message, sender.server!!, System.currentTimeMillis())
                }
        )
    }
}
