package nl.rensavik.networkmanager.api.values

/**
 * Each entry's variable is its key in nm_values and defaultValue the value a fresh install gets.
 * Booleans are "1" or "0" (only "1" reads as true), numbers are plain integers, and lists are
 * separated the way their readers split them.
 */
enum class Setting(
    override val variable: String,
    override val defaultValue: String,
    override val version: String
) : Value {
    // Chat filters
    /**
     * Words containing one of these entries are never treated as an advertisement. Must not be
     * empty: an empty entry is contained in every word.
     */
    ANTIAD_WHITELIST("setting_antiad_whitelist", "yourserverip.net", "2.5.0"),
    /**
     * Regexes, separated by a comma or a space. Must not be empty: an empty regex matches every
     * message.
     */
    ANTISPAM_COOLDOWN_WHITELIST("setting_antispam_cooldown_whitelist", "^gg$, ^gf$", "2.2.0"),
    /**
     * Seconds between two chat messages; 0 switches to the similarity check instead.
     */
    ANTISPAM_COOLDOWN("setting_antispam_cooldown", "2", "2.2.0"),
    ANTISPAM_SIMILARITY_WHITELIST("setting_antispam_similarity_whitelist", "^gg$, ^gf$", "2.2.0"),
    /**
     * Percentage of similarity from which two messages count as the same.
     */
    ANTISPAM_SIMILARITY_SENSITIVITY("setting_antispam_similarity_sensitivity", "80", "2.2.0"),
    ANTISPAM_SIMILARITY_MESSAGE_COUNT("setting_antispam_similarity_message_count", "3", "2.2.0"),
    ANTICAPS_WHITELIST("setting_anticaps_whitelist", "^lol$, ^omg$", "2.2.0"),
    ANTICAPS_PERCENT("setting_anticaps_percent", "60", "2.2.0"),
    ANTICAPS_SEND_WARNING("setting_anticaps_send_warning", "1", "2.2.0"),
    ANTICAPS_LOWERCASE_CAPS("setting_anticaps_lowercase_caps", "1", "2.2.0"),
    /**
     * Empty or "disabled" blocks a message with a filtered word instead of replacing the word.
     */
    FILTER_DEFAULT_REPLACEMENT("setting_filter_default_replacement", "****", "2.2.0"),
    ANTISWEAR_WARN_IF_REPLACE("setting_antiswear_warn_if_replace", "1", "2.2.0"),
    NAMECOLORS("setting_namecolors", "0", "2.2.0"),

    // Punishments
    PUNISHMENTS_IPBAN_BAN_IP_ONLY("setting_punishments_ipban_ban_ip_only", "0", "2.2.0"),
    PUNISHMENTS_REQUIRE_REASON("setting_punishments_require_reason", "0", "2.2.0"),
    /**
     * A duration as read by TimeUtils.toMilliSec.
     */
    PUNISHMENTS_WARNING_EXPIRE_AFTER("setting_punishments_warning_expire_after", "7d", "2.2.0"),
    /**
     * Commands separated by a comma without a space; empty never blocks a command.
     */
    PUNISHMENTS_MUTE_COMMAND_BLACKLIST("setting_punishments_mute_command_blacklist", "/msg,/tell,/w,/r,/reply,/me", "2.2.0"),
    REPORTS_COOLDOWN("setting_reports_cooldown", "60", "2.2.0"),
    NOTIFY_BANNED_PLAYER_JOIN("setting_notify_banned_player_join", "1", "2.2.0"),

    // General
    /**
     * The name of a language in nm_languages.
     */
    LANGUAGE_DEFAULT("setting_language_default", "English", "2.2.0"),
    MAXPLAYERS_AMOUNT("setting_maxplayers_amount", "100", "2.2.0"),
    MAXPLAYERS_ONEMORE_PLAYER("setting_maxplayers_onemore_player", "0", "2.2.0"),
    /**
     * Intervals in seconds.
     */
    ACTIONBAR_ANNOUNCEMENTS_INTERVAL("setting_actionbar_announcements_interval", "60", "2.2.0"),
    CHAT_ANNOUNCEMENTS_INTERVAL("setting_chat_announcements_interval", "120", "2.2.0"),
    TITLE_ANNOUNCEMENTS_INTERVAL("setting_title_announcements_interval", "300", "2.2.0"),
    /**
     * Between two refreshes of the tab list header and footer while the tab header module is on.
     */
    TABHEADER_REFRESH_RATE("setting_tabheader_refresh_rate", "10", "2.6.2"),
    /**
     * Days to keep; 0 or less turns that cleanup off.
     */
    CHAT_DELETE_AFTER_DAYS("setting_chat_delete_after_days", "0", "2.2.0"),
    COMMAND_LOG_DELETE_AFTER_DAYS("setting_command_log_delete_after_days", "0", "2.2.0"),
    SERVER_ANALYTICS_DELETE_AFTER_DAYS("setting_server_analytics_delete_after_days", "0", "2.2.0"),
    ADVANCED_ANALYTICS_DELETE_AFTER_DAYS("setting_advanced_analytics_delete_after_days", "0", "2.2.0"),
    /**
     * Cooldowns in seconds.
     */
    CHATLOG_COOLDOWN("setting_chatlog_cooldown", "60", "2.2.0"),
    HELPOP_COOLDOWN("setting_helpop_cooldown", "60", "2.2.0"),
    /**
     * "global" lets players message anyone on the network; anything else only players on their
     * own server.
     */
    MSG_TARGET_RESTRICTION("setting_msg_target_restriction", "global", "2.2.0"),
    /**
     * Empty allows every character.
     */
    NICKNAME_ALLOWED_CHARACTERS_REGEX("setting_nickname_allowed_characters_regex", "[a-zA-Z0-9_]+", "2.2.0"),
    NICKNAME_USE_FILTER("setting_nickname_use_filter", "1", "2.2.0"),
    NICKNAME_MAXLENGTH("setting_nickname_maxlength", "16", "2.2.0"),
    PLAYTIME_TOP_LIMIT("setting_playtime_top_limit", "10", "2.2.0"),

    // Party
    ANTISWEAR_PARTY("setting_antiswear_party", "1", "2.2.0"),
    ANTICAPS_PARTY("setting_anticaps_party", "1", "2.2.0"),
    ANTISPAM_PARTY("setting_antispam_party", "1", "2.2.0"),
    ANTIAD_PARTY("setting_antiad_party", "1", "2.5.0"),
    /**
     * 1 or less means no limit.
     */
    PARTY_MAXSIZE("setting_party_maxsize", "8", "2.2.0"),

    // Admin chat and staff chat
    /**
     * A message starting with this is sent to the admin chat; empty or "disabled" turns it off.
     */
    ADMINCHAT_SHORTCUT("setting_adminchat_shortcut", "!", "2.2.0"),
    ANTISWEAR_ADMINCHAT("setting_antiswear_adminchat", "0", "2.2.0"),
    ANTICAPS_ADMINCHAT("setting_anticaps_adminchat", "0", "2.2.0"),
    ANTISPAM_ADMINCHAT("setting_antispam_adminchat", "0", "2.2.0"),
    ANTIAD_ADMINCHAT("setting_antiad_adminchat", "0", "2.5.0"),
    STAFFCHAT_SHORTCUT("setting_staffchat_shortcut", "@", "2.2.0"),
    ANTISWEAR_STAFFCHAT("setting_antiswear_staffchat", "0", "2.2.0"),
    ANTICAPS_STAFFCHAT("setting_anticaps_staffchat", "0", "2.2.0"),
    ANTISPAM_STAFFCHAT("setting_antispam_staffchat", "0", "2.2.0"),
    ANTIAD_STAFFCHAT("setting_antiad_staffchat", "0", "2.5.0"),

    // Command lists, separated by ", " and matched as prefixes. They must not be empty: an empty
    // entry is a prefix of every command.
    CHATLOCK_DISABLED_COMMANDS("setting_chatlock_disabled_commands", "/msg, /tell, /w, /r, /reply, /me", "2.2.0"),
    COMMANDSPY_IGNORE("setting_commandspy_ignore", "/login, /register, /changepassword", "2.2.0"),
    COMMAND_LOG_IGNORE_COMMANDS("setting_command_log_ignore_commands", "/login, /register, /changepassword", "2.2.0"),

    // GeoIP
    /**
     * Empty uses the fallback GeoIP lookup instead of downloading the MaxMind database.
     */
    MAXMIND_LICENSE_KEY("setting_maxmind_license_key", "", "2.2.0"),
    /**
     * Where the MaxMind database archive is downloaded from; the edition, license key and suffix
     * are added as query.
     */
    MAXMIND_DOWNLOAD_URL("setting_maxmind_download_url", "https://download.maxmind.com/app/geoip_download", "2.6.2"),
    GEOIP_API_ACCESSKEY("setting_geoip_api_accesskey", "", "2.2.0"),
    /**
     * The fallback lookup service; the IP address and the access key are appended.
     */
    GEOIP_API_URL("setting_geoip_api_url", "http://api.ipapi.com/api/", "2.6.2"),

    // Server manager
    /**
     * Seconds between two server status checks.
     */
    SERVERMANAGER_STATUS_CHECK_INTERVAL("setting_servermanager_status_check_interval", "10", "2.2.0"),
    SERVERMANAGER_KICKMOVE("setting_servermanager_kickmove", "1", "2.2.0"),
    /**
     * Kicks whose reason contains one of these (separated by ", ") are not moved to the fallback
     * group. Must not be empty: every reason contains the empty text.
     */
    SERVER_KICKREASON_EXCEPTIONS("setting_server_kickreason_exceptions", "banned, whitelisted", "2.2.0"),
    SERVERMANAGER_LOGINGROUP("setting_servermanager_logingroup", "lobby", "2.2.0"),
    SERVERMANAGER_FALLBACKGROUP("setting_servermanager_fallbackgroup", "lobby", "2.2.0"),
    SERVERMANAGER_FORCE_LOGINGROUP("setting_servermanager_force_logingroup", "0", "2.2.0"),
    SERVER_KICKMESSAGE("setting_server_kickmessage", "1", "2.2.0"),

    // These two are stored without the setting_ prefix; toggleMaintenanceMode and
    // SQLStorageManager use the plain names.
    MAINTENANCE_ENABLED("maintenance_enabled", "0", "2.2.0"),
    MOTD_ENABLED("motd_enabled", "1", "2.2.0");
}
