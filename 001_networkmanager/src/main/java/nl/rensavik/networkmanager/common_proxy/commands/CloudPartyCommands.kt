/*
 * Builds the proxy's party commands with the Cloud command framework; each get*Command method only
 * creates and returns a builder for one subcommand, rooted at the caller's name and aliases,
 * restricted to Player senders and to a permission under basePermission. Nearly every handler
 * follows the same path: look up the sender's or target's party through PartyManager, reject the
 * request with a Message if membership or ownership checks fail, then change the party and report
 * the outcome. Settings and the party manager are read through getters on the plugin on every
 * access, and targetKey is shared by every subcommand that names another player.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.Component.newline
import net.kyori.adventure.text.Component.text
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.party.PartyChatEvent
import nl.rensavik.networkmanager.api.manager.party.PartyManager
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.commands.cloud.parsers.OnlineNMPlayerParser.Companion.onlineNMPlayerParser
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.key.CloudKey
import nl.rensavik.networkmanager.lib.cloud.parser.standard.BooleanParser.booleanParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser.integerParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.greedyStringParser

/**
 * Holds no party state itself; every handler reads the current state from the plugin's managers
 * when it runs.
 */
class CloudPartyCommands(private val networkManager: NetworkManagerPluginProxyBase) {
    /**
     * Custom getter with no backing field, so each read goes back to the cache manager and picks
     * up the current settings object, not one captured at construction.
     */
    private val cachedValues: CachedValues
        get() = networkManager.cacheManager.cachedValues
    /**
     * Also resolved on every access, so handlers always use the plugin's current party manager.
     */
    private val partyManager: PartyManager
        get() = networkManager.partyManager

    /**
     * Root of the permission scheme: each subcommand requires this string plus a suffix, e.g.
     * "networkmanager.command.party.kick", and the help command checks the same suffixed strings.
     */
    val basePermission = "networkmanager.command.party"

    /**
     * Bare command with no literal: prints a header and then one syntax line for each subcommand
     * the sender is allowed to use, so players only see commands they can run.
     */
    fun getPartyCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)
            .senderType(Player::class.java)
            .handler { context ->
                val sender: Player = context.sender()
                // The party prefix is resolved once for this sender and passed as the
                // "partyprefix" placeholder to every syntax line below.
                val partyPrefix = Placeholder.component("partyprefix", networkManager.getMessageComponent(sender, Message.PARTY_PREFIX))
                Message.PARTY_COMMANDS_HEADER.send(sender)
                // Each check mirrors the permission of the matching get*Command builder; adding a
                // subcommand means adding a line here with the same suffix.
                if (sender.hasPermission("$basePermission.chat")) {
                    Message.PARTY_CHAT_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.invite")) {
                    Message.PARTY_INVITE_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.join")) {
                    Message.PARTY_JOIN_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.jump")) {
                    Message.PARTY_JUMP_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.kick")) {
                    Message.PARTY_KICK_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.leave")) {
                    Message.PARTY_LEAVE_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.leaderwarp")) {
                    Message.PARTY_LEADERWARP_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.setowner")) {
                    Message.PARTY_SETOWNER_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.setpublic")) {
                    Message.PARTY_SETPUBLIC_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.status")) {
                    Message.PARTY_STATUS_SYNTAX.send(sender, partyPrefix)
                }
                if (sender.hasPermission("$basePermission.list")) {
                    Message.PARTY_LIST_SYNTAX.send(sender, partyPrefix)
                }
            }
    }

    /**
     * With a message, runs it through the enabled party chat filters and sends it to the party;
     * with no message, toggles the sender's partyChat setting instead.
     */
    fun getChatCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.chat")
            .senderType(Player::class.java)
            .literal("chat")
            .optional("message", greedyStringParser())
            .handler { context ->
                val sender: Player = context.sender()
                // Checked first, so a player outside a party gets the not-in-party message both
                // when sending and when toggling.
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                // The argument is optional and greedy, so everything after "chat" becomes one
                // message, and leaving it off selects the toggle branch.
                val messageOptional = context.optional<String>("message")
                if (messageOptional.isPresent) {
                    // Mutable because the swear and caps filters may substitute a replacement, and
                    // later steps must see the already filtered text.
                    var message = messageOptional.get()
                    val cachedChat = networkManager.cacheManager.cachedChat
                    val chatManager = networkManager.chatManager
                    // Filter order is swear, caps, spam, advertising, then PartyChatEvent; each
                    // step can end the handler, and later filters only ever see text that passed
                    // the earlier ones.
                    if (this.cachedValues.getBoolean(Setting.ANTISWEAR_PARTY)) {
                        val result = networkManager.chatManager.filterSwearWords(sender, message)
                        // A FilterEvent is posted only when the filter actually acted, and it
                        // carries the text as it stood before this filter, not the replacement.
                        if (result.blocked || result.replacement != null) {
                            val event = FilterEvent(sender, FilterType.SWEAR, message)
                            networkManager.eventBus.post(event)
                            // Cancelling the FilterEvent drops the message entirely, even when the
                            // filter only wanted to replace text rather than block it.
                            if (event.isCancelled) {
                                return@handler
                            }
                        }

                        // A blocked result ends the handler whether or not the event was
                        // cancelled; only an unblocked result can continue with a replacement.
                        if (result.blocked) {
                            return@handler
                        }

                        result.replacement?.let { message = it }
                    }

                    // Runs on the output of the swear filter, so if both filters replace text, the
                    // caps filter works on the swear-filtered version.
                    if (this.cachedValues.getBoolean(Setting.ANTICAPS_PARTY)) {
                        val result = chatManager.filterCaps(sender, message)
                        if (result.blocked || result.replacement != null) {
                            val event = FilterEvent(sender, FilterType.CAPS, message)
                            networkManager.eventBus.post(event)
                            if (event.isCancelled) {
                                return@handler
                            }
                        }

                        if (result.blocked) {
                            return@handler
                        }

                        result.replacement?.let { message = it }
                    }

                    // Spam and advertising checks return true to reject; unlike the two filters
                    // above they post no FilterEvent and cannot rewrite the message.
                    if (this.cachedValues.getBoolean(Setting.ANTISPAM_PARTY) && chatManager.checkSpam(sender, message)) {
                        return@handler
                    }

                    if (this.cachedValues.getBoolean(Setting.ANTIAD_PARTY) && chatManager.checkAdvertisement(sender, message)) {
                        return@handler
                    }

                    // Posted only after every enabled filter has passed, so listeners see the
                    // final text; cancelling it stops both the log entry and the delivery.
                    val event = PartyChatEvent(sender, party, message)
                    networkManager.eventBus.post(event)
                    if (event.isCancelled) {
                        return@handler
                    }

                    // Logged before delivery with the sender's current server; sender.server must
                    // be non-null here because the !! would throw otherwise.
                    cachedChat.addMessage(
                        ChatMessage(
                            sender.uuid,
                            ChatMessage.ChatType.PARTY,
                            sender.server!!,
                            message,
                            sender.ip,
                            System.currentTimeMillis()
                        )
                    )

                    party.sendChatMessage(sender, message)
                } else {
                    // Toggle branch: flips the stored partyChat flag and confirms the new state to
                    // the sender.
                    if (sender.playerSettings.partyChat) {
                        sender.playerSettings.partyChat = false
                        Message.PARTY_CHAT_DISABLED.send(sender)
                    } else {
                        Message.PARTY_CHAT_ENABLED.send(sender)
                        sender.playerSettings.partyChat = true
                    }
                }
            }
    }

    /**
     * Shared key for the online-player argument used by invite, join, kick and setowner, so all
     * four read their target the same way.
     */
    val targetKey: CloudKey<Player> = CloudKey.of("target", Player::class.java)
    /**
     * Invites an online player, creating a party for the sender on the spot if they have none.
     */
    fun getInviteCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.invite")
            .senderType(Player::class.java)
            .literal("invite")
            .required(targetKey, onlineNMPlayerParser())
            .handler { context ->
                val sender: Player = context.sender()
                val target: Player = context.get(targetKey)
                // The target's ignore list takes precedence unless the sender holds the ignore
                // exemption permission.
                if (target.playerSettings.isPlayerIgnored(sender) && !sender.hasPermission("networkmanager.ignore.exempt")) {
                    sender.sendMessage(
                        Message.PARTY_CANT_INVITE_IGNORE,
                        mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName
                        )
                    )
                    return@handler
                }

                // Compared by name, not by object identity, so a second Player instance for the
                // same account still counts as inviting yourself.
                if (sender.name == target.name) {
                    Message.PARTY_CANT_INVITE_YOURSELF.send(sender)
                    return@handler
                }

                // A sender with no party becomes the owner of a new one here, before the target is
                // checked, so the checks below may have to undo it.
                var party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    party = partyManager.createNewParty(sender)
                }

                if (partyManager.getPartyByPlayer(target) != null) {
                    // A party reporting isNew is removed when the invite fails here, so a party
                    // made only for this invite is not left behind with just its owner.
                    if (party.isNew) {
                        partyManager.removeParty(party)
                    }
                    Message.PARTY_ALREADY_IN_PARTY.send(sender)
                    return@handler
                }

                // Repeating an invite that is still pending is reported to the sender rather than
                // sent again.
                if (party.isPlayerInvited(target)) {
                    sender.sendMessage(
                        Message.PARTY_ALREADY_IN_YOUR_PARTY,
                        mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName
                        )
                    )
                    return@handler
                }

                // Invite allowed if the sender has both nolimit and admin, or PARTY_MAXSIZE is 1
                // or less (no cap), or the party would still fit; e.g. max 4 with 2 members and 1
                // pending invite gives 4 >= 2 + 1 + 1, allowed, while a second pending invite
                // gives 4 >= 5, refused.
                if ((sender.hasPermission("networkmanager.party.nolimit") && sender.hasPermission("networkmanager.admin")) || this.cachedValues.getInteger(
                        Setting.PARTY_MAXSIZE
                    ) <= 1 || this.cachedValues.getInteger(Setting.PARTY_MAXSIZE) >= party.allPartyMembers.size + party.partyInvites.size + 1
                ) {
                    party.invitePlayer(target)
                    sender.sendMessage(
                        Message.PARTY_INVITE_SENDED,
                        mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName
                        )
                    )
                    return@handler
                }

                // Reached only when the size check fails; the limit is shown as the raw setting
                // string.
                sender.sendMessage(
                    Message.PARTY_REACHED_LIMIT,
                    mapOf("maxsize" to this.cachedValues.getString(Setting.PARTY_MAXSIZE))
                )
            }
    }

    /**
     * Joins the party of the named player; the outcome of party.addPlayer decides between success
     * and the no-invitation message.
     */
    fun getJoinCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.join")
            .senderType(Player::class.java)
            .literal("join")
            .required(targetKey, onlineNMPlayerParser())
            .handler { context ->
                val sender: Player = context.sender()
                val target: Player = context.get(targetKey)
                // The lookup uses the target, so naming any member of a party works, not only its
                // owner.
                val party = partyManager.getPartyByPlayer(target)
                if (party == null) {
                    sender.sendMessage(
                        Message.PARTY_HAS_NO_PARTY,
                        mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName
                        )
                    )
                    return@handler
                }

                // A player can be in at most one party as far as this handler is concerned, so
                // joining requires leaving first.
                if (partyManager.getPartyByPlayer(sender) != null) {
                    Message.PARTY_ALREADY_IN_PARTY.send(sender)
                    return@handler
                }

                // On success the sender is told whose party they joined and the rest of the party
                // is told who joined.
                if (party.addPlayer(sender)) {
                    sender.sendMessage(
                        Message.PARTY_JOIN,
                        mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName
                        )
                    )

                    party.sendMessage(
                        Message.PARTY_JOIN_ALERT,
                        mapOf(
                            "playername" to sender.name,
                            "displayname" to sender.displayName
                        )
                    )
                    return@handler
                }

                // Any false result from addPlayer is reported as a missing invitation from the
                // target.
                sender.sendMessage(
                    Message.PARTY_NO_INVITATION,
                    mapOf(
                        "playername" to target.name,
                        "displayname" to target.displayName
                    )
                )
            }
    }

    /**
     * Sends the sender to the server the party owner is on, after confirming that server is known
     * to the proxy.
     */
    fun getJumpCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.jump")
            .senderType(Player::class.java)
            .literal("jump")
            .handler { context ->
                val sender: Player = context.sender()
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                // A party without an owner cannot be jumped to, and the sender is told so.
                val leader = party.partyOwner
                if (leader == null) {
                    Message.PARTY_NO_LEADER.send(sender)
                    return@handler
                }

                // If the owner has no current server, the handler ends without any message to the
                // sender.
                val leaderServer = leader.server ?: return@handler
                if (!networkManager.doesServerExist(leaderServer)) {
                    Message.PARTY_CANNOT_JUMP_TO_LEADER.send(sender)
                    return@handler
                }

                // Connection is asynchronous; the error text is shown only when the attempt failed
                // and an error was supplied, otherwise nothing is sent.
                sender.connectToServer(leaderServer) { result, error ->
                    if (!result && error != null) {
                        sender.sendRichMessage("<red>${error.localizedMessage}")
                    }
                }
            }
    }

    /**
     * Owner-only removal of another member; every check below must pass before kickPlayer runs.
     */
    fun getKickCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.kick")
            .senderType(Player::class.java)
            .literal("kick")
            .required(targetKey, onlineNMPlayerParser())
            .handler { context ->
                val sender: Player = context.sender()
                val target: Player = context.get(targetKey)
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                // Ownership is compared by realName; when partyOwner is null the comparison yields
                // null, which is never equal, so the sender is treated as not the owner.
                if (party.partyOwner?.realName != sender.realName) {
                    Message.PARTY_NOT_PARTY_OWNER.send(sender)
                    return@handler
                }

                // The parser requires an online player at parse time, but the player is checked
                // again here in case they went offline before the handler ran.
                if (!target.isOnline) {
                    Message.TARGET_OFFLINE.send(sender, mapOf("playername" to target.name))
                    return@handler
                }

                if (!party.isPartyMember(target)) {
                    sender.sendMessage(
                        Message.PARTY_NO_MEMBER,
                        mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName
                        )
                    )
                    return@handler
                }

                // Checked after membership, so an owner naming themselves passes the member check
                // and then gets the cannot-kick message.
                if (sender.realName == target.realName) {
                    Message.PARTY_CANT_KICK.send(sender)
                    return@handler
                }

                party.kickPlayer(target)
            }
    }

    /**
     * Removes the sender from their party and, if the party still has an owner afterwards, tells
     * the sender whose party they left.
     */
    fun getLeaveCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.leave")
            .senderType(Player::class.java)
            .literal("leave")
            .handler { context ->
                val sender: Player = context.sender()
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                party.leaveParty(sender)
                // Read after leaveParty, so the message names the owner as it stands once the
                // sender is gone; if there is none, nothing is sent.
                party.partyOwner?.let {
                    sender.sendMessage(
                        Message.PARTY_LEFT,
                        mapOf("playername" to it.name, "displayname" to it.displayName)
                    )
                }
            }
    }

    /**
     * Owner-only hand-over of ownership to another member of the same party.
     */
    fun getSetOwnerCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.setowner")
            .senderType(Player::class.java)
            .literal("setowner")
            .required(targetKey, onlineNMPlayerParser())
            .handler { context ->
                val sender: Player = context.sender()
                val target: Player = context.get(targetKey)
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                // Same realName ownership test as kick, so a party with no owner refuses everyone.
                if (party.partyOwner?.realName != sender.realName) {
                    Message.PARTY_NOT_PARTY_OWNER.send(sender)
                    return@handler
                }

                if (!party.isPartyMember(target)) {
                    sender.sendMessage(
                        Message.PARTY_NO_MEMBER,
                        mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName
                        )
                    )
                    return@handler
                }

                // Naming yourself is refused only after the member check, mirroring the order in
                // kick.
                if (sender.realName == target.realName) {
                    Message.PARTY_CANT_MAKE_LEADER.send(sender)
                    return@handler
                }

                // The return value of addPlayer is ignored; setPartyOwner runs regardless, and the
                // whole party is then told who the new owner is.
                party.addPlayer(sender)
                party.setPartyOwner(target)
                party.sendMessage(
                    Message.PARTY_NEWOWNER_SET,
                    mapOf("playername" to target.name, "displayname" to target.displayName)
                )
            }
    }

    /**
     * Owner-only switch for the party's public flag, which the list command uses to decide which
     * parties to show.
     */
    fun getSetPublicCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        // Argument name shared by the required() declaration and the context lookup, so both must
        // use this same string.
        val bool = "bool"
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.setpublic")
            .senderType(Player::class.java)
            .literal("setpublic")
            .required(
                bool,
                booleanParser()
            )
            .handler { context ->
                val sender: Player = context.sender()
                // The boolean parser has already validated the argument, so the handler only sees
                // true or false.
                val bool1 = context.get<Boolean>(bool)
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                if (party.partyOwner?.realName != sender.realName) {
                    Message.PARTY_NOT_PARTY_OWNER.send(sender)
                    return@handler
                }

                // The new value is stored before the confirmation is sent; setting it to its
                // current value still confirms.
                party.isPublic = bool1
                if (bool1) {
                    Message.PARTY_PUBLIC.send(sender)
                } else {
                    Message.PARTY_PRIVATE.send(sender)
                }
            }
    }

    /**
     * Shows the sender a three-line summary: member count with limit, owner, and the list of other
     * members.
     */
    fun getStatusCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.status")
            .senderType(Player::class.java)
            .literal("status")
            .handler { context ->
                val sender: Player = context.sender()
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                val leader = party.partyOwner
                if (leader == null) {
                    Message.PARTY_NO_LEADER.send(sender)
                    return@handler
                }

                // "maxmembers" shows PARTY_MAXSIZE only when the setting is not the string "0" and
                // the owner has neither nolimit nor admin; if any of these holds it shows "-",
                // e.g. a setting of "5" with an admin owner still shows "-".
                val header = networkManager.getMessageComponent(
                    sender, Message.PARTY_STATUS_HEADER, mapOf(
                        "members" to party.allPartyMembers.size.toString(),
                        "maxmembers" to if (this.cachedValues.getString(Setting.PARTY_MAXSIZE) != "0" && !leader.hasPermission(
                                "networkmanager.party.nolimit"
                            ) && !leader.hasPermission(
                                "networkmanager.admin"
                            )
                        ) {
                            this.cachedValues.getString(Setting.PARTY_MAXSIZE)
                        } else {
                            "-"
                        }
                    )
                )
                // Owner line uses the leader already null-checked above, so it never names a
                // missing owner.
                val owner = networkManager.getMessageComponent(
                    sender, Message.PARTY_STATUS_OWNER, mapOf(
                        "playername" to leader.name,
                        "displayname" to leader.displayName
                    )
                )
                // The members line counts from partyMembers while the header counts
                // allPartyMembers, so the two are built from different collections.
                val partyMembers = text {
                    // An empty member list becomes "-" instead of an empty placeholder.
                    if (party.partyMembers.isEmpty()) {
                        it.append(
                            networkManager.getMessageComponent(
                                sender,
                                Message.PARTY_STATUS_MEMBERS,
                                mapOf("members" to "-")
                            )
                        )
                    } else {
                        it.append(
                            networkManager.getMessageComponent(
                                sender,
                                Message.PARTY_STATUS_MEMBERS,
                                mapOf("members" to list(sender, party.partyMembers))
                            )
                        )
                    }
                }


                // Sent as three separate messages in header, owner, members order.
                sender.sendMessage(header)
                sender.sendMessage(owner)
                sender.sendMessage(partyMembers)
            }
    }
    
    /**
     * Leader-only command that asks every member to connect to the sender's current server.
     */
    fun getLeaderWarpCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.leaderwarp")
            .senderType(Player::class.java)
            .literal("leaderwarp")
            .handler { context ->
                val sender: Player = context.sender()
                val party = partyManager.getPartyByPlayer(sender)
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                // Leadership here is decided by isPartyLeader, not by the realName comparison that
                // kick, setowner and setpublic use.
                if (!party.isPartyLeader(sender)) {
                    sender.sendMessage(Message.PARTY_NOT_LEADER)
                    return@handler
                }

                // sender.server must be non-null, since !! throws for each member otherwise; each
                // connection reports back to that member only.
                party.partyMembers.forEach { partyMember ->
                    partyMember.connectToServer(sender.server!!) { result, error ->
                        if (!result && error != null) {
                            partyMember.sendMessage("&c${error.localizedMessage}")
                        } else {
                            partyMember.sendMessage(Message.PARTY_WARPED_TO_LEADER)
                        }
                    }

                }
                // Sent as soon as the connection requests are issued, before any of the callbacks
                // above have reported success or failure.
                sender.sendMessage(Message.PARTY_LEADERWARP_TELEPORTED)
            }
    }

    /**
     * Paged list of public parties, one entry per party that has an owner.
     */
    fun getListCommand(name: String, vararg aliases: String): Command.Builder<Player> {
        return networkManager.cloudCommandManager.commandManager.commandBuilder(name, *aliases)
            .permission("$basePermission.list")
            .senderType(Player::class.java)
            .literal("list")
            .optional("page", integerParser(1), DefaultValue.constant(1))
            .handler { context ->
                val sender: Player = context.sender()
                // Guaranteed present and at least 1, since the argument has a minimum of 1 and a
                // default of 1.
                val page: Int = context.get("page")

                // Only parties flagged public by setpublic are listed; private ones are filtered
                // out before building entries.
                val parties = partyManager.getParties().values.filter { it.isPublic }

                // The empty message is the fallback text the pagination shows when there are no
                // entries at all.
                val paginationBuilder = AdventurePagination(
                    networkManager, sender,
                    emptyMessage = networkManager.getMessage(sender, Message.PARTY_NO_PUBLIC_PARTIES)
                ).paginationBuilder

                val items = ArrayList<Component>()
                // Parties without an owner are skipped, so the listed count can be lower than the
                // number of public parties.
                parties.forEach { party ->
                    val leader = party.partyOwner ?: return@forEach
                    // Same limit rule as status: the maximum is "-" when the setting is "0" or the
                    // owner has nolimit or admin; both leader display name keys carry the same
                    // value.
                    val itemString = networkManager.getMessageComponent(sender, Message.PARTY_LIST_ENTRY,
                        mapOf(
                            "leader_name" to leader.name,
                            "leader_displayname" to leader.displayName,
                            "leader_display_name" to leader.displayName,
                            "members_size" to party.allPartyMembers.size,
                            "members_max" to if (this.cachedValues.getString(Setting.PARTY_MAXSIZE) != "0" && !leader.hasPermission(
                                    "networkmanager.party.nolimit"
                                ) && !leader.hasPermission(
                                    "networkmanager.admin"
                                )
                            ) {
                                this.cachedValues.getString(Setting.PARTY_MAXSIZE)
                            } else {
                                "-"
                            }
                        ).toTagResolver(true)
                    )
                    items += itemString
                }

                // The renderer numbers entries from index + 1, e.g. index 0 gives "1. " before the
                // entry; a null item produces red "ERR?" in place of the number, because content()
                // replaces the text.
                val paginator = paginationBuilder.build<Component>(
                    networkManager.getMessageComponent(
                        sender,
                        Message.PARTY_LIST_TITLE
                    ),
                    { item, index ->
                        listOf(
                            if (item == null) text("${index + 1}. ", NamedTextColor.YELLOW).content("ERR?")
                                .color(NamedTextColor.RED)
                            else text("${index + 1}. ", NamedTextColor.YELLOW).append(item)
                        )
                    },
                    { "/$name list $it" }
                )
                // The page link lambda builds commands such as "/party list 2" when the command
                // was registered as "party".
                val resultPage = paginator.render(items, page)
                resultPage.forEach {
                    sender.sendMessage(it)
                }
            }
    }

    /**
     * Joins one status line per player with newlines between them but none after the last: for
     * three players a newline follows entries 0 and 1 only.
     */
    private fun list(sender: Player, players: List<Player>): Component {
        return text {
            try {
                // Each line is resolved for the viewing sender, with the member's name, display
                // name and server display as placeholders.
                players.forEachIndexed { i, player ->
                    val message = networkManager.getMessageComponent(
                        sender,
                        Message.PARTY_STATUS_MEMBER,
                        mapOf(
                            "playername" to player.name,
                            "displayname" to player.displayName,
                            "server" to player.serverDisplay).toTagResolver(true
                        )
                    )
                    it.append(message)
                    // Compares against the last index, so a single player produces no newline at
                    // all.
                    if (i != players.size - 1) {
                        it.append(newline())
                    }
                }
            } catch (ex: Exception) {
                // An exception during formatting is printed and swallowed, so the caller still
                // gets whatever lines were appended before it.
                ex.printStackTrace()
            }
        }
    }
}
