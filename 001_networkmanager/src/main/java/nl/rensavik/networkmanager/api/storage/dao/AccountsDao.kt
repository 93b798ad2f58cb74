package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.accounts.Account

/**
 * Web panel accounts and their groups. Passwords reach this DAO already hashed.
 */
interface AccountsDao {
    val accounts: List<Account>

    /**
     * The names of all account groups.
     */
    val groups: List<String>

    fun hasAccount(username: String): Boolean

    fun createAccount(username: String, hashedPassword: String, group: String): Boolean

    fun deleteAccount(username: String): Boolean

    fun resetAccountPassword(username: String, hashedPassword: String): Boolean

    fun setGroup(username: String, group: String): Boolean

    fun groupExists(group: String): Boolean

    fun createGroup(name: String): Boolean

    /**
     * Stores the notifications JSON for the web panel accounts.
     */
    fun setNotifications(notifications: String): Boolean
}
