/*
 * Registers the nickname command in five variants: show own, reset own, reset another, set own and
 * set another. Every variant except show funnels into setNickName. For a non-blank nickname,
 * setNickName runs an optional swear filter that can raise a cancellable FilterEvent. It then
 * parses formatting tags against the sender's permissions and checks the plain-text result against
 * a per-player length limit, an allowed-character regex and the other cached players. Finally it
 * posts a cancellable NicknameChangeEvent and writes the result to the player, the players cache
 * and an update message. A null or blank nickname clears the nickname instead.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.util.Locale
import java.util.regex.PatternSyntaxException

import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.NicknameChangeEvent
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.PermissionPluginUtils
import nl.rensavik.networkmanager.api.utils.stripColors
import nl.rensavik.networkmanager.api.utils.toLegacy
import nl.rensavik.networkmanager.api.utils.adventure.containsMiniMessage
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toMiniMessage
import nl.rensavik.networkmanager.api.utils.adventure.toPlainText
import nl.rensavik.networkmanager.api.utils.adventure.TagPermissions
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common.models.player.PlayerBase
import nl.rensavik.networkmanager.common.modules.CachedPlayersBase
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.key.CloudKey
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudNicknameCommand(private val networkManager: NetworkManagerPluginBase) {
    /**
     * Getters look the cache up again on every access instead of capturing it at construction.
     */
    private val cachedValues: CachedValues get() = networkManager.cacheManager.cachedValues
    /**
     * Cast to CachedPlayersBase because updateNickname and sendUpdatePlayerNickMessage are called
     * on that type.
     */
    private val cachedPlayers: CachedPlayersBase get() = networkManager.cacheManager.cachedPlayers as CachedPlayersBase

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val basePermission = "networkmanager.command.nickname"
        // Each variant below is built by chaining further steps onto this builder, starting from
        // the base permission.
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)

        // A typed key lets context.get return a String without a cast.
        val nicknameKey: CloudKey<String> = CloudKey.of("nickname", String::class.java)

        // Own default
        commandManager.command(
            builder
                .senderType(Player::class.java)
                .handler { context ->
                    val sender = context.sender() as Player
                    // Nicknames are stored as legacy-formatted strings; null or empty means no
                    // nickname is set.
                    val nickname = sender.nickName
                    if (nickname.isNullOrEmpty()) {
                        Message.NICKNAME_NO_NICK.send(sender)
                        return@handler
                    }
                    sender.sendMessage(Message.NICKNAME_NICKIS as TranslatableMessage, mapOf("nickname" to nickname.parseLegacy()))
                }
        )

        // Own reset
        commandManager.command(
            builder.senderType(Player::class.java)
                .permission("$basePermission.reset")
                .literal("reset", "off")
                .handler { context ->
                    val sender = context.sender() as Player
                    // A null input takes the reset branch of setNickName and skips all validation.
                    setNickName(sender, sender, null)
                }
        )

        // Other reset
        commandManager.command(
            builder
                .permission("$basePermission.reset.others")
                .literal("reset", "off")
                .required("target", NMPlayerParser.nmPlayerParser())
                .handler { context ->
                    val sender = context.sender()
                    // The target is fetched by its string name, so it comes back untyped and is
                    // cast to Player.
                    val target = context.get("target") as Player
                    setNickName(sender, target, null)
                }
        )

        // Own set
        commandManager.command(
            builder
                .senderType(Player::class.java)
                .required(nicknameKey, StringParser.quotedStringParser())
                .handler { context ->
                    val sender = context.sender() as Player
                    val nickname = context.get<String>(nicknameKey)
                    // When setting one's own nickname, the sender is both the permission holder
                    // for tags and the player whose length limit applies.
                    setNickName(sender, sender, nickname)
                }
        )

        // Other set
        commandManager.command(
            builder
                .permission("$basePermission.others")
                .required(nicknameKey, StringParser.quotedStringParser())
                .required("target", NMPlayerParser.nmPlayerParser())
                .handler { context ->
                    val sender = context.sender()
                    val nickname = context.get<String>(nicknameKey)
                    val target = context.get("target") as Player
                    // The sender here may be any Sender, not only a player; tag permissions come
                    // from the sender, the length limit from the target.
                    setNickName(sender, target, nickname)
                }
        )
    }

    /**
     * With the setting "[a-zA-Z0-9_]+", "Steve_1" passes and "Steve!" fails, because matches
     * requires the whole string to match. An empty setting disables the check, and an invalid
     * pattern is logged and then treated as allowed.
     */
    private fun containsAllowedCharacters(input: String): Boolean {
        val allowedCharacters = cachedValues.getString(Setting.NICKNAME_ALLOWED_CHARACTERS_REGEX)
        if (allowedCharacters.isEmpty()) return true

        return try {
            input.matches(allowedCharacters.toRegex())
        } catch (ex: PatternSyntaxException) {
            networkManager.logger.severe("Regex ${Setting.NICKNAME_ALLOWED_CHARACTERS_REGEX.variable}:$allowedCharacters is invalid. Please correct this!")
            true
        }
    }

    /**
     * Ignores the player being renamed. Only players that have a nickname are compared, and for
     * them a clash with either their stripped nickname or their username counts,
     * case-insensitively.
     */
    private fun isNickInUse(player: Player, nick: String): Boolean {
        val lowerNick = nick.lowercase(Locale.getDefault()).stripColors()
        return networkManager.cacheManager.cachedPlayers.players.values.any inUse@{ target ->
            if (player.name == target.name) return@inUse false
            val matchNick = target.nickName?.stripColors() ?: return@inUse false
            lowerNick == matchNick.lowercase(Locale.getDefault()) || lowerNick == target.name.lowercase(Locale.getDefault())
        }
    }

    /**
     * Validation steps return early; every validation failure except a cancelled or blocked filter
     * result sends the sender a message. Nothing is written unless the whole chain passes and the
     * change event is not cancelled.
     */
    private fun setNickName(sender: Sender, player: Player, input: String?) {
        val base = player as PlayerBase
        var nickname = input
        // A null, empty or whitespace-only input skips validation and is stored as-is, which
        // resets the nickname.
        if (!nickname.isNullOrEmpty() && !nickname.isNullOrBlank()) {
            if (cachedValues.getBoolean(Setting.NICKNAME_USE_FILTER)) {
                val result = networkManager.chatManager.filterSwearWords(player, nickname)
                // The FilterEvent is posted only when the filter flagged the text. A cancelled
                // event aborts silently; otherwise a block still aborts and a replacement is
                // substituted.
                if (result.blocked || result.replacement != null) {
                    val filterEvent = FilterEvent(player, FilterType.SWEAR, nickname)
                    networkManager.eventBus.post(filterEvent)
                    if (filterEvent.isCancelled) {
                        return
                    }
                }

                if (result.blocked) return
                if (result.replacement != null) nickname = result.replacement!!
            }

            val nickNameIsMiniMessage = nickname.containsMiniMessage()
            // Legacy codes are converted to MiniMessage first, so a single tag-permission pass
            // covers both formats.
            val nicknameComponent = TagPermissions.parseTags("networkmanager.nickname.tags", if (nickNameIsMiniMessage) nickname else nickname.parseLegacy().toMiniMessage(), sender::hasPermission)
            val plainNickname = nicknameComponent.toPlainText()
            // Length is measured on plain text, so "<red>Bob" counts as 3 characters.
            val nicknameLength = plainNickname.length
            val maxNicknameLength = getMaximumNicknameLength(player)
            if (nicknameLength > maxNicknameLength) {
                Message.NICKNAME_TOOLONG.send(sender)
                return
            }

            if (!containsAllowedCharacters(plainNickname)) {
                Message.NICKNAME_DISALLOWED_CHARACTERS.send(sender)
                return
            }

            // The uniqueness check uses the plain text, so colour differences cannot make a
            // duplicate nickname look unique.
            if (isNickInUse(player, plainNickname)) {
                Message.NICKNAME_INUSE.send(sender)
                return
            }
            // The accepted nickname is stored in legacy form, with only the tags the sender was
            // permitted to use.
            nickname = nicknameComponent.toLegacy()
        }

        // The event receives the target's name and the final nickname, which is null or blank on
        // reset.
        val nicknameChangeEvent = NicknameChangeEvent(sender, base.name, nickname)
        networkManager.eventBus.post(nicknameChangeEvent)
        if (nicknameChangeEvent.isCancelled) return

        player.isUpdate = true
        player.nickName = nickname
        cachedPlayers.updateNickname(player.uuid, nickname)
        // The cache is updated before the update message is sent, so the message is built from the
        // new value.
        cachedPlayers.sendUpdatePlayerNickMessage(player)

        if (!nickname.isNullOrEmpty() && !nickname.isNullOrBlank()) {
            player.displayName = nickname.parseLegacy()
            sender.sendMessage(Message.NICKNAME_SETNICK as TranslatableMessage, mapOf("playername" to base.name, "nickname" to player.nicknameOrUserName.parseLegacy()))
        } else {
            // On reset, the display name falls back to the username component.
            player.displayName = base.name()
            sender.sendMessage(Message.NICKNAME_DISABLED as TranslatableMessage, mapOf("playername" to base.name))
        }
    }

    /**
     * A wildcard permission returns 192. Otherwise, numeric suffixes of
     * networkmanager.nickname.length.N permissions are collected and the highest wins; for
     * example, length.16 and length.24 give 24 and length.abc is ignored. With no numeric suffix,
     * the configured setting is used.
     */
    private fun getMaximumNicknameLength(player: Player): Int {
        val maxLengthSetting = cachedValues.getInteger(Setting.NICKNAME_MAXLENGTH)
        val permissionBase = "networkmanager.nickname.length"
        if (player.hasPermission("$permissionBase.*")) return 192

        return PermissionPluginUtils.getPlayerPermissions(player)
            .filter { it.startsWith("$permissionBase.", ignoreCase = true) }
            .mapNotNull { it.replace("$permissionBase.", "").toIntOrNull() }
            .maxOrNull() ?: maxLengthSetting
    }
}
