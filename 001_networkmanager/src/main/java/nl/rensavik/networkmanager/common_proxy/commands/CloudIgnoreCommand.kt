/*
 * Registers a player-only ignore command that works as a toggle. Given a target, it adds or
 * removes that player in both the sender's in-memory settings and the players DAO, then announces
 * the change through the cached-players module. Without a target, it lists the ignored players as
 * clickable entries. Players with the exempt permission cannot be newly ignored.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common.modules.CachedPlayersBase
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.TypedCommandComponent
import nl.rensavik.networkmanager.lib.cloud.suggestion.BlockingSuggestionProvider

class CloudIgnoreCommand(private val networkManager: NetworkManagerPluginBase) {
    /**
     * The argument is optional, so the handler branches on whether it is present. The same
     * component object is used both to register the argument and to read it back with
     * context.optional.
     */
    private val targetArgument: TypedCommandComponent<Player, Player> = NMPlayerParser
        .nmPlayerComponent<Player>()
        .name("target")
        .optional()
        .suggestionProvider(BlockingSuggestionProvider.Strings<Player> { context, _ ->
            // Suggest ignored players first, followed by everyone online
            context.sender().let { player -> player.playerSettings.ignoredPlayers.values + player.networkManagerPlugin.onlinePlayers.values }
        })
        .build()

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .permission("networkmanager.command.ignore")
                .senderType(Player::class.java)
                .argument(targetArgument)
                .handler { context ->
                    val player = context.sender() as Player
                    val targetOptional = context.optional(targetArgument)
                    if (targetOptional.isPresent) {
                        val target = targetOptional.get()
                        val playersDao = networkManager.storage.dao.playersDao
                        // Toggle rule: an already-ignored target is removed, otherwise it is
                        // added. The in-memory settings change first, then the stored record. The
                        // exempt check below only guards the add branch, so an exempt player who
                        // is already ignored can still be unignored.
                        if (player.playerSettings.isPlayerIgnored(target)) {
                            player.playerSettings.removeIgnoredPlayer(target)
                            playersDao.removeIgnoredPlayer(player.uuid, target.uuid)
                            Message.IGNORE_UNIGNORING.send(player, mapOf("playername" to target.name, "displayname" to target.displayName))
                        } else {
                            if (target.hasPermission("networkmanager.ignore.exempt")) {
                                Message.IGNORE_EXEMPT.send(player, mapOf("playername" to target.name, "displayname" to target.displayName))
                                // Returning here also skips the ignore-update message further
                                // down, since nothing changed.
                                return@handler
                            }
                            player.playerSettings.addIgnoredPlayer(target)
                            playersDao.addIgnoredPlayer(player.uuid, target.uuid)
                            Message.IGNORE_IGNORING.send(player, mapOf("playername" to target.name, "displayname" to target.displayName))
                        }

                        // This runs after both toggle branches. The cast is needed because
                        // sendUpdatePlayerIgnoreMessage is called on CachedPlayersBase, and a
                        // different implementation would throw ClassCastException.
                        val cachedPlayers = networkManager.cacheManager.cachedPlayers
                        (cachedPlayers as CachedPlayersBase).sendUpdatePlayerIgnoreMessage(player, target.uuid, target.name)
                    } else {
                        // An empty ignore map gets its own message, so IGNORE_LIST is never sent
                        // with an empty list.
                        if (player.playerSettings.ignoredPlayers.isEmpty()) {
                            Message.IGNORE_NONE.send(player)
                        } else {
                            val textBuilder = Component.text()
                            // Each entry's click runs "/ignore" with the player's string form,
                            // which re-enters this command and takes the unignore branch. A space
                            // is appended after every entry, including the last.
                            for (ignoredPlayer in player.playerSettings.ignoredPlayers.values) {
                                textBuilder.append(
                                    ignoredPlayer.toComponent()
                                        .hoverEvent(HoverEvent.showText("<gold>Click to unignore $ignoredPlayer".parse()))
                                        .clickEvent(ClickEvent.runCommand("/ignore $ignoredPlayer"))
                                )
                                    .append(Component.space())
                            }

                            Message.IGNORE_LIST.send(player, mapOf("list" to textBuilder.build()))
                        }
                    }
                }
        )
    }
}
