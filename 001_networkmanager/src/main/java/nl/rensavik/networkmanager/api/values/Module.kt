/*
 * Lists the switchable modules as Value entries, each pairing a settings key with a default string
 * and a version string; the enum adds no behaviour of its own.
 */
package nl.rensavik.networkmanager.api.values

enum class Module(
    override val variable: String,
    override val defaultValue: String,
    override val version: String
) : Value {
    PUNISHMENTS("module_punishments", "0", "2.2.0"),
    /**
     * PRE_PUNISHMENTS (2.6.2) and ANTIAD (2.5.0) are the only entries whose version is not 2.2.0.
     */
    PRE_PUNISHMENTS("module_pre_punishments", "0", "2.6.2"),
    NOTIFICATIONS("module_notifications", "0", "2.2.0"),
    TICKETS("module_tickets", "0", "2.2.0"),
    REPORTS("module_reports", "0", "2.2.0"),
    TABHEADER("module_tabheader", "0", "2.2.0"),
    FILTER("module_filter", "0", "2.2.0"),
    /**
     * PERMISSIONS_BUNGEE is the only entry whose default is "1"; every other module defaults to
     * "0".
     */
    PERMISSIONS_BUNGEE("module_permissions_bungee", "1", "2.2.0"),
    PERMISSIONS_SPIGOT("module_permissions_spigot", "0", "2.2.0"),
    HELPOP("module_helpop", "0", "2.2.0"),
    COMMANDBLOCKER("module_commandblocker", "0", "2.2.0"),
    SLASHSERVER("module_slashserver", "0", "2.2.0"),
    ANNOUNCEMENTS("module_announcements", "0", "2.2.0"),
    SERVERMANAGER("module_servermanager", "0", "2.2.0"),
    TAGS("module_tags", "0", "2.2.0"),
    PARTY("module_party", "0", "2.2.0"),
    MAXPLAYERS("module_maxplayers", "0", "2.2.0"),
    PROXY_ONLY("module_proxy_only", "0", "2.2.0"),
    ANTICAPS("module_anticaps", "0", "2.2.0"),
    ANTISPAM("module_antispam", "0", "2.2.0"),
    ANTIAD("module_antiad", "0", "2.5.0");
}
