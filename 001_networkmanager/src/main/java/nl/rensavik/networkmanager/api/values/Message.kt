/*
 * Collects the plugin's translatable texts as enum entries and sends them through Sender. The four
 * send overloads add nothing of their own: each passes this entry to the Sender.sendMessage
 * overload taking the same extra argument, none, a replacement map or a TagResolver, and the
 * collection form calls the map overload once per sender. getMessageByKey walks the entries in
 * declaration order, so each lookup scans the whole list and a key present twice would resolve to
 * the earlier entry. Nothing in this enum reads version; it is data carried along with each entry.
 */
package nl.rensavik.networkmanager.api.values

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.sender.Sender

/**
 * Each entry's key is its row key in nm_language_messages, message its default MiniMessage text
 * and version the plugin version that introduced (or last changed) the text. Replacements passed
 * by the callers are filled in as tags: a replacement "playername" is written <playername>.
 * Punishment messages get the tags of Methods.getPunishmentPlaceholdersMapped (playername,
 * punisher, reason, expires, type, server, unbanner, unbanreason).
 */
enum class Message(
    override val key: String,
    override val message: String,
    val version: String
) : TranslatableMessage {
    // General
    NO_PERMISSION("lang_no_permission", "<red>You do not have permission to do this!", "2.2.0"),
    /**
     * Ends with an unclosed <gray> and no trailing space; text joined straight after it has no gap
     * and, if parsed in the same MiniMessage string, comes out gray.
     */
    PLUGIN_PREFIX("lang_plugin_prefix", "<dark_gray>[<red>NetworkManager<dark_gray>]<gray>", "2.2.0"),
    /**
     * ONLINE and OFFLINE carry their own colour, while UNKNOWN and NEVER are plain words that take
     * on whatever style surrounds the spot they are placed in.
     */
    ONLINE("lang_online", "<green>Online", "2.2.0"),
    OFFLINE("lang_offline", "<red>Offline", "2.2.0"),
    UNKNOWN("lang_unknown", "Unknown", "2.2.0"),
    NEVER("lang_never", "Never", "2.2.0"),
    /**
     * SimpleDateFormat patterns.
     */
    DATE_FORMAT("lang_date_format", "dd-MM-yyyy", "2.2.0"),
    /**
     * Pattern letters are case sensitive in SimpleDateFormat: dd is the day of the month, MM the
     * month, mm the minute and HH the hour from 00 to 23, so a moment at seven minutes past two in
     * the afternoon shows its time as 14:07, where hh would show 02:07.
     */
    DATETIME_FORMAT("lang_datetime_format", "dd-MM-yyyy HH:mm", "2.2.0"),
    /**
     * Adds ss seconds to the DATETIME_FORMAT pattern. SimpleDateFormat rejects an unknown unquoted
     * letter with IllegalArgumentException, so a translation must keep to valid pattern letters
     * and put literal words in single quotes.
     */
    LOOKUP_DATETIME_FORMAT("lang_lookup_datetime_format", "dd-MM-yyyy HH:mm:ss", "2.2.0"),
    /**
     * Dates only, without a time part; its version is 2.14.9, where most entries here carry 2.2.0.
     */
    PERMISSIONS_DATETIME_FORMAT("lang_permissions_datetime_format", "dd-MM-yyyy", "2.14.9"),
    /**
     * TimeUtils.getTimeString puts this word after the seconds count and uses it alone for spans
     * of zero or less. With the default texts, 3725 seconds is 1 hour, 2 minutes and 5 seconds,
     * written "1 hours 2 minutes 5 seconds", and 0 becomes "0 seconds".
     */
    TIME_SECONDS("lang_time_seconds", "seconds", "2.2.0"),
    /**
     * With 3 pages and a request for page 5, <page> is 5 and <pages> is 3, giving "Page 5 does not
     * exist, there are only 3 pages."
     */
    PAGINATION_UNKNOWN_PAGE("lang_pagination_unknown_page", "<red>Page <page> does not exist, there are only <pages> pages.", "2.2.0"),
    /**
     * Takes the name as the <playername> tag through the replacement map, unlike TARGET_INVALID
     * just below, whose %playername% is plain text to MiniMessage.
     */
    TARGET_OFFLINE("lang_target_offline", "<red><playername> is not online!", "2.2.0"),
    /**
     * Its callers replace %playername% themselves.
     */
    TARGET_INVALID("lang_target_invalid", "<red>The player %playername% could not be found!", "2.2.0"),
    /**
     * Alert counterpart of UNPUNISH_SUCCESS: it adds <unbanner> and <unbanreason>, which
     * UNPUNISH_SUCCESS does not use.
     */
    UNPUNISH_ALERT("lang_unpunish_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><unbanner> <gray>removed the <white><type> <gray>of <white><playername><gray>: <white><unbanreason>", "2.2.0"),

    // Admin chat and staff chat
    ADMINCHAT_MESSAGE("lang_adminchat_message", "<dark_red>[AdminChat] <red><player_display_name><dark_gray>: <white><message>", "2.2.0"),
    ADMINCHAT_ENABLED("lang_adminchat_enabled", "<green>Admin chat has been enabled.", "2.2.0"),
    ADMINCHAT_DISABLED("lang_adminchat_disabled", "<red>Admin chat has been disabled.", "2.2.0"),
    /**
     * Tag names must match the replacement keys exactly, and they differ between entries: this one
     * uses <player_display_name>, others <playername>, <player_name>, <displayname> or
     * <sender_displayname>. A value passed under the wrong key leaves its tag unfilled.
     */
    STAFFCHAT_MESSAGE("lang_staffchat_message", "<dark_aqua>[StaffChat] <aqua><player_display_name><dark_gray>: <white><message>", "2.2.0"),
    STAFFCHAT_ENABLED("lang_staffchat_enabled", "<green>Staff chat has been enabled.", "2.2.0"),
    STAFFCHAT_DISABLED("lang_staffchat_disabled", "<red>Staff chat has been disabled.", "2.2.0"),

    // Chat filters
    ANTIAD_WARNING("lang_antiad_warning", "<red>Advertising is not allowed on this server!", "2.5.0"),
    ANTIAD_NOTIFY("lang_antiad_notify", "<dark_gray>[<red>AntiAd<dark_gray>] <white><playername> <gray>may have advertised on <white><server><gray>: <white><message>", "2.5.0"),
    /**
     * Shares the <cooldown> tag with HELPOP_COOLDOWN, CHATLOG_COOLDOWN and REPORT_COOLDOWN. The
     * text reads "wait <cooldown>", so the value fits as a written-out span;
     * TimeUtils.getTimeString turns 65 seconds into "1 minutes 5 seconds".
     */
    ANTISPAM_COOLDOWN("lang_antispam_cooldown", "<red>Please wait <cooldown> before sending another message.", "2.2.0"),
    ANTISPAM_WARNING("lang_antispam_warning", "<red>Please do not spam the chat!", "2.2.0"),
    ANTICAPS_WARN("lang_anticaps_warn", "<red>Please do not use so many capital letters!", "2.2.0"),
    FILTER_RESPONSE("lang_filter_response", "<red>Please watch your language! <gray>(<words>)", "2.2.0"),
    /**
     * Carries <server> and the full <message> besides <words>, while FILTER_RESPONSE shows only
     * <words>.
     */
    FILTER_NOTIFY("lang_filter_notify", "<dark_gray>[<red>Filter<dark_gray>] <white><playername> <gray>used <white><words> <gray>on <white><server><gray>: <white><message>", "2.2.0"),

    // Clear chat
    CLEARCHAT_SERVER("lang_clearchat_server", "<gray>The chat on <white><server> <gray>has been cleared.", "2.2.0"),
    /**
     * Has no <server> tag, unlike CLEARCHAT_SERVER; the two _SUCCESS entries below follow the same
     * server or global split.
     */
    CLEARCHAT_GLOBAL("lang_clearchat_global", "<gray>The chat has been cleared.", "2.2.0"),
    CLEARCHAT_SERVER_SUCCESS("lang_clearchat_server_success", "<green>You cleared the chat on <white><server><green>.", "2.2.0"),
    CLEARCHAT_GLOBAL_SUCCESS("lang_clearchat_global_success", "<green>You cleared the chat on all servers.", "2.2.0"),

    // HelpOP
    HELPOP_ALERT("lang_helpop_alert", "<dark_gray>[<red>HelpOP<dark_gray>] <white><playername> <gray>(<server_displayname>)<dark_gray>: <white><message>", "2.2.0"),
    HELPOP_COOLDOWN("lang_helpop_cooldown", "<red>Please wait <cooldown> before sending another request.", "2.2.0"),
    /**
     * Echoes the request back as <message>; HELPOP_ALERT names the server through
     * <server_displayname> rather than the <server> tag most other entries use.
     */
    HELPOP_SUCCESS("lang_helpop_success", "<green>Your request has been sent to the staff: <white><message>", "2.2.0"),

    // Private messages
    MSG_ENABLED("lang_msg_enabled", "<green>You can receive private messages again.", "2.2.0"),
    MSG_DISABLED("lang_msg_disabled", "<red>You have private messages disabled.", "2.2.0"),
    MSG_RECEIVER("lang_msg_receiver", "<gray>[<white><sender> <gray>-> <white>me<gray>] <white><message>", "2.2.0"),
    /**
     * <sender> and <receiver> are the two ends of a private message and the literal word "me"
     * stands for the reader, so MSG_RECEIVER's text holds only <sender> and this one only
     * <receiver>, each besides <message>.
     */
    MSG_SENDER("lang_msg_sender", "<gray>[<white>me <gray>-> <white><receiver><gray>] <white><message>", "2.2.0"),
    MSG_YOURSELF("lang_msg_yourself", "<red>You cannot send a message to yourself!", "2.2.0"),
    MSG_DISABLED_TARGET("lang_msg_disabled_target", "<red><playername> has private messages disabled.", "2.2.0"),
    MSG_CANT_IGNORE("lang_msg_cant_ignore", "<red>You cannot message <playername>, this player is ignoring you.", "2.2.0"),
    /**
     * Usage lines such as this, REPLY_COMMAND and PING_COMMAND take no tags; their square brackets
     * are plain text, since MiniMessage only treats angle brackets as tags.
     */
    MSG_COMMAND("lang_msg_command", "<red>Usage: /msg [player] [message]", "2.2.0"),
    REPLY_NO_TARGET("lang_reply_no_target", "<red>There is nobody to reply to.", "2.2.0"),
    REPLY_COMMAND("lang_reply_command", "<red>Usage: /reply [message]", "2.2.0"),
    /**
     * Same default text as MSG_RECEIVER, and REPLY_SENDER matches MSG_SENDER, but each has its own
     * key, so a language can word a reply differently from a first message.
     */
    REPLY_RECEIVER("lang_reply_receiver", "<gray>[<white><sender> <gray>-> <white>me<gray>] <white><message>", "2.2.0"),
    REPLY_SENDER("lang_reply_sender", "<gray>[<white>me <gray>-> <white><receiver><gray>] <white><message>", "2.2.0"),
    /**
     * Names both ends as <sender_name> and <receiver_name>, not the <sender> and <receiver> tags
     * of the MSG_ and REPLY_ entries.
     */
    SOCIALSPY_FORMAT("lang_socialspy_format", "<dark_gray>[<red>Spy<dark_gray>] <gray><sender_name> -> <receiver_name><dark_gray>: <white><message>", "2.2.0"),
    SOCIALSPY_ENABLED("lang_socialspy_enabled", "<green>Social spy has been enabled.", "2.2.0"),
    SOCIALSPY_DISABLED("lang_socialspy_disabled", "<red>Social spy has been disabled.", "2.2.0"),

    // Servers
    SERVER_ALREADY_CONNECTED("lang_server_already_connected", "<red>You are already connected to <server>!", "2.2.0"),
    SERVER_CONNECTING("lang_server_connecting", "<gray>Connecting you to <white><server><gray>...", "2.2.0"),
    /**
     * Uses <servername> where its neighbours use <server>; the lockdown entries and the CHATLOCK_
     * server confirmations use <servername> as well.
     */
    SERVER_INVALID("lang_server_invalid", "<red>The server <servername> does not exist!", "2.2.0"),
    SERVER_STATUS_ALERT("lang_server_status_alert", "<gray>The server <white><server> <gray>is now <status><gray>.", "2.2.0"),
    /**
     * The same text SQLStorageManager seeds on Bukkit-based platforms under this key.
     */
    PROXY_ONLY_KICK("lang_proxy_only_kick", "<br><red><bold>NetworkManager<bold><gray>Please join using our BungeeCord!<br><gray>Use the ip: play.yourserverip.net", "2.2.0"),
    SERVER_LOGINSERVERS_OFFLINE("lang_server_loginservers_offline", "<red>There is no lobby server available right now.<br><gray>Please try again later.", "2.2.0"),
    SERVER_FALLBACK_OFFLINE("lang_server_fallback_offline", "<red>You were kicked from <server> and no other server is available.<br><gray>Reason: <white><reason>", "2.2.0"),
    /**
     * Names both servers, <kickedfrom> and <fallbackserver>, plus <reason>;
     * SERVER_FALLBACK_OFFLINE covers the case with no other server available and has only <server>
     * and <reason>.
     */
    SERVER_KICK("lang_server_kick", "<red>You were kicked from <kickedfrom> and moved to <fallbackserver>. <gray>Reason: <white><reason>", "2.2.0"),
    SERVER_OFFLINE("lang_server_offline", "<red>The server <server> is offline.", "2.2.0"),
    /**
     * If <version> is filled from ProtocolVersion.versionName, a protocol shared by several
     * releases shows as a range: protocol 765 gives "You need version 1.20.3-1.20.4 to join".
     */
    SERVER_INCORRECT_VERSION("lang_server_incorrect_version", "<red>You need version <version> to join <server>.", "2.2.0"),
    SERVER_RESTRICTED("lang_server_restricted", "<red>You do not have access to <server>.", "2.2.0"),
    WHEREAMI_RESPONSE("lang_whereami_response", "<gray>You are on <white><server><gray>.", "2.2.0"),
    FIND_RESPONSE("lang_find_response", "<white><playername> <gray>is online on <white><server><gray>.", "2.2.0"),
    /**
     * Opens and closes with <br>, leaving an empty line above and below the header text; TABFOOTER
     * does the same around its <online_players> line.
     */
    TABHEADER("lang_tabheader", "<br><red><bold>NetworkManager</bold><br>", "2.2.0"),
    TABFOOTER("lang_tabfooter", "<br><gray>Online players: <white><online_players><br>", "2.2.0"),

    // Party
    PARTY_PREFIX("lang_party_prefix", "<dark_gray>[<light_purple>Party<dark_gray>]", "2.2.0"),
    PARTY_COMMANDS_HEADER("lang_party_commands_header", "<light_purple><bold>Party commands", "2.2.0"),
    /**
     * Each syntax line begins with the <partyprefix> tag, while PARTY_PREFIX holds a prefix text
     * of its own; nothing in this enum joins the two, so the tag shows whatever the caller passes
     * under that key.
     */
    PARTY_CHAT_SYNTAX("lang_party_chat_syntax", "<partyprefix> <gray>/party chat [message] <dark_gray>- <white>Chat with your party, or toggle party chat", "2.2.0"),
    PARTY_INVITE_SYNTAX("lang_party_invite_syntax", "<partyprefix> <gray>/party invite [player] <dark_gray>- <white>Invite a player to your party", "2.2.0"),
    PARTY_JOIN_SYNTAX("lang_party_join_syntax", "<partyprefix> <gray>/party join [player] <dark_gray>- <white>Join the party of a player", "2.2.0"),
    PARTY_JUMP_SYNTAX("lang_party_jump_syntax", "<partyprefix> <gray>/party jump <dark_gray>- <white>Go to the server of your party leader", "2.2.0"),
    PARTY_KICK_SYNTAX("lang_party_kick_syntax", "<partyprefix> <gray>/party kick [player] <dark_gray>- <white>Kick a player from your party", "2.2.0"),
    PARTY_LEAVE_SYNTAX("lang_party_leave_syntax", "<partyprefix> <gray>/party leave <dark_gray>- <white>Leave your party", "2.2.0"),
    PARTY_LEADERWARP_SYNTAX("lang_party_leaderwarp_syntax", "<partyprefix> <gray>/party leaderwarp <dark_gray>- <white>Bring your party to your server", "2.2.0"),
    PARTY_SETOWNER_SYNTAX("lang_party_setowner_syntax", "<partyprefix> <gray>/party setowner [player] <dark_gray>- <white>Make a member the party leader", "2.2.0"),
    PARTY_SETPUBLIC_SYNTAX("lang_party_setpublic_syntax", "<partyprefix> <gray>/party setpublic [true|false] <dark_gray>- <white>Make your party public or private", "2.2.0"),
    PARTY_STATUS_SYNTAX("lang_party_status_syntax", "<partyprefix> <gray>/party status <dark_gray>- <white>Show your party", "2.2.0"),
    PARTY_LIST_SYNTAX("lang_party_list_syntax", "<partyprefix> <gray>/party list [page] <dark_gray>- <white>List the public parties", "2.2.0"),
    PARTY_LEAVE("lang_party_leave", "<light_purple>Party <dark_gray>» <white><playername> <gray>left the party.", "2.2.0"),
    PARTY_LEFT("lang_party_left", "<light_purple>Party <dark_gray>» <gray>You left the party of <white><playername><gray>.", "2.2.0"),
    PARTY_KICKED("lang_party_kicked", "<light_purple>Party <dark_gray>» <red>You have been kicked from the party.", "2.2.0"),
    PARTY_KICKED_ALERT("lang_party_kicked_alert", "<light_purple>Party <dark_gray>» <white><playername> <gray>has been kicked from the party.", "2.2.0"),
    /**
     * The click and hover tags wrap only the [Join] label; the command to run is the quoted text
     * "/party join <playername>", while the shown name uses <displayname>, so a caller supplies
     * both keys.
     */
    PARTY_INVITE_RECEIVE("lang_party_invite_receive", "<light_purple>Party <dark_gray>» <white><displayname> <gray>invited you to their party. <click:run_command:'/party join <playername>'><hover:show_text:'<green>Click to join'><green>[Join]</hover></click>", "2.2.0"),
    PARTY_INVITE_SENDED("lang_party_invite_sended", "<light_purple>Party <dark_gray>» <gray>You invited <white><playername> <gray>to your party.", "2.2.0"),
    PARTY_INVITE_EXPIRED_PLAYER("lang_party_invite_expired_player", "<light_purple>Party <dark_gray>» <gray>Your invite to <white><playername> <gray>has expired.", "2.2.0"),
    PARTY_INVITE_EXPIRED_OWNER("lang_party_invite_expired_owner", "<light_purple>Party <dark_gray>» <gray>The invite from <white><playername> <gray>has expired.", "2.2.0"),
    PARTY_REMOVE_EMPTY("lang_party_remove_empty", "<light_purple>Party <dark_gray>» <gray>Your party has been removed because it is empty.", "2.2.0"),
    PARTY_REMOVE_EMPTY_ALERT("lang_party_remove_empty_alert", "<light_purple>Party <dark_gray>» <gray>The party has been removed because it is empty.", "2.2.0"),
    PARTY_CHATFORMAT("lang_party_chatformat", "<light_purple>Party <dark_gray>» <white><sender_displayname><dark_gray>: <white><message>", "2.2.0"),
    /**
     * Names the new leader by display name and the one who left by plain name, through
     * <newowner_displayname> and <oldowner_name>.
     */
    PARTY_NEWOWNER_FOUND("lang_party_newowner_found", "<light_purple>Party <dark_gray>» <white><newowner_displayname> <gray>is the new party leader, because <white><oldowner_name> <gray>left.", "2.2.0"),
    PARTY_NEWOWNER_SET("lang_party_newowner_set", "<light_purple>Party <dark_gray>» <white><displayname> <gray>is now the party leader.", "2.2.0"),
    PARTY_NOT_IN_PARTY("lang_party_not_in_party", "<red>You are not in a party.", "2.2.0"),
    PARTY_CHAT_DISABLED("lang_party_chat_disabled", "<gray>Party chat has been disabled.", "2.2.0"),
    PARTY_CHAT_ENABLED("lang_party_chat_enabled", "<gray>Party chat has been enabled.", "2.2.0"),
    PARTY_CANT_INVITE_IGNORE("lang_party_cant_invite_ignore", "<red>You cannot invite <playername>, this player is ignoring you.", "2.2.0"),
    PARTY_CANT_INVITE_YOURSELF("lang_party_cant_invite_yourself", "<red>You cannot invite yourself.", "2.2.0"),
    PARTY_ALREADY_IN_PARTY("lang_party_already_in_party", "<red>This player is already in a party.", "2.2.0"),
    PARTY_ALREADY_IN_YOUR_PARTY("lang_party_already_in_your_party", "<red><playername> has already been invited to your party.", "2.2.0"),
    PARTY_REACHED_LIMIT("lang_party_reached_limit", "<red>Your party has reached the limit of <maxsize> players.", "2.2.0"),
    PARTY_HAS_NO_PARTY("lang_party_has_no_party", "<red><playername> has no party you can join.", "2.2.0"),
    PARTY_JOIN("lang_party_join", "<light_purple>Party <dark_gray>» <gray>You joined the party of <white><playername><gray>.", "2.2.0"),
    PARTY_JOIN_ALERT("lang_party_join_alert", "<light_purple>Party <dark_gray>» <white><playername> <gray>joined the party.", "2.2.0"),
    PARTY_NO_INVITATION("lang_party_no_invitation", "<red>You have no invitation from <playername>.", "2.2.0"),
    PARTY_NO_LEADER("lang_party_no_leader", "<red>Your party has no leader.", "2.2.0"),
    PARTY_CANNOT_JUMP_TO_LEADER("lang_party_cannot_jump_to_leader", "<red>You cannot jump to the server of your party leader.", "2.2.0"),
    PARTY_NOT_PARTY_OWNER("lang_party_not_party_owner", "<red>Only the party leader can do this.", "2.2.0"),
    /**
     * Same default text as PARTY_NOT_PARTY_OWNER under a separate key, so each can be translated
     * on its own.
     */
    PARTY_NOT_LEADER("lang_party_not_leader", "<red>Only the party leader can do this.", "2.2.0"),
    PARTY_NO_MEMBER("lang_party_no_member", "<red><playername> is not a member of your party.", "2.2.0"),
    PARTY_CANT_KICK("lang_party_cant_kick", "<red>You cannot kick yourself from the party.", "2.2.0"),
    PARTY_CANT_MAKE_LEADER("lang_party_cant_make_leader", "<red>You are already the party leader.", "2.2.0"),
    PARTY_PUBLIC("lang_party_public", "<green>Your party is now public.", "2.2.0"),
    PARTY_PRIVATE("lang_party_private", "<green>Your party is now private.", "2.2.0"),
    /**
     * Here <members> is a count shown against <maxmembers>, while in PARTY_STATUS_MEMBERS the same
     * tag name sits on its own line after <br> as the member text; the one name carries different
     * values in the two entries, and PARTY_STATUS_MEMBER has the shape of a single line with
     * <displayname> and <server>.
     */
    PARTY_STATUS_HEADER("lang_party_status_header", "<light_purple><bold>Party</bold> <gray>(<white><members><gray>/<white><maxmembers><gray>)", "2.2.0"),
    PARTY_STATUS_OWNER("lang_party_status_owner", "<gray>Leader: <white><displayname>", "2.2.0"),
    PARTY_STATUS_MEMBERS("lang_party_status_members", "<gray>Members:<br><white><members>", "2.2.0"),
    PARTY_STATUS_MEMBER("lang_party_status_member", "<dark_gray>- <white><displayname> <gray>(<server>)", "2.2.0"),
    PARTY_WARPED_TO_LEADER("lang_party_warped_to_leader", "<green>You have been brought to the server of your party leader.", "2.2.0"),
    PARTY_LEADERWARP_TELEPORTED("lang_party_leaderwarp_teleported", "<green>Your party members have been brought to your server.", "2.2.0"),
    PARTY_NO_PUBLIC_PARTIES("lang_party_no_public_parties", "<gray>There are no public parties.", "2.2.0"),
    PARTY_LIST_TITLE("lang_party_list_title", "<light_purple>Public parties", "2.2.0"),
    /**
     * Uses <members_size> and <members_max> for the counts that PARTY_STATUS_HEADER calls
     * <members> and <maxmembers>.
     */
    PARTY_LIST_ENTRY("lang_party_list_entry", "<gray>Party of <white><leader_displayname> <gray>(<white><members_size><gray>/<white><members_max><gray>)", "2.2.0"),

    // Maintenance and lockdown
    MAINTENANCE_JOINERROR("lang_maintenance_joinerror", "<red><bold>Maintenance</bold><br><br><gray>The network is in maintenance mode.<br>Please try again later.", "2.2.0"),
    MAINTENANCEMODE_ENABLED("lang_maintenancemode_enabled", "<green>Maintenance mode has been enabled.", "2.2.0"),
    MAINTENANCEMODE_DISABLED("lang_maintenancemode_disabled", "<green>Maintenance mode has been disabled.", "2.2.0"),
    /**
     * The tag carries two arguments, the word for true and the word for false, in the form
     * MiniMessage's Formatter.booleanChoice reads; with such a resolver for status set to true the
     * line reads "Maintenance mode is already enabled." and with false "already disabled."
     */
    MAINTENANCEMODE_ALREADY_SET("lang_maintenancemode_already_set", "<red>Maintenance mode is already <status:enabled:disabled>.", "2.2.0"),
    MAINTENANCEMODE_STATUS("lang_maintenancemode_status", "<gray>Maintenance mode is <white><status:enabled:disabled><gray>.", "2.2.0"),
    MAINTENANCEMODE_JOIN_NOTIFY("lang_maintenancemode_join_notify", "<white><player_name> <gray>tried to join, but maintenance mode is enabled.", "2.2.0"),
    /**
     * All four lockdown entries name the server by <servername>; LOCKDOWN_KICK also takes <reason>
     * and is split over two lines by <br>.
     */
    LOCKDOWN_SUCCESS("lang_lockdown_success", "<green>The server <servername> is now in lockdown.", "2.2.0"),
    LOCKDOWN_REMOVED("lang_lockdown_removed", "<green>The lockdown of <servername> has been lifted.", "2.2.0"),
    LOCKDOWN_ALREADY_LOCKED("lang_lockdown_already_locked", "<red>The server <servername> is already in lockdown.", "2.2.0"),
    LOCKDOWN_KICK("lang_lockdown_kick", "<red>The server <servername> is in lockdown.<br><gray>Reason: <white><reason>", "2.2.0"),

    // Announcements
    /**
     * Put in front of chat announcements, followed by a space.
     */
    ANNOUNCE_PREFIX("lang_announce_prefix", "<dark_gray>[<gold>Announcement<dark_gray>]<white>", "2.2.0"),
    /**
     * <server> and <message> read as a confirmation of what was announced where; ANNOUNCE_PREFIX
     * above is a separate entry with no tags.
     */
    ANNOUNCE_ANNOUNCED_SERVER("lang_announce_announced_server", "<green>Announced on <white><server><green>: <white><message>", "2.2.0"),

    // Chat lock and chat log
    CHATLOCK_LOCKED_ALERT("lang_chatlock_locked_alert", "<red>The chat has been locked by <displayname>.", "2.2.0"),
    /**
     * This and CHATLOCK_LOCKED_ALERT name who acted by <displayname>; the _SERVER confirmations
     * take <servername>, while CHATLOCK_LOCKED and CHATLOCK_UNLOCKED take no tags at all.
     */
    CHATLOCK_UNLOCKED_ALERT("lang_chatlock_unlocked_alert", "<green>The chat has been unlocked by <displayname>.", "2.2.0"),
    CHATLOCK_LOCKED_SERVER("lang_chatlock_locked_server", "<green>You locked the chat on <servername>.", "2.2.0"),
    CHATLOCK_UNLOCKED_SERVER("lang_chatlock_unlocked_server", "<green>You unlocked the chat on <servername>.", "2.2.0"),
    CHATLOCK_LOCKED("lang_chatlock_locked", "<green>You locked the chat on all servers.", "2.2.0"),
    CHATLOCK_UNLOCKED("lang_chatlock_unlocked", "<green>You unlocked the chat on all servers.", "2.2.0"),
    CHATLOCK_ISLOCKED("lang_chatlock_islocked", "<red>The chat is locked right now.", "2.2.0"),
    CHATLOG_COOLDOWN("lang_chatlog_cooldown", "<red>Please wait <cooldown> before creating another chat log.", "2.2.0"),
    /**
     * Its caller replaces %id% itself and takes the first link in the text as the chat log URL.
     */
    CHATLOG_CREATED("lang_chatlog_created", "<green>Chat log created: <white>https://yourserverip.net/chatlog/%id%", "2.2.0"),

    // Command spy and command blocker
    COMMANDSPY_ENABLED("lang_commandspy_enabled", "<green>Command spy has been enabled.", "2.2.0"),
    COMMANDSPY_DISABLED("lang_commandspy_disabled", "<red>Command spy has been disabled.", "2.2.0"),
    /**
     * Uses <sendername> as one word, unlike the <sender_name> of SOCIALSPY_FORMAT; <command> holds
     * the command text.
     */
    COMMANDSPY_FORMAT("lang_commandspy_format", "<dark_gray>[<red>CommandSpy<dark_gray>] <gray><sendername> <dark_gray>(<gray><server><dark_gray>): <white><command>", "2.2.0"),
    COMMANDBLOCKER_ISBLOCKED("lang_commandblocker_isblocked", "<red>The command <command> is blocked.", "2.2.0"),

    // GTPS
    GTPS_HEADER("lang_gtps_header", "<dark_gray>----- <red><proxy_type> status <dark_gray>-----", "2.2.0"),
    /**
     * Each memory line appends " MB" after its tag, so the value is expected already in megabytes;
     * counting 1024 × 1024 bytes to the megabyte, 536870912 bytes is written as 512.
     */
    GTPS_MAX_MEMORY("lang_gtps_max_memory", "<gray>Max memory: <white><maxmemory> MB", "2.2.0"),
    GTPS_FREE_MEMORY("lang_gtps_free_memory", "<gray>Free memory: <white><freememory> MB", "2.2.0"),
    GTPS_TOTAL_MEMORY("lang_gtps_total_memory", "<gray>Total memory: <white><totalmemory> MB", "2.2.0"),
    GTPS_USED_MEMORY("lang_gtps_used_memory", "<gray>Used memory: <white><usedmemory> MB", "2.2.0"),
    GTPS_UP_TIME("lang_gtps_up_time", "<gray>Uptime: <white><uptime>", "2.2.0"),
    /**
     * Has no tags; its dashes are plain text, and GTPS_HEADER is the only GTPS entry taking
     * <proxy_type>.
     */
    GTPS_FOOTER("lang_gtps_footer", "<dark_gray>-------------------------", "2.2.0"),

    // Ignore
    IGNORE_IGNORING("lang_ignore_ignoring", "<green>You are now ignoring <playername>.", "2.2.0"),
    IGNORE_UNIGNORING("lang_ignore_unignoring", "<green>You are no longer ignoring <playername>.", "2.2.0"),
    IGNORE_EXEMPT("lang_ignore_exempt", "<red>You cannot ignore <playername>.", "2.2.0"),
    IGNORE_NONE("lang_ignore_none", "<gray>You are not ignoring anyone.", "2.2.0"),
    /**
     * IGNORE_NONE covers the case with nobody ignored; this entry shows the ignored players
     * through one <list> tag.
     */
    IGNORE_LIST("lang_ignore_list", "<gray>Ignored players: <white><list>", "2.2.0"),

    // Language
    LANGUAGE_CHANGE("lang_language_change", "<green>Your language has been changed to <language>.", "2.2.0"),
    LANGUAGE_CURRENT("lang_language_current", "<gray>Your language is <white><language><gray>.", "2.2.0"),

    // Lookup, seen, realname, ping, playtime
    LOOKUP_FORMAT("lang_lookup_format", "<gold>Lookup of <white><player_name><br><gray>UUID: <white><player_uuid><br><gray>IP: <white><ip><br><gray>Country: <white><player_country><br><gray>Rank: <white><rank><br><gray>First login: <white><player_first_login><br><gray>Last login: <white><player_last_login><br><gray>Banned: <white><isbanned><br><gray>Muted: <white><ismuted><br><gray>Alts: <white><alts><br><gray>Notes: <white><notes>", "2.2.0"),
    /**
     * <online> takes a status word, such as the ONLINE or OFFLINE texts, and <time> a span;
     * TimeUtils.formatDateDiff measures from now in either direction, so a moment 90 seconds away
     * gives "1 minutes 30 seconds" with the default unit texts.
     */
    SEEN_SUCCESS("lang_seen_success", "<white><playername> <gray>has been <online> <gray>for <white><time><gray>.", "2.2.0"),
    REALNAME_RESPONSE("lang_realname_response", "<white><nickname> <gray>is <white><playername><gray>.", "2.2.0"),
    /**
     * Both ping entries append "ms" after <player_ping>, so the value is a bare number of
     * milliseconds: 42 shows as 42ms.
     */
    PING("lang_ping", "<gray>Your ping is <white><player_ping>ms<gray>.", "2.2.0"),
    PING_OTHER("lang_ping_other", "<gray>The ping of <white><player_name> <gray>is <white><player_ping>ms<gray>.", "2.2.0"),
    PING_COMMAND("lang_ping_command", "<red>Usage: /ping [player]", "2.2.0"),
    PLAYTIME("lang_playtime", "<gray>Your playtime is <white><playtime><gray>.", "2.2.0"),
    /**
     * PLAYTIME and PLAYTIME_OTHER take a ready <playtime> text; a span of 90061 seconds written by
     * TimeUtils.getTimeString reads "1 days 1 hours 1 minutes 1 seconds".
     */
    PLAYTIME_OTHER("lang_playtime_other", "<gray>The playtime of <white><playername> <gray>is <white><playtime><gray>.", "2.2.0"),
    /**
     * Its caller fills in <page> and <pages>.
     */
    PLAYTIME_TOP_HEADER("lang_playtime_top_header", " <gold>Top playtime <gray>(<white><page><gray>/<white><pages><gray>) ", "2.2.0"),
    /**
     * Its caller replaces the text <position> with the rank.
     */
    PLAYTIME_TOP("lang_playtime_top", "<gray>#<position> <white><player_name> <dark_gray>- <gray><playtime>", "2.2.0"),

    // Nickname
    NICKNAME_NO_NICK("lang_nickname_no_nick", "<red>You do not have a nickname.", "2.2.0"),
    NICKNAME_NICKIS("lang_nickname_nickis", "<gray>Your nickname is <white><nickname><gray>.", "2.2.0"),
    NICKNAME_TOOLONG("lang_nickname_toolong", "<red>This nickname is too long.", "2.2.0"),
    /**
     * The three nickname refusals, too long, disallowed characters and already in use, each have
     * their own entry, and none of them names the nickname.
     */
    NICKNAME_DISALLOWED_CHARACTERS("lang_nickname_disallowed_characters", "<red>This nickname contains characters that are not allowed.", "2.2.0"),
    NICKNAME_INUSE("lang_nickname_inuse", "<red>This nickname is already in use.", "2.2.0"),
    NICKNAME_SETNICK("lang_nickname_setnick", "<green>The nickname of <playername> is now <white><nickname><green>.", "2.2.0"),
    /**
     * Takes only <playername>, while NICKNAME_SETNICK also takes <nickname>.
     */
    NICKNAME_DISABLED("lang_nickname_disabled", "<green>The nickname of <playername> has been removed.", "2.2.0"),

    // Notifications
    NOTIFY_STAFFCHAT("lang_notify_staffchat", "<gray>Staff chat notifications are now <white><state:enabled:disabled><gray>.", "2.2.0"),
    /**
     * Uses the same true/false argument form as the maintenance entries, but under the tag name
     * state rather than status, so the boolean must be passed under that key.
     */
    NOTIFY_ADMINCHAT("lang_notify_adminchat", "<gray>Admin chat notifications are now <white><state:enabled:disabled><gray>.", "2.2.0"),
    NOTIFY_ENABLED("lang_notify_enabled", "<green>Notifications have been enabled.", "2.2.0"),
    NOTIFY_DISABLED("lang_notify_disabled", "<red>Notifications have been disabled.", "2.2.0"),
    /**
     * Notifications for the web panel; their callers replace the %...% placeholders themselves.
     */
    NOTIFICATION_PUNISHMENT("lang_notification_punishment", "%playername% received a %type% from %punisher%: %reason%", "2.2.0"),
    NOTIFICATION_HELPOP("lang_notification_helpop", "%playername% asked for help on %server%: %message%", "2.2.0"),
    /**
     * Both ticket notifications name whoever acted as %creator%, with %id% placed after a literal
     * #.
     */
    NOTIFICATION_TICKET_CREATE("lang_notification_ticket_create", "%creator% created ticket #%id%: %title%", "2.2.0"),
    NOTIFICATION_TICKET_RESPOND("lang_notification_ticket_respond", "%creator% replied to ticket #%id%: %title%", "2.2.0"),

    // Tickets
    TICKET_NOTIFY_NEW("lang_ticket_notify_new", "<dark_gray>[<gold>Tickets<dark_gray>] <white><creator> <gray>created ticket <white>#<id><gray>: <white><title>", "2.2.0"),
    TICKET_NOTIFY_REPLY_STAFF("lang_ticket_notify_reply_staff", "<dark_gray>[<gold>Tickets<dark_gray>] <white><responder> <gray>replied to ticket <white>#<id> <gray>(<title>): <white><response>", "2.2.0"),
    /**
     * The staff and creator variants take the same four tags, <responder>, <id>, <title> and
     * <response>, and differ only in "your ticket".
     */
    TICKET_NOTIFY_REPLY_CREATOR("lang_ticket_notify_reply_creator", "<dark_gray>[<gold>Tickets<dark_gray>] <white><responder> <gray>replied to your ticket <white>#<id> <gray>(<title>): <white><response>", "2.2.0"),

    // Punishments
    PRE_PUNISHMENT_NO_PERMISSION("lang_pre_punishment_no_permission", "<red>You do not have permission to use the punishment <name> (#<id>).", "2.6.2"),
    /**
     * The pre-punishment entries identify one by <id>, and only the permission text adds <name>;
     * all three carry version 2.6.2.
     */
    PRE_PUNISHMENT_INVALID_SERVER("lang_pre_punishment_invalid_server", "<red>The punishment #<id> has no server set.", "2.6.2"),
    PRE_PUNISHMENT_INVALID_DURATION("lang_pre_punishment_invalid_duration", "<red>The punishment #<id> has no valid duration.", "2.6.2"),
    PUNISHMENT_CANT_PUNISH("lang_punishment_cant_punish", "<red>You cannot punish <playername>.", "2.2.0"),
    /**
     * Used as the reason text when none is given.
     */
    PUNISHMENT_NO_REASON("lang_punishment_no_reason", "No reason given", "2.2.0"),
    PUNISHMENT_NOT_PUNISHED("lang_punishment_not_punished", "<red>This player is not punished.", "2.2.0"),
    /**
     * The examples are forms TimeUtils.toMilliSec reads: 30s is 30000 ms and 2h is 7200000 ms. It
     * also reads w, mo and y and joined parts, so 1d12h is 129600000 ms; a month counts as 30 days
     * and a year as 365.
     */
    PUNISHMENT_HELP_TIME("lang_punishment_help_time", "<red>Invalid duration! Use for example 30s, 10m, 2h or 7d.", "2.2.0"),
    /**
     * <time> is the cap written out; 604800 seconds reads "7 days" through
     * TimeUtils.getTimeString, since the zero hours, minutes and seconds are left out.
     */
    PUNISHMENT_CANT_PUNISH_LONGER_THEN("lang_punishment_cant_punish_longer_then", "<red>You cannot punish for longer than <time>.", "2.2.0"),
    UNPUNISH_SUCCESS("lang_unpunish_success", "<green>You removed the <type> of <playername>.", "2.2.0"),
    JOINBANNED_ALERT("lang_joinbanned_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><playername> <gray>tried to join but is banned by <white><punisher><gray>: <white><reason>", "2.2.0"),
    /**
     * The joining player is <player_name> and the banned account whose IP matched is <playername>;
     * the two names differ only by the underscore, so swapping the replacement keys swaps who is
     * named.
     */
    JOINDUPEIP_ALERT("lang_joindupeip_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><player_name> <gray>joined from the IP of <white><playername><gray>, who is banned (<white><type><gray>) by <white><punisher><gray>: <white><reason>", "2.2.0"),
    REPORT_YOURSELF("lang_report_yourself", "<red>You cannot report yourself.", "2.2.0"),
    REPORT_COOLDOWN("lang_report_cooldown", "<red>Please wait <cooldown> before reporting again.", "2.2.0"),
    REPORTS_TITLE("lang_reports_title", "<gold>Open reports <gray>(<white><count><gray>)", "2.2.0"),
    /**
     * Each report line takes six tags: <id>, <reported>, <reporter>, <server>, <time> and
     * <reason>; REPORTS_TITLE gives the total through <count>.
     */
    REPORTS_LIST("lang_reports_list", "<gray>#<id> <white><reported> <gray>reported by <white><reporter> <gray>on <white><server> <gray>at <white><time><gray>: <white><reason>", "2.2.0"),
    REPORTS_NOT_FOUND("lang_reports_not_found", "<red>The report #<id> does not exist.", "2.2.0"),
    REPORTS_CLOSED("lang_reports_closed", "<green>The report #<id> has been closed.", "2.2.0"),
    REPORTS_ALREADY_CLOSED("lang_reports_already_closed", "<red>The report #<id> is already closed.", "2.2.0"),

    /**
     * Its key fits the lang_<type>_alert scheme for the type report, so it serves as that type's
     * alert; like the punishment alerts, the one who reported arrives as <punisher> and the
     * reported player as <playername>.
     */
    REPORT_ALERT("lang_report_alert", "<dark_gray>[<red>Reports<dark_gray>] <white><punisher> <gray>reported <white><playername> <gray>on <white><server><gray>: <white><reason>", "2.2.0"),

    // Tags
    TAGS_CREATE("lang_tags_create", "<gray>/tags create [name] [tag] [server]", "2.2.0"),
    TAGS_DELETE("lang_tags_delete", "<gray>/tags delete [name]", "2.2.0"),
    TAGS_SET_DESCRIPTION("lang_tags_set_description", "<gray>/tags setdescription [name] [description]", "2.2.0"),
    TAGS_SET("lang_tags_set", "<gray>/tags set [player] [name]", "2.2.0"),
    TAGS_UNSET_OTHER("lang_tags_unset_other", "<gray>/tags unset [player]", "2.2.0"),
    TAGS_PERMISSION_COMMAND("lang_tags_permission_command", "<gray>/tags permission [name]", "2.2.0"),
    TAGS_CREATE_SUCCESS("lang_tags_create_success", "<green>The tag <white><tag> <green>has been created.", "2.2.0"),
    TAGS_CREATE_TOOLONG("lang_tags_create_toolong", "<red>The tag <tag> is too long.", "2.2.0"),
    TAGS_EXISTS("lang_tags_exists", "<red>The tag <tag> already exists.", "2.2.0"),
    TAGS_DELETE_SUCCESS("lang_tags_delete_success", "<green>The tag <white><tag> <green>has been deleted.", "2.2.0"),
    TAGS_SET_DESCRIPTION_SUCCESS("lang_tags_set_description_success", "<green>The description of <white><tag> <green>is now <white><description><green>.", "2.2.0"),
    TAGS_SET_SUCCESS("lang_tags_set_success", "<green>The tag of <white><playername> <green>is now <white><tag><green>.", "2.2.0"),
    TAGS_UNSET_OTHER_SUCCESS("lang_tags_unset_other_success", "<green>The tag of <white><playername> <green>has been removed.", "2.2.0"),
    TAGS_INVALID("lang_tags_invalid", "<red>The tag <tag> does not exist.", "2.2.0"),
    TAGS_CLEAR("lang_tags_clear", "<green>Your tag has been removed.", "2.2.0"),
    TAGS_NO_PERMISSION("lang_tags_no_permission", "<red>You do not have permission to use the tag <white><tag><red>.", "2.2.0"),
    TAGS_CHANGE("lang_tags_change", "<green>Your tag is now <white><tag><green>.", "2.2.0"),

    // Per punishment type; their keys are built from the type name (lang_<type>_success,
    // lang_<type>_alert, lang_<type>_response), so every type that reaches them needs an entry.
    BAN_SUCCESS("lang_ban_success", "<green>You banned <playername>: <white><reason>", "2.2.0"),
    /**
     * The G-prefixed entries differ from the plain ones only by the words "on the whole network";
     * the type name goes straight into the key, so type gtempipban finds lang_gtempipban_success.
     */
    GBAN_SUCCESS("lang_gban_success", "<green>You banned <playername> on the whole network: <white><reason>", "2.2.0"),
    /**
     * Only the TEMP entries, here and among the alerts and responses, carry <expires>; the
     * permanent ones leave it out, so an expiry passed for them is not shown.
     */
    TEMPBAN_SUCCESS("lang_tempban_success", "<green>You temporarily banned <playername> until <expires>: <white><reason>", "2.2.0"),
    GTEMPBAN_SUCCESS("lang_gtempban_success", "<green>You temporarily banned <playername> on the whole network until <expires>: <white><reason>", "2.2.0"),
    IPBAN_SUCCESS("lang_ipban_success", "<green>You IP-banned <playername>: <white><reason>", "2.2.0"),
    GIPBAN_SUCCESS("lang_gipban_success", "<green>You IP-banned <playername> on the whole network: <white><reason>", "2.2.0"),
    TEMPIPBAN_SUCCESS("lang_tempipban_success", "<green>You temporarily IP-banned <playername> until <expires>: <white><reason>", "2.2.0"),
    GTEMPIPBAN_SUCCESS("lang_gtempipban_success", "<green>You temporarily IP-banned <playername> on the whole network until <expires>: <white><reason>", "2.2.0"),
    MUTE_SUCCESS("lang_mute_success", "<green>You muted <playername>: <white><reason>", "2.2.0"),
    GMUTE_SUCCESS("lang_gmute_success", "<green>You muted <playername> on the whole network: <white><reason>", "2.2.0"),
    TEMPMUTE_SUCCESS("lang_tempmute_success", "<green>You temporarily muted <playername> until <expires>: <white><reason>", "2.2.0"),
    GTEMPMUTE_SUCCESS("lang_gtempmute_success", "<green>You temporarily muted <playername> on the whole network until <expires>: <white><reason>", "2.2.0"),
    IPMUTE_SUCCESS("lang_ipmute_success", "<green>You IP-muted <playername>: <white><reason>", "2.2.0"),
    GIPMUTE_SUCCESS("lang_gipmute_success", "<green>You IP-muted <playername> on the whole network: <white><reason>", "2.2.0"),
    TEMPIPMUTE_SUCCESS("lang_tempipmute_success", "<green>You temporarily IP-muted <playername> until <expires>: <white><reason>", "2.2.0"),
    GTEMPIPMUTE_SUCCESS("lang_gtempipmute_success", "<green>You temporarily IP-muted <playername> on the whole network until <expires>: <white><reason>", "2.2.0"),
    KICK_SUCCESS("lang_kick_success", "<green>You kicked <playername>: <white><reason>", "2.2.0"),
    GKICK_SUCCESS("lang_gkick_success", "<green>You kicked <playername> on the whole network: <white><reason>", "2.2.0"),
    WARN_SUCCESS("lang_warn_success", "<green>You warned <playername>: <white><reason>", "2.2.0"),
    /**
     * NOTE_SUCCESS and REPORT_SUCCESS follow the same key scheme, with note and report as type
     * names.
     */
    NOTE_SUCCESS("lang_note_success", "<green>You added a note to <playername>: <white><reason>", "2.2.0"),
    REPORT_SUCCESS("lang_report_success", "<green>You reported <playername>: <white><reason>", "2.2.0"),
    BAN_ALERT("lang_ban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>banned <white><playername><gray>: <white><reason>", "2.2.0"),
    GBAN_ALERT("lang_gban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>banned <white><playername><gray> on the whole network: <white><reason>", "2.2.0"),
    TEMPBAN_ALERT("lang_tempban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily banned <white><playername><gray> until <white><expires><gray>: <white><reason>", "2.2.0"),
    GTEMPBAN_ALERT("lang_gtempban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily banned <white><playername><gray> on the whole network until <white><expires><gray>: <white><reason>", "2.2.0"),
    IPBAN_ALERT("lang_ipban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>IP-banned <white><playername><gray>: <white><reason>", "2.2.0"),
    GIPBAN_ALERT("lang_gipban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>IP-banned <white><playername><gray> on the whole network: <white><reason>", "2.2.0"),
    TEMPIPBAN_ALERT("lang_tempipban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily IP-banned <white><playername><gray> until <white><expires><gray>: <white><reason>", "2.2.0"),
    GTEMPIPBAN_ALERT("lang_gtempipban_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily IP-banned <white><playername><gray> on the whole network until <white><expires><gray>: <white><reason>", "2.2.0"),
    MUTE_ALERT("lang_mute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>muted <white><playername><gray>: <white><reason>", "2.2.0"),
    GMUTE_ALERT("lang_gmute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>muted <white><playername><gray> on the whole network: <white><reason>", "2.2.0"),
    TEMPMUTE_ALERT("lang_tempmute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily muted <white><playername><gray> until <white><expires><gray>: <white><reason>", "2.2.0"),
    GTEMPMUTE_ALERT("lang_gtempmute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily muted <white><playername><gray> on the whole network until <white><expires><gray>: <white><reason>", "2.2.0"),
    IPMUTE_ALERT("lang_ipmute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>IP-muted <white><playername><gray>: <white><reason>", "2.2.0"),
    GIPMUTE_ALERT("lang_gipmute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>IP-muted <white><playername><gray> on the whole network: <white><reason>", "2.2.0"),
    TEMPIPMUTE_ALERT("lang_tempipmute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily IP-muted <white><playername><gray> until <white><expires><gray>: <white><reason>", "2.2.0"),
    GTEMPIPMUTE_ALERT("lang_gtempipmute_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>temporarily IP-muted <white><playername><gray> on the whole network until <white><expires><gray>: <white><reason>", "2.2.0"),
    KICK_ALERT("lang_kick_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>kicked <white><playername><gray>: <white><reason>", "2.2.0"),
    GKICK_ALERT("lang_gkick_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>kicked <white><playername><gray> on the whole network: <white><reason>", "2.2.0"),
    WARN_ALERT("lang_warn_alert", "<dark_gray>[<red>Punishments<dark_gray>] <white><punisher> <gray>warned <white><playername><gray>: <white><reason>", "2.2.0"),
    /**
     * Ban and kick responses are laid out as a screen: a bold title, an empty line from <br><br>,
     * then Reason and By lines, and for temporary bans an Expires line.
     */
    BAN_RESPONSE("lang_ban_response", "<red><bold>You are banned from this server</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher>", "2.2.0"),
    GBAN_RESPONSE("lang_gban_response", "<red><bold>You are banned from the network</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher>", "2.2.0"),
    TEMPBAN_RESPONSE("lang_tempban_response", "<red><bold>You are temporarily banned from this server</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher><br><gray>Expires: <white><expires>", "2.2.0"),
    GTEMPBAN_RESPONSE("lang_gtempban_response", "<red><bold>You are temporarily banned from the network</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher><br><gray>Expires: <white><expires>", "2.2.0"),
    IPBAN_RESPONSE("lang_ipban_response", "<red><bold>You are IP-banned from this server</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher>", "2.2.0"),
    GIPBAN_RESPONSE("lang_gipban_response", "<red><bold>You are IP-banned from the network</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher>", "2.2.0"),
    TEMPIPBAN_RESPONSE("lang_tempipban_response", "<red><bold>You are temporarily IP-banned from this server</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher><br><gray>Expires: <white><expires>", "2.2.0"),
    GTEMPIPBAN_RESPONSE("lang_gtempipban_response", "<red><bold>You are temporarily IP-banned from the network</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher><br><gray>Expires: <white><expires>", "2.2.0"),
    /**
     * Mute responses stay on one line with no <br>, unlike the ban and kick screens above, so all
     * their tags appear inline.
     */
    MUTE_RESPONSE("lang_mute_response", "<red>You are muted on this server. <gray>Reason: <white><reason>", "2.2.0"),
    GMUTE_RESPONSE("lang_gmute_response", "<red>You are muted on the network. <gray>Reason: <white><reason>", "2.2.0"),
    TEMPMUTE_RESPONSE("lang_tempmute_response", "<red>You are temporarily muted on this server. <gray>Reason: <white><reason> <gray>Expires: <white><expires>", "2.2.0"),
    GTEMPMUTE_RESPONSE("lang_gtempmute_response", "<red>You are temporarily muted on the network. <gray>Reason: <white><reason> <gray>Expires: <white><expires>", "2.2.0"),
    IPMUTE_RESPONSE("lang_ipmute_response", "<red>You are IP-muted on this server. <gray>Reason: <white><reason>", "2.2.0"),
    GIPMUTE_RESPONSE("lang_gipmute_response", "<red>You are IP-muted on the network. <gray>Reason: <white><reason>", "2.2.0"),
    TEMPIPMUTE_RESPONSE("lang_tempipmute_response", "<red>You are temporarily IP-muted on this server. <gray>Reason: <white><reason> <gray>Expires: <white><expires>", "2.2.0"),
    GTEMPIPMUTE_RESPONSE("lang_gtempipmute_response", "<red>You are temporarily IP-muted on the network. <gray>Reason: <white><reason> <gray>Expires: <white><expires>", "2.2.0"),
    KICK_RESPONSE("lang_kick_response", "<red><bold>You have been kicked from this server</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher>", "2.2.0"),
    GKICK_RESPONSE("lang_gkick_response", "<red><bold>You have been kicked from the network</bold><br><br><gray>Reason: <white><reason><br><gray>By: <white><punisher>", "2.2.0"),
    /**
     * Names <punisher> inside the sentence, while the ban and kick screens put it on a separate By
     * line.
     */
    WARN_RESPONSE("lang_warn_response", "<red>You have been warned by <punisher>. <gray>Reason: <white><reason>", "2.2.0"),
    REPORT_RESPONSE("lang_report_response", "<red>You have been reported. <gray>Reason: <white><reason>", "2.2.0");

    /**
     * Suits entries whose text has no tags, such as MSG_YOURSELF; for an entry with tags nothing
     * here supplies their values.
     */
    fun send(sender: Sender) {
        sender.sendMessage(this)
    }

    /**
     * Values may be null; the map goes on to Sender.sendMessage as given, as when NMBukkitCommand
     * sends NO_PERMISSION with a permission entry.
     */
    fun send(sender: Sender, replacements: Map<String, Any?>) {
        sender.sendMessage(this, replacements)
    }

    /**
     * For callers that build their own TagResolver instead of a map of replacement values.
     */
    fun send(sender: Sender, tagResolver: TagResolver) {
        sender.sendMessage(this, tagResolver)
    }

    /**
     * Sends to each sender in the collection's order with the one shared map; an empty collection
     * sends nothing, and if one send throws, the senders after it receive nothing.
     */
    fun send(senders: Collection<Sender>, replacements: Map<String, Any?>) {
        senders.forEach { send(it, replacements) }
    }

    /**
     * Compares keys exactly, case included, against every entry in turn:
     * getMessageByKey("lang_gkick_alert") returns GKICK_ALERT, while a key with no entry, or the
     * same key in other case, returns null.
     */
    companion object {
        /**
         * Returns the entry whose key is [key], or null when there is none.
         */
        fun getMessageByKey(key: String): Message? = entries.firstOrNull { it.key == key }
    }
}
