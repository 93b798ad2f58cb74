/*
 * Registers the playtime command family by chaining from one base builder. The variants show the
 * sender's own playtime, show another player's playtime, list a paged top list, and reset playtime
 * for one player or for all. Every display path builds its placeholders with getPlaceholders,
 * which reads the player's live playtime in milliseconds. Reset operations clear online players in
 * memory and offline players through the players DAO, and a false return from the DAO produces an
 * error message.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.replace
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common.models.player.PlayerBase
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser

class CloudPlaytimeCommand(private val networkManager: NetworkManagerPluginBase) {
    fun registerCommands(
        commandManager: CommandManager<Sender>,
        name: String,
        vararg aliases: String
    ) {
        // Each subcommand's permission node extends this base: .others, .top, .reset and
        // .reset.all.
        val basePermission = "networkmanager.command.playtime"
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)

        // The bare command accepts only players, because it reports the sender's own playtime.
        commandManager.command(
            builder
                .senderType(Player::class.java)
                .handler { context ->
                    val sender = context.sender() as Player
                    Message.PLAYTIME.send(sender, getPlaceholders(sender, sender))
                }
        )

        commandManager.command(
            builder.permission("$basePermission.others")
                .required("target", NMPlayerParser.nmPlayerParser())
                .handler { context ->
                    val sender = context.sender() as Sender
                    val target = context.get<Player>("target")
                    // Map addition lets the right-hand entries win on duplicate keys. A null
                    // nickname becomes an empty string, so the placeholder is always filled.
                    val placeholders = getPlaceholders(sender, target) + mapOf(
                        "playername" to target.name,
                        "username" to target.userName,
                        "nickname" to (target.nickName ?: ""),
                        "displayname" to target.displayName
                    )
                    // The message uses the target for player context but is rendered in the
                    // sender's language.
                    val message = networkManager.getMessageComponent(target, sender.language, Message.PLAYTIME_OTHER, placeholders)
                    sender.sendMessage(message)
                }
        )

        commandManager.command(
            builder.literal("top")
                .permission("$basePermission.top")
                .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
                .handler { context ->
                    val sender = context.sender() as Sender
                    // The page number defaults to 1 when it is omitted.
                    val page = context.get<Number>("page").toInt()
                    val cachedValues = networkManager.cacheManager.cachedValues

                    // This text is shown by the paginator when there are no rows.
                    val backAndForwardsUnavailable = "<gray>There is no playtime data!"
                    val helpHeader =
                        networkManager.getMessage(sender, Message.PLAYTIME_TOP_HEADER)
                    val paginationBuilder = AdventurePagination(
                        networkManager, sender,
                        emptyMessage = backAndForwardsUnavailable, renderHeader = helpHeader
                    ).paginationBuilder

                    val rows = ArrayList<Component>()

                    // The limit sets how many UUIDs are read from storage. Any UUID that getPlayer
                    // cannot resolve is skipped, so the list can be shorter than the limit.
                    val limit = cachedValues.getInteger(Setting.PLAYTIME_TOP_LIMIT)
                    val topPlayTimesUUID =
                        networkManager.storage.dao.playersDao.getTopPlaytimeUUID(limit)
                    // Destructuring takes the first component of each result, which is the UUID.
                    topPlayTimesUUID.forEach { (uuid) ->
                        val player = networkManager.getPlayer(uuid) ?: return@forEach
                        rows.add(networkManager.getMessageComponent(player, sender.language, Message.PLAYTIME_TOP, getPlaceholders(sender, player)))
                    }

                    // The row renderer replaces <position> with the index plus one, so index 0
                    // shows 1. A null row falls back to red "ERR?" text. The last lambda builds
                    // page links, for example "/playtime top 3" when the name is playtime and it
                    // is 3.
                    paginationBuilder.build<Component>(
                        Component.empty(),
                        { row, i ->
                            listOf(row?.replace("<position>", Component.text((i + 1).toString()))
                                ?: ((Component.text("${i + 1}. ").color(NamedTextColor.YELLOW)).content("ERR?").color(NamedTextColor.RED)))
                        },
                        { "/$name top $it" }
                    ).render(rows, page).forEach {
                        sender.sendMessage(it)
                    }
                }
        )

        commandManager.command(builder
            .literal("reset")
            .literal("all")
            .permission("$basePermission.reset.all")
            .handler { context ->
                val sender = context.sender() as Sender
                if (resetAllPlayersPlaytime()) {
                    sender.sendRichMessage("<gray>You've reset the playtime of <red>all <gray>players.")
                } else sender.sendRichMessage("<gray>An error has occurred while resetting the playtime of <red>all <gray>players.<br>Please check the console for errors.")
            })

        commandManager.command(builder
            .literal("reset")
            .permission("$basePermission.reset")
            .required("target", NMPlayerParser.nmPlayerParser())
            .handler { context ->
                val sender = context.sender() as Sender
                val target = context.get<PlayerBase>("target")
                // An online player is only zeroed in memory here, and storage is not touched. An
                // offline player is reset through the DAO.
                if (target.isOnline) {
                    target.playtime = 0
                    sender.sendMessage("You've reset the playtime of ${target.name}")
                } else if (resetOfflinePlayerPlaytime(target.uuid)) {
                    sender.sendRichMessage("<gray>You've reset the playtime of <red>${target.name}")
                } else sender.sendRichMessage("<gray>An error has occurred while resetting the playtime of <red>${target.name}<gray>.<br>Please check the console for errors.")
            })
    }

    /**
     * Returns the DAO's success flag, and false makes the caller report an error.
     */
    private fun resetOfflinePlayerPlaytime(uuid: UUID): Boolean {
        return networkManager.storage.dao.playersDao.resetPlayerPlaytime(uuid)
    }

    /**
     * Cached players are zeroed before storage is reset, so the cache stays cleared even if the
     * storage reset returns false. The cast requires every cached player to be a PlayerBase.
     */
    private fun resetAllPlayersPlaytime(): Boolean {
        networkManager.cacheManager.cachedPlayers.players.values.forEach { player ->
            (player as PlayerBase).playtime = 0L
        }
        return networkManager.storage.dao.playersDao.resetAllPlayersPlaytime()
    }

    /**
     * livePlaytime is in milliseconds, so the time string gets seconds: 3,725,000 ms is passed on
     * as 3725. The hour, minute and second values are computed from the raw milliseconds.
     */
    private fun getPlaceholders(sender: Sender, player: Player): Map<String, Any> =
        mapOf(
            "playtime" to TimeUtils.getTimeString(sender, (player.livePlaytime / 1000)),
            "playtime_h" to Methods.parseOnlineTimeHours(player.livePlaytime).toString(),
            "playtime_m" to Methods.parseOnlineTimeMinutes(player.livePlaytime).toString(),
            "playtime_s" to Methods.parseOnlineTimeSeconds(player.livePlaytime).toString()
        )
}
