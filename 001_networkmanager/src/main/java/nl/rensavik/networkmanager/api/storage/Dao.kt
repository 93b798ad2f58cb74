/*
 * Collects the database's data access objects, one property for each group of tables, and Storage
 * exposes the collection as its dao property. Code that reads or writes a table reaches the
 * matching DAO through this object. Each property is read-only, so callers can get these DAOs
 * through the interface but cannot replace them.
 */
package nl.rensavik.networkmanager.api.storage

import nl.rensavik.networkmanager.api.storage.dao.AccountsDao
import nl.rensavik.networkmanager.api.storage.dao.AnalyticsDao
import nl.rensavik.networkmanager.api.storage.dao.AnnouncementsDao
import nl.rensavik.networkmanager.api.storage.dao.ChatDao
import nl.rensavik.networkmanager.api.storage.dao.ChatLogDao
import nl.rensavik.networkmanager.api.storage.dao.CommandBlockerDao
import nl.rensavik.networkmanager.api.storage.dao.CommandLogDao
import nl.rensavik.networkmanager.api.storage.dao.FilterDao
import nl.rensavik.networkmanager.api.storage.dao.HelpOPDao
import nl.rensavik.networkmanager.api.storage.dao.LanguagesDao
import nl.rensavik.networkmanager.api.storage.dao.LoginDao
import nl.rensavik.networkmanager.api.storage.dao.MotdDao
import nl.rensavik.networkmanager.api.storage.dao.PlayersDao
import nl.rensavik.networkmanager.api.storage.dao.PunishmentsDao
import nl.rensavik.networkmanager.api.storage.dao.ServersDao
import nl.rensavik.networkmanager.api.storage.dao.TabCompleteCommandsDao
import nl.rensavik.networkmanager.api.storage.dao.TagsDao
import nl.rensavik.networkmanager.api.storage.dao.TicketsDao
import nl.rensavik.networkmanager.api.storage.dao.ValuesDao

/**
 * One data access object per group of tables.
 */
interface Dao {
    /**
     * Web panel accounts and their account groups. Passwords are set by passing hashed values to
     * createAccount and resetAccountPassword.
     */
    val accountsDao: AccountsDao
    val analyticsDao: AnalyticsDao
    val announcementsDao: AnnouncementsDao
    val chatDao: ChatDao
    val chatLogDao: ChatLogDao
    val commandBlockerDao: CommandBlockerDao
    val commandLogDao: CommandLogDao
    val filterDao: FilterDao
    val helpOPDao: HelpOPDao
    val languagesDao: LanguagesDao
    val loginDao: LoginDao
    val motdDao: MotdDao
    val playersDao: PlayersDao
    val punishmentsDao: PunishmentsDao
    val serversDao: ServersDao
    val tabCompleteCommandsDao: TabCompleteCommandsDao
    val tagsDao: TagsDao
    val ticketsDao: TicketsDao
    val valuesDao: ValuesDao
}
