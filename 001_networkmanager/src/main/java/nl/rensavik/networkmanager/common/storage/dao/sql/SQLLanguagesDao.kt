/*
 * Reads and writes languages and their keyed messages in the SQL tables nm_languages and
 * nm_language_messages, using connections from plugin.storage. Each method opens its own
 * connection and closes it with use. Most methods catch SQLException and then return a partial
 * list, null or false rather than throwing. Language objects are built from a message list the
 * caller passes in, so messages are loaded first, usually with getLanguageMessages. A new language
 * is seeded with copies of the messages of language id 1, and a new message key is added to every
 * language at once.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.ResultSet
import java.sql.SQLException

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.languages.LanguageMessage
import nl.rensavik.networkmanager.api.storage.dao.LanguagesDao
import nl.rensavik.networkmanager.common.models.languages.NMLanguage
import nl.rensavik.networkmanager.common.models.languages.NMLanguageMessage

/**
 * Keeps no state besides the plugin, so every call goes back to the database and results are never
 * cached.
 */
class SQLLanguagesDao(private val plugin: NetworkManagerPlugin) : LanguagesDao {
    override fun getLanguages(languageMessages: List<LanguageMessage>): List<Language> {
        val result = ArrayList<Language>()

        try {
            plugin.storage.connection.use { connection ->
                val sql = "SELECT `id`, `name` FROM nm_languages;"
                connection.prepareStatement(sql).use { ps ->
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            // Runs the filter once per language row over the whole message list.
                            // Messages whose languageId matches no row are left out of the result.
                            // The filter runs eagerly, so the lambda reads the id of the current
                            // row.
                            result.add(
                                NMLanguage(
                                    rs.getInt("id"),
                                    rs.getString("name"),
                                    languageMessages.filter { it.languageId == rs.getInt("id") }
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            // Rows added before the failure stay in the returned list, so a failed query can look
            // like a short or empty list.
            e.printStackTrace()
        }

        return result
    }

    override fun getLanguageMessages(): List<LanguageMessage> {
        val result = ArrayList<LanguageMessage>()

        try {
            plugin.storage.connection.use { connection ->
                val sql = "SELECT `language_id`, `key`, `message`, `plugin`, `version` FROM nm_language_messages;"
                connection.prepareStatement(sql).use { ps ->
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            // A NULL in any message column throws NullPointerException in the
                            // helper. Only SQLException is caught, so that error reaches the
                            // caller.
                            result.add(getLanguageMessageFromResultSet(rs))
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getLanguageMessages(languageId: Int): List<LanguageMessage> {
        val result = ArrayList<LanguageMessage>()

        try {
            plugin.storage.connection.use { connection ->
                val sql = "SELECT `language_id`, `key`, `message`, `plugin`, `version` FROM nm_language_messages WHERE `language_id`=?;"
                connection.prepareStatement(sql).use { ps ->
                    ps.setInt(1, languageId)
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            // Same mapping as the unfiltered query, limited to one language by the
                            // bound parameter.
                            result.add(getLanguageMessageFromResultSet(rs))
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getLanguage(languageId: Int, languageMessages: List<LanguageMessage>): Language? {
        var result: Language? = null

        try {
            plugin.storage.connection.use { connection ->
                val sql = "SELECT `id`, `name` FROM nm_languages WHERE `id`=?;"
                connection.prepareStatement(sql).use { ps ->
                    ps.setInt(1, languageId)
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            // If several rows match, the last one wins, and if none match the
                            // result stays null. The given messages are attached unfiltered, so
                            // the caller must pass only this language's messages.
                            result = NMLanguage(rs.getInt("id"), rs.getString("name"), languageMessages)
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return result
    }

    override fun getLanguage(languageName: String, languageMessages: List<LanguageMessage>): Language? {
        var result: Language? = null

        try {
            plugin.storage.connection.use { connection ->
                val sql = "SELECT `id`, `name` FROM nm_languages WHERE `name`=?;"
                connection.prepareStatement(sql).use { ps ->
                    ps.setString(1, languageName)
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            // Matches the name exactly as the database compares it. As with the id
                            // lookup, the last row wins and no row gives null.
                            result = NMLanguage(rs.getInt("id"), rs.getString("name"), languageMessages)
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Returns true only when a new language row was created and its id read back. A name that
     * already exists makes it return false and copies no messages.
     */
    override fun insertLanguage(name: String): Boolean {
        var result = true
        try {
            plugin.storage.connection.use { connection ->
                var id = 0
                var created = false

                connection.prepareStatement("SELECT `id` FROM nm_languages WHERE `name`=?;").use { ps ->
                    ps.setString(1, name)
                    ps.executeQuery().use { rs ->
                        if (rs.next()) {
                            id = rs.getInt("id")
                        }
                    }
                }
                // An id of 0 means no row was found, so a stored row with id 0 would be treated as
                // missing.
                if (id == 0) {
                    connection.prepareStatement("INSERT INTO nm_languages(`name`) VALUES (?);").use { ps ->
                        ps.setString(1, name)
                        ps.executeUpdate()
                    }
                    created = true
                    // Reads the id back by name instead of asking the statement for generated
                    // keys, so it depends on the name matching a single row.
                    connection.prepareStatement("SELECT `id` FROM nm_languages WHERE `name`=?;").use { ps ->
                        ps.setString(1, name)
                        ps.executeQuery().use { rs ->
                            if (rs.next()) {
                                id = rs.getInt("id")
                            }
                        }
                    }
                }

                if (id != 0 && created) {
                    //Insert missing messages
                    // A pooled connection may still hold the temporary table of an earlier call.
                    connection.prepareStatement("DROP TEMPORARY TABLE IF EXISTS temp_table;").use { ps -> ps.executeUpdate() }
                    // Uses the messages of language id 1 as the template. For example, if language
                    // 1 has 40 keys and the new language gets id 3, the new language receives the
                    // same 40 keys and texts.
                    connection.prepareStatement("CREATE TEMPORARY TABLE temp_table AS SELECT `language_id`, `key`, `message`, `plugin`, `version` FROM nm_language_messages WHERE `language_id`=1;").use { ps -> ps.executeUpdate() }
                    // Every row copied into temp_table has language_id 1, so this statement
                    // relabels all of them to the new id before they are copied back.
                    connection.prepareStatement("UPDATE temp_table SET `language_id`=? WHERE `language_id`=1;").use { ps ->
                        ps.setInt(1, id)
                        ps.executeUpdate()
                    }
                    // Inserts the relabelled copies. If language 1 has no messages, the new
                    // language starts with none and the method still returns true.
                    connection.prepareStatement("INSERT INTO nm_language_messages(`language_id`, `key`, `message`, `plugin`, `version`) SELECT `language_id`, `key`, `message`, `plugin`, `version` FROM temp_table;").use { ps -> ps.executeUpdate() }
                } else result = false
            }
        } catch (ex: SQLException) {
            result = false
            ex.printStackTrace()
        }
        return result
    }

    override fun insertLanguageMessage(key: String, message: String, version: String, pluginName: String): Boolean {
        var result = true

        try {
            plugin.storage.connection.use { connection ->
                val sql = "SELECT `language_id`, `key` FROM nm_language_messages, (SELECT `id` FROM nm_languages) AS nm_lang WHERE nm_language_messages.language_id=nm_lang.id AND `key`=?"
                connection.prepareStatement(sql).use { ps ->
                    ps.setString(1, key)
                    ps.executeQuery().use { rs ->
                        if (!rs.next()) {
                            // Adds one row per language, all with the same text. For example,
                            // three languages and a new key give three rows. With no languages, no
                            // row is inserted, yet the method still returns true.
                            connection.prepareStatement("INSERT INTO nm_language_messages(language_id, `key`, message, plugin, version) SELECT id, ?, ?, ?, ? FROM nm_languages;").use { ps1 ->
                                ps1.setString(1, key)
                                ps1.setString(2, message)
                                ps1.setString(3, pluginName)
                                ps1.setString(4, version)
                                ps1.executeUpdate()
                                plugin.debug("&c|  &7Added language message &c$key")
                            }
                        } else {
                            result = false
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            // The exception is neither printed nor rethrown, so a failure shows up only as false.
            result = false
        }

        return result
    }

    override fun insertLanguageMessages(language: Language, languageMessages: List<LanguageMessage>, overwriteExistingMessages: Boolean) {
        // Nothing here catches SQLException, so database errors reach the caller instead of being
        // printed.
        plugin.storage.connection.use { connection ->
            if (overwriteExistingMessages) {
                // Updates only rows that already exist. A message whose key is missing for this
                // language is not inserted on this path.
                connection.prepareStatement("UPDATE nm_language_messages SET `message`=?, `plugin`=?, `version`=? WHERE `language_id`=? AND `key`=?;").use { ps ->
                    languageMessages.forEach {
                        ps.setString(1, it.message)
                        ps.setString(2, it.plugin)
                        ps.setString(3, it.version)
                        ps.setInt(4, language.id)
                        ps.setString(5, it.key)
                        ps.addBatch()
                    }
                    val result = ps.executeBatch()
                    // Counts statements that changed at least one row. A driver that returns
                    // SUCCESS_NO_INFO (-2) for a statement makes it not counted.
                    val rows = result.count { it > 0 }
                    plugin.debug("Changed $rows rows")
                }
            } else {
                // Prepares a SELECT, and possibly an INSERT, for each message, which is one round
                // trip or two per message. Existing messages keep their current text.
                languageMessages.forEach {
                    connection.prepareStatement("SELECT `language_id`, `key` FROM nm_language_messages WHERE `language_id`=? AND `key`=?;").use { ps ->
                        ps.setInt(1, language.id)
                        ps.setString(2, it.key)
                        ps.executeQuery().use { rs ->
                            if (!rs.next()) {
                                connection.prepareStatement("INSERT INTO nm_language_messages(language_id, `key`, message, plugin, version) VALUES (?, ?, ?, ?, ?);").use { ps1 ->
                                    ps1.setInt(1, language.id)
                                    ps1.setString(2, it.key)
                                    ps1.setString(3, it.message)
                                    ps1.setString(4, it.plugin)
                                    ps1.setString(5, it.version)
                                    ps1.executeUpdate()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the key for every language, but only where the plugin column matches. It returns
     * true even when no row was deleted.
     */
    override fun deleteLanguageMessage(key: String, pluginName: String): Boolean {
        var result = true

        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("DELETE FROM nm_language_messages WHERE `key`=? AND plugin=?;").use { ps ->
                    ps.setString(1, key)
                    ps.setString(2, pluginName)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            result = false
        }

        return result
    }

    /**
     * Reads the current row only. The !! on each column turns a NULL value into a
     * NullPointerException instead of an empty string.
     */
    private fun getLanguageMessageFromResultSet(resultSet: ResultSet): LanguageMessage {
        val languageId = resultSet.getInt("language_id")
        val key = resultSet.getString("key")
        val message = resultSet.getString("message")
        val plugin = resultSet.getString("plugin")
        val version = resultSet.getString("version")
        return NMLanguageMessage(languageId, key!!, message!!, plugin!!, version!!)
    }
}
