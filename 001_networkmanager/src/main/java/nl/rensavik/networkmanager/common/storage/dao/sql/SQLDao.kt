package nl.rensavik.networkmanager.common.storage.dao.sql

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.Dao

/**
 * The SQL data access objects, one per group of tables. Each one takes its connections from
 * plugin.storage, so they are only usable once the storage is initialized.
 */
class SQLDao(plugin: NetworkManagerPlugin) : Dao {
    override val accountsDao = SQLAccountsDao(plugin)
    override val analyticsDao = SQLAnalyticsDao(plugin)
    override val announcementsDao = SQLAnnouncementsDao(plugin)
    override val chatDao = SQLChatDao(plugin)
    override val chatLogDao = SQLChatLogDao(plugin)
    override val commandBlockerDao = SQLCommandBlockerDao(plugin)
    override val commandLogDao = SQLCommandLogDao(plugin)
    override val filterDao = SQLFilterDao(plugin)
    override val helpOPDao = SQLHelpOPDao(plugin)
    override val languagesDao = SQLLanguagesDao(plugin)
    override val loginDao = SQLLoginDao(plugin)
    override val motdDao = SQLMotdDao(plugin)
    override val playersDao = SQLPlayersDao(plugin)
    override val punishmentsDao = SQLPunishmentsDao(plugin)
    override val serversDao = SQLServersDao(plugin)
    override val tabCompleteCommandsDao = SQLTabCompleteCommandsDao(plugin)
    override val tagsDao = SQLTagsDao(plugin)
    override val ticketsDao = SQLTicketsDao(plugin)
    override val valuesDao = SQLValuesDao(plugin)
}
