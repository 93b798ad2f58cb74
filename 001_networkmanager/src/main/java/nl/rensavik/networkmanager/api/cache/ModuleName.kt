package nl.rensavik.networkmanager.api.cache

/**
 * Names of the cache modules. The cache manager files each module under [friendlyNameLower], which
 * is also the name "/networkmanager reload <module>" takes.
 */
enum class ModuleName(val friendlyName: String) {
    ADDITIONS("Additions"),
    ANNOUNCEMENTS("Announcements"),
    CHAT("Chat"),
    COMMANDBLOCKER("CommandBlocker"),
    COMMANDS("Commands"),
    COMMAND_LOG("CommandLog"),
    FILTER("Filter"),
    LANGUAGES("Languages"),
    MOTD("Motd"),
    NOTIFICATIONS("Notifications"),
    PERMISSIONS("Permissions"),
    PUNISHMENTS("Punishments"),
    SERVERS("Servers"),
    SESSIONS("Sessions"),
    TABCOMPLETECOMMANDS("TabCompleteCommands"),
    TAGS("Tags"),
    TICKETS("Tickets"),
    VALUES("Values");

    fun friendlyNameLower(): String = friendlyName.lowercase()
}
