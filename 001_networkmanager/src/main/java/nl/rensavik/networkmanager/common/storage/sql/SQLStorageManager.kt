/*
 * Creates and migrates the plugin's SQL schema and provides helpers that add, update and delete
 * rows in `nm_values` and `nm_language_messages`. On non-Bukkit platforms, `initialize` runs
 * `updateDatabase`, then `insertDefaultData`, then a series of language-message and variable
 * edits; Bukkit-based platforms add only two rows. Each method reads the abstract `connection`
 * property once and wraps it in `use`, so that Connection is closed when the method's block ends,
 * even if an exception is thrown. Schema changes are guarded by JDBC `DatabaseMetaData` lookups so
 * they can run on every start. Result sets are turned into `DBResult` documents by
 * `fromResultSet`.
 */
package nl.rensavik.networkmanager.common.storage.sql

import com.google.gson.reflect.TypeToken
import java.sql.Connection
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.util.UUID
import java.util.logging.Level

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.Dao
import nl.rensavik.networkmanager.api.utils.DBDocument
import nl.rensavik.networkmanager.api.utils.DBResult
import nl.rensavik.networkmanager.api.utils.GsonUtils
import nl.rensavik.networkmanager.api.values.Command
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.storage.AbstractStorageManager
import nl.rensavik.networkmanager.common.storage.StorageType

/**
 * Subclasses supply only the `connection`; the migration, seeding and helper logic here is shared
 * by them, and `updateLanguageMessages` also branches on the storage `type`.
 */
abstract class SQLStorageManager constructor(
    private val plugin: NetworkManagerPlugin,
    type: StorageType,
    dao: Dao
) : AbstractStorageManager(plugin, type, dao) {

    /**
     * Holds the entry lists of `Message`, `Module`, `Setting` and `Command` that the seeding and
     * message-sync steps iterate over.
     */
    object EntriesMappings {
        val messageEntries = Message.entries
        val moduleEntries = Module.entries
        val settingEntries = Setting.entries
        val commandEntries = Command.entries
    }

    /**
     * Every method below reads this once and closes what it gets through `use`, so all statements
     * inside one method run on the same Connection.
     */
    abstract override val connection: Connection

    /**
     * The non-Bukkit path runs in a fixed order: the schema is migrated first, so that columns
     * such as `nm_motds.maintenance_mode` exist before `insertDefaultData` writes to them.
     */
    override fun initialize() {
        // Bukkit-based platforms only get the proxy-only kick message and the allowed-IPs
        // variable. Both helpers skip rows that are already present, and the early return skips
        // the whole schema migration.
        if (plugin.platformType.isBukkitBased) {
            addLanguageMessage(
                "lang_proxy_only_kick",
                "<br><red><bold>NetworkManager<bold><gray>Please join using our BungeeCord!<br><gray>Use the ip: play.yourserverip.net",
                "2.2.0"
            )
            addVariable("setting_proxy_only_allowed_ips", "play.yourserverip.net, server.yourserverip.net", "2.2.0")
            return
        }

        // `updateDatabase` copies the old maintenance variables into a maintenance MOTD. It must
        // run before the `removeVariables` call at the end of this method, or those values would
        // be deleted before they are copied.
        updateDatabase()
        insertDefaultData()
        // Only messages whose version is in this list are inserted. `addLanguageMessage` skips any
        // key that already exists, so existing translations are kept.
        addLanguageMessages(EntriesMappings.messageEntries.filter { it.version in listOf("2.14.4", "2.14.10", "2.15.0", "2.16.4", "2.16.5", "2.16.6")}.toSet())
        val pluginName = "NetworkManager"
        // These deletes match on both key and plugin. They remove only rows whose `plugin` column
        // is "NetworkManager", which is the value `addLanguageMessage(Message)` writes.
        deleteLanguageMessage("lang_party_invite_receive_json", pluginName)
        deleteLanguageMessage("lang_party_invite_receive_json_hover", pluginName)
        deleteLanguageMessage("lang_report_alert_jump", pluginName)
        // Rows for these versions are overwritten with the text from the enum entries. A row is
        // written only when its stored version differs, so repeated starts do not rewrite it.
        updateLanguageMessages(EntriesMappings.messageEntries.filter { it.version in listOf("2.13.5", "2.13.6", "2.14.8", "2.14.9") }.toSet())
        // These four variables were migrated into a maintenance-mode row of `nm_motds` by
        // `updateDatabase`, so they are dropped here.
        removeVariables("maintenance_text",  "maintenance_description", "maintenance_customversion", "maintenance_icon")
    }

    /**
     * Each step checks the live schema through `DatabaseMetaData` and changes it only when a
     * column or foreign key is missing, so the method can run on every start. `getColumns` and
     * `getImportedKeys` return no rows when nothing matches, which is the "missing" test. In
     * `getColumns` the table and column names are JDBC patterns, where `_` matches any single
     * character. A SQLException from a step that is not caught ends the method and leaves the
     * later steps undone.
     */
    private fun updateDatabase() {
        connection.use { connection ->
            val metaData = connection.metaData
            // Passing the connection's own catalog limits the metadata lookups to the current
            // database, so tables with the same name in other schemas are ignored.
            val catalog = connection.catalog
            // Change `version` to 8 characters long
            connection.createStatement().use {
                // This runs unconditionally on each start; it re-applies the same column
                // definition, so repeated runs leave the column as it is.
                it.execute("ALTER TABLE nm_language_messages MODIFY COLUMN `version` VARCHAR(8) NOT NULL;")
            }
            // Add remember_token column for nm_accounts
            metaData.getColumns(catalog, null, "nm_accounts", "remember_token").use { resultSet ->
                if (!resultSet.next()) {
                    // The `AFTER` clause only sets the column position. Existing rows get NULL in
                    // the new column.
                    connection.prepareStatement(
                        "ALTER TABLE nm_accounts ADD COLUMN `remember_token` VARCHAR(100) DEFAULT NULL AFTER `usergroup`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            // Add enabled column for nm_filter
            metaData.getColumns(catalog, null, "nm_filter", "enabled").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_filter ADD COLUMN `enabled` BOOLEAN NOT NULL DEFAULT TRUE AFTER `server`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            // Add enabled column for nm_blockedcommands
            metaData.getColumns(catalog, null, "nm_blockedcommands", "enabled").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_blockedcommands ADD COLUMN `enabled` BOOLEAN NOT NULL DEFAULT TRUE AFTER `bypasspermission`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            // Add edit_settings column for nm_accountgroups
            metaData.getColumns(catalog, null, "nm_accountgroups", "edit_settings").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_accountgroups ADD COLUMN `edit_settings` BOOLEAN NOT NULL DEFAULT FALSE AFTER `show_ip`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }
            // Add manage_groups_and_accounts column for nm_accountgroups
            metaData.getColumns(catalog, null, "nm_accountgroups", "manage_groups_and_accounts").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_accountgroups ADD COLUMN `manage_groups_and_accounts` BOOLEAN NOT NULL DEFAULT FALSE AFTER `edit_settings`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            // Add foreign key with on delete cascade to nm_player_settings
            metaData.getImportedKeys(catalog, null, "nm_player_settings").use { resultSet ->
                if (!resultSet.next()) {
                    // `getImportedKeys` returned no rows, so the table has no foreign key at all.
                    // MySQL requires matching character set and collation between a string foreign
                    // key column and the column it references, so the table collation is set
                    // before the constraint is added.
                    connection.prepareStatement(
                        "ALTER TABLE nm_player_settings collate = utf8mb4_general_ci;"
                    ).use {
                        it.executeUpdate()
                    }
                    connection.prepareStatement(
                        "ALTER TABLE `nm_player_settings` ADD CONSTRAINT `nm_player_settings_nm_players_uuid_fk` FOREIGN KEY (`uuid`) REFERENCES `nm_players`(`uuid`) ON DELETE CASCADE ON UPDATE CASCADE;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            // Move the ignored column of nm_player_settings into table 'nm_players_ignored'
            metaData.getColumns(catalog, null, "nm_player_settings", "ignored").use { resultSet ->
                if (resultSet.next()) {
                    // Maps each player UUID to the parsed JSON object of players they ignore. Only
                    // the keys of that object are copied into `nm_players_ignored`.
                    val mapper = HashMap<UUID, HashMap<*, *>>()
                    // Read the existing ignored data
                    connection.prepareStatement("SELECT uuid, ignored FROM nm_player_settings WHERE ignored != '{}';").use { ps ->
                        ps.executeQuery().use {
                            while (it.next()) {
                                val uuid = UUID.fromString(it.getString("uuid"))
                                val ignoredJson = it.getString("ignored")
                                // Gson turns the JSON object keys into UUIDs through this type.
                                // For example, a value like `{"<uuid-b>": true}` stored for player
                                // A becomes one pair (A, uuid-b).
                                val type = object : TypeToken<HashMap<UUID, Any>>() {}.type
                                val ignoredPlayers: HashMap<*, *> = GsonUtils.gson.fromJson(ignoredJson, type)
                                mapper[uuid] = ignoredPlayers
                            }
                        }
                    }
                    try {
                        for ((uuid, ignoredData) in mapper) {
                            // One statement is prepared per player and all of that player's
                            // ignored UUIDs go into one batch. A player with N keys adds N rows.
                            connection.prepareStatement("INSERT INTO nm_players_ignored (uuid, ignored_uuid) VALUES (?, ?);")
                                .use { ps ->
                                    for ((ignoredUUID) in ignoredData) {
                                        // Destructuring a `Map.Entry` with one name takes only its
                                        // key; the map values are ignored.
                                        ps.setString(1, uuid.toString())
                                        ps.setString(2, ignoredUUID.toString())
                                        ps.addBatch()
                                    }
                                    ps.executeBatch()
                                }
                        }
                    } catch (ex: SQLException) {
                        // `return@use` leaves only this `getColumns` block. The `ignored` column
                        // is then not dropped, so the move runs again on the next start, and
                        // migration continues with `nm_motds`.
                        plugin.logger.log(Level.INFO, "Failed to insert data.", ex)
                        return@use
                    }
                    // Drop column ignored from table nm_player_settings
                    connection.prepareStatement("ALTER TABLE nm_player_settings DROP COLUMN ignored;").use { it.executeUpdate() }
                }
            }

            // Add column expires to nm_motds
            metaData.getColumns(catalog, null, "nm_motds", "expires").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_motds ADD COLUMN `expires` DATETIME DEFAULT NULL AFTER `faviconUrl`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }
            metaData.getColumns(catalog, null, "nm_motds", "maintenance_mode").use { resultSet ->
                if (!resultSet.next()) {
                    // Move 'maintenance_text', 'maintenance_description', 'maintenance_customversion', 'maintenance_icon' into a maintenance MOTD.
                    connection.prepareStatement("ALTER TABLE nm_motds ADD COLUMN `maintenance_mode` BOOLEAN NOT NULL DEFAULT FALSE AFTER `expires`;")
                        .use {
                            it.executeUpdate()
                        }
                    // Collects up to four variable/value pairs. A variable absent from `nm_values`
                    // is simply absent from the map.
                    val result = HashMap<String, String>()
                    connection.prepareStatement("SELECT `variable`, `value` FROM nm_values WHERE variable='maintenance_text' OR variable='maintenance_description' OR variable='maintenance_customversion' OR variable='maintenance_icon';")
                        .use { ps ->
                            ps.executeQuery().use {
                                while (it.next()) {
                                    val variable = it.getString("variable")
                                    val value = it.getString("value")
                                    result[variable] = value
                                }
                            }
                        }
                    // A maintenance MOTD is created only if at least one old variable existed.
                    // Because the block is gated on the new column being absent, this copy runs at
                    // most once.
                    if (result.isNotEmpty()) {
                        // Insert the old maintenance values as a maintenance MOTD.
                        connection.prepareStatement("INSERT INTO nm_motds (`text`, `description`, `customversion`, `faviconUrl`, `maintenance_mode`) VALUES (?, ?, ?, ?, ?);")
                            .use { ps ->
                                ps.setString(1, result["maintenance_text"])
                                // A missing map entry yields null here, which is bound as SQL
                                // NULL.
                                ps.setString(2, result["maintenance_description"])
                                ps.setString(3, result["maintenance_customversion"])
                                ps.setString(4, result["maintenance_icon"])
                                ps.setBoolean(5, true)
                                ps.executeUpdate()
                            }
                    }
                }
            }

            // Allow prefixes and suffixes to have up to 256 characters
            connection.createStatement().use {
                // Like the version column above, these two statements run on every start and widen
                // the columns to VARCHAR(256).
                it.execute("ALTER TABLE nm_permissions_groupprefixes MODIFY COLUMN `prefix` VARCHAR(256) NOT NULL;")
                it.execute("ALTER TABLE nm_permissions_groupsuffixes MODIFY COLUMN `suffix` VARCHAR(256) NOT NULL;")
            }

            // Add foreign key with on delete cascade to nm_tickets_messages
            metaData.getImportedKeys(catalog, null, "nm_tickets_messages").use { resultSet ->
                if (!resultSet.next()) {
                    // Same pattern as `nm_player_settings`: the collation is aligned first, then
                    // the cascading foreign key to `nm_tickets_tickets` is added, so deleting a
                    // ticket deletes its messages.
                    connection.prepareStatement("ALTER TABLE nm_tickets_messages collate = utf8mb4_general_ci;")
                        .use {
                            it.executeUpdate()
                        }
                    connection.prepareStatement("ALTER TABLE `nm_tickets_messages` ADD CONSTRAINT `nm_tickets_messages_nm_tickets_tickets_id_fk` FOREIGN KEY (`ticket_id`) REFERENCES `nm_tickets_tickets`(`id`) ON DELETE CASCADE ON UPDATE CASCADE;")
                        .use {
                            it.executeUpdate()
                        }
                }
            }

            metaData.getColumns(catalog, null, "nm_filter", "name").use { resultSet ->
                if (!resultSet.next()) {
                    // The default is an expression taken from the row's `word`, and the column is
                    // UNIQUE, so no two filter rows may share a name.
                    connection.prepareStatement("ALTER TABLE nm_filter ADD COLUMN `name` VARCHAR(255) NOT NULL DEFAULT (`word`) UNIQUE AFTER `id`;")
                        .use { it.executeUpdate() }
                }
            }
            metaData.getColumns(catalog, null, "nm_filter", "description").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement("ALTER TABLE nm_filter ADD COLUMN `description` TEXT DEFAULT NULL AFTER `name`;")
                        .use { it.executeUpdate() }
                }
            }
            metaData.getColumns(catalog, null, "nm_blockedcommands", "name").use { resultSet ->
                if (!resultSet.next()) {
                    // Mirrors the `nm_filter` change: `name` defaults to the row's `command` and
                    // must be unique.
                    connection.prepareStatement("ALTER TABLE nm_blockedcommands ADD COLUMN `name` VARCHAR(128) NOT NULL DEFAULT (`command`) UNIQUE AFTER `id`;")
                        .use { it.executeUpdate() }
                }
            }
            metaData.getColumns(catalog, null, "nm_blockedcommands", "description").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement("ALTER TABLE nm_blockedcommands ADD COLUMN `description` TEXT DEFAULT NULL AFTER `name`;")
                        .use { it.executeUpdate() }
                }
            }

            // Add foreign key from nm_players.tagid to nm_tags, clearing unknown tags if needed
            metaData.getImportedKeys(catalog, null, "nm_players").use { resultSet ->
                if (!resultSet.next()) {
                    // Redeclaring `tagid` as plain INT leaves it nullable. The fallback below
                    // depends on that, because it sets unknown tags to NULL.
                    connection.prepareStatement("ALTER TABLE nm_players MODIFY `tagid` INT;")
                        .use { it.executeUpdate() }
                    // The first attempt fails if any player references a tag id that has no row in
                    // `nm_tags`. The catch then clears those references and retries once. An error
                    // on the retry propagates out of `updateDatabase`.
                    try {
                        connection.prepareStatement("ALTER TABLE `nm_players` ADD CONSTRAINT `nm_players_nm_tags_id_fk` FOREIGN KEY (`tagid`) REFERENCES `nm_tags`(`id`) ON DELETE RESTRICT ON UPDATE CASCADE;")
                            .use {
                                it.executeUpdate()
                            }
                    } catch (ex: SQLException) {
                        // A `tagid` with no matching `nm_tags.id` is set to NULL, so the
                        // constraint can be added. NULL values pass a foreign key check.
                        connection.prepareStatement("UPDATE nm_players SET tagid=NULL WHERE NOT EXISTS(SELECT id FROM nm_tags WHERE nm_tags.id = nm_players.tagid)")
                            .use {
                                it.executeUpdate()
                            }
                        connection.prepareStatement("ALTER TABLE `nm_players` ADD CONSTRAINT `nm_players_nm_tags_id_fk` FOREIGN KEY (`tagid`) REFERENCES `nm_tags`(`id`) ON DELETE RESTRICT ON UPDATE CASCADE;")
                            .use {
                                it.executeUpdate()
                            }
                    }
                }
            }

            // nm_accountgroups: add motd permissions
            metaData.getColumns(catalog, null, "nm_accountgroups", "view_motd").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_accountgroups ADD COLUMN `view_motd` BOOLEAN NOT NULL DEFAULT FALSE AFTER `manage_groups_and_accounts`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }
            metaData.getColumns(catalog, null, "nm_accountgroups", "edit_motd").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_accountgroups ADD COLUMN `edit_motd` BOOLEAN NOT NULL DEFAULT FALSE AFTER `view_motd`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            // nm_values: Add description
            metaData.getColumns(catalog, null, "nm_values", "description").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_values ADD COLUMN `description` TEXT AFTER `version`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            metaData.getColumns(catalog, null, "nm_motds", "condition").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_motds ADD COLUMN `condition` VARCHAR(128) DEFAULT NULL AFTER `maintenance_mode`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            metaData.getColumns(catalog, null, "nm_player_settings", "hide_from_playtime_top").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_player_settings ADD COLUMN `hide_from_playtime_top` BOOLEAN DEFAULT FALSE AFTER `commandspy`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            metaData.getColumns(catalog, null, "nm_accountgroups", "view_command_log").use { resultSet ->
                if (!resultSet.next()) {
                    connection.prepareStatement(
                        "ALTER TABLE nm_accountgroups ADD COLUMN `view_command_log` BOOLEAN NOT NULL DEFAULT FALSE AFTER `edit_motd`;"
                    ).use {
                        it.executeUpdate()
                    }
                }
            }

            // Add foreign key from nm_tickets_accounts.uuid to nm_players
            metaData.getImportedKeys(catalog, null, "nm_tickets_accounts").use { resultSet ->
                if (!resultSet.next()) {
                    // The character set and `uuid` type are aligned with `nm_players` before the
                    // constraint is added; 36 is the length of a hyphenated UUID string. ON DELETE
                    // RESTRICT blocks deleting a player who still has a tickets account.
                    connection.prepareStatement("ALTER TABLE nm_tickets_accounts CHARSET = utf8mb4;").use { it.executeUpdate() }
                    connection.prepareStatement("ALTER TABLE nm_tickets_accounts MODIFY uuid VARCHAR(36) NOT NULL;").use { it.executeUpdate() }
                    connection.prepareStatement("ALTER TABLE nm_tickets_accounts ADD CONSTRAINT nm_tickets_accounts_nm_players_uuid_fk FOREIGN KEY (uuid) REFERENCES nm_players (uuid) ON DELETE RESTRICT ON UPDATE CASCADE;")
                        .use { it.executeUpdate() }
                }
            }
        }
    }

    /**
     * Seeds defaults. Rows in `nm_values` that already exist keep their values. Languages,
     * language messages, blocked commands and MOTDs are filled only when their table is empty, so
     * a table that holds even one row is left untouched.
     */
    private fun insertDefaultData() {
        connection.use { connection ->
            // Insert default module, setting and command values into nm_values
            connection.prepareStatement("INSERT INTO nm_values(`variable`, `value`, `version`) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE variable=variable;").use { ps ->
                for (module in EntriesMappings.moduleEntries) {
                    // Modules, settings and commands are all added to the same batch and sent in
                    // one `executeBatch`. `ON DUPLICATE KEY UPDATE variable=variable` is a no-op
                    // update, so a variable that already exists keeps its current value.
                    ps.setString(1, module.variable)
                    ps.setString(2, module.defaultValue)
                    ps.setString(3, module.version)
                    ps.addBatch()
                }
                for (setting in EntriesMappings.settingEntries) {
                    ps.setString(1, setting.variable)
                    ps.setString(2, setting.defaultValue)
                    ps.setString(3, setting.version)
                    ps.addBatch()
                }
                for (command in EntriesMappings.commandEntries) {
                    ps.setString(1, command.variable)
                    ps.setString(2, command.defaultValue)
                    ps.setString(3, command.version)
                    ps.addBatch()
                }
                ps.executeBatch()
            }

            // Insert motd_enabled and maintenance_enabled into nm_values if missing
            connection.prepareStatement("INSERT IGNORE INTO nm_values(variable, value, version) VALUES ('motd_enabled', '1', '2.2.0'),('maintenance_enabled', '0', '2.2.0')")
                .use { it.executeUpdate() }

            // When `nm_languages` is empty, English is inserted with the fixed id 1. The message
            // seeding below writes `language_id` 1 and relies on that id.
            connection.prepareStatement("SELECT 1 FROM nm_languages").use { ps ->
                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        connection.prepareStatement("INSERT INTO nm_languages(id, name) VALUES (?, ?)").use { ps1 ->
                            ps1.setInt(1, 1)
                            ps1.setString(2, "English")
                            ps1.executeUpdate()
                        }
                    }
                }
            }

            connection.prepareStatement("SELECT 1 FROM nm_language_messages").use { ps ->
                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        // Only a fully empty `nm_language_messages` table is seeded, and only for
                        // language 1. These rows leave the `plugin` column unset, so
                        // `deleteLanguageMessage(..., "NetworkManager")` does not match them.
                        connection.prepareStatement("INSERT INTO nm_language_messages(`language_id`, `key`, `message`, `version`) VALUES (?, ?, ?, ?);")
                            .use { ps1 ->
                                for (message in EntriesMappings.messageEntries) {
                                    ps1.setInt(1, 1)
                                    ps1.setString(2, message.key)
                                    ps1.setString(3, message.message)
                                    ps1.setString(4, message.version)
                                    ps1.addBatch()
                                }
                                ps1.executeBatch()
                            }
                    }
                }
            }

            connection.prepareStatement("SELECT 1 FROM nm_blockedcommands").use { ps ->
                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        // `\\\\` in Kotlin puts `\\b` into the SQL text; MySQL's default backslash
                        // escaping reduces it to `\b`, a regex word boundary. For example,
                        // `^/(op\b|...)` matches "/op" but not "/ops".
                        connection.prepareStatement("INSERT INTO nm_blockedcommands(command) VALUES " +
                                "('^/(op\\\\b|bukkit:op|minecraft:op)')," +
                                "('/(whitelist|bukkit:whitelist|minecraft:whitelist)')," +
                                "('^/(rl\\\\b|reload)')," +
                                "('/icanhasbukkit')," +
                                "('/about')"
                        ).use { ps1 ->
                            ps1.executeUpdate()
                        }
                    }
                }
            }

            connection.prepareStatement("SELECT 1 FROM nm_motds;").use { ps ->
                ps.executeQuery().use { rs ->
                    if (!rs.next()) {
                        // An empty `nm_motds` gets one normal MOTD and one maintenance MOTD. The
                        // second insert sets `maintenance_mode` true, a column that
                        // `updateDatabase` adds on older schemas.
                        connection.prepareStatement("INSERT INTO nm_motds(`text`, `description`, `customversion`, `faviconUrl`) VALUES (?,?,?,?);").use { ps1 ->
                            ps1.setString(1, "<green>This is a MOTD <dark_red>test<br><green>This is the second line!")
                            ps1.setString(2, "")
                            ps1.setString(3, "")
                            ps1.setString(4, "https://assets.example/network/logo.png")
                            ps1.executeUpdate()
                        }

                        // Maintenance
                        connection.prepareStatement("INSERT INTO nm_motds(`text`, `description`, `customversion`, `faviconUrl`, `maintenance_mode`) VALUES (?, ?, ?, ?, ?);").use { ps1 ->
                                ps1.setString(1, "<dark_red>MAINTENANCE MODE")
                                ps1.setString(2, "<dark_red>Our network is currently in maintenancemode<br><dark_red>Please come back later!")
                                ps1.setString(3, "<dark_red>MAINTENANCE MODE")
                                ps1.setString(4, "https://assets.example/network/logo.png")
                                ps1.setBoolean(5, true)
                                ps1.executeUpdate()
                            }
                    }
                }
            }
        }
    }

    /**
     * Reports, through the plugin logger, how many players have a NULL `ip`; it does not change
     * any data.
     */
    fun safetyChecks() {
        connection.use { connection ->
            connection.prepareStatement("SELECT COUNT(*) FROM nm_players WHERE `ip` IS NULL;").use { ps ->
                ps.executeQuery().use { resultSet ->
                    if (resultSet.next()) {
                        // COUNT(*) always returns exactly one row, so this line is reached on
                        // every call, with 0 when no player lacks an IP.
                        val nullIps = resultSet.getInt(1)
                        plugin.logger.warning("$nullIps players with invalid IP have been found. Please correct this to prevent issues in the future.")
                    }
                }
            }
        }
    }

    /**
     * Inserts a variable only if its key is new. `ON DUPLICATE KEY UPDATE variable=?` sets the key
     * to itself, so an existing row keeps its value and version.
     */
    fun addVariable(variable: String, value: Any, version: String) {
        connection.use { connection ->
            connection.prepareStatement("INSERT INTO nm_values(variable, value, version) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE variable=?")
                .use { ps ->
                    ps.setString(1, variable)
                    // The JDBC setter is chosen from the runtime type. For example, `5` goes
                    // through `setInt` and `true` through `setBoolean`; any other type falls back
                    // to `setObject`, so the driver decides the conversion.
                    when (value) {
                        is String -> ps.setString(2, value)
                        is Int -> ps.setInt(2, value)
                        is Boolean -> ps.setBoolean(2, value)
                        else -> ps.setObject(2, value)
                    }
                    ps.setString(3, version)
                    // The fourth parameter feeds the `ON DUPLICATE KEY UPDATE` clause and must
                    // equal the first for the update to be a no-op.
                    ps.setString(4, variable)
                    ps.executeUpdate()
                    plugin.debug { "Added variable $variable" }
                }
        }
    }

    /**
     * Deleting a variable that does not exist affects zero rows and does not throw.
     */
    fun removeVariable(variable: String) {
        connection.use { connection ->
            connection.prepareStatement("DELETE FROM nm_values WHERE variable=?;").use {
                it.setString(1, variable)
                it.executeUpdate()
                plugin.debug { "Removed variable $variable" }
            }
        }
    }

    /**
     * Uses one prepared statement, with one batched delete per name, and a single round of
     * `executeBatch`. With no arguments the batch is empty.
     */
    fun removeVariables(vararg variables: String) {
        connection.use { connection ->
            connection.prepareStatement("DELETE FROM nm_values WHERE variable=?;").use {
                for (variable in variables) {
                    it.setString(1, variable)
                    it.addBatch()
                }
                it.executeBatch()
                plugin.debug { "Removed variables ${variables.joinToString()}" }
            }
        }
    }

    /**
     * Adds a message for every language in `nm_languages`, but only if no language has the key
     * yet. If any language already has this key, nothing is inserted, even for languages that lack
     * it.
     */
    fun addLanguageMessage(message: Message) {
        connection.use { connection ->
            connection.prepareStatement("SELECT `language_id`, `key` FROM nm_language_messages, (SELECT `id` FROM nm_languages) AS nm_lang WHERE nm_language_messages.language_id=nm_lang.id AND `key`=?")
                .use { ps ->
                    ps.setString(1, message.key)
                    // The join with the derived table of language ids ignores message rows whose
                    // `language_id` has no matching language.
                    ps.executeQuery().use { rs ->
                        if (!rs.next()) {
                            // `INSERT ... SELECT` writes one row per language id and tags each row
                            // with plugin "NetworkManager". If `nm_languages` is empty, no row is
                            // written.
                            connection.prepareStatement("INSERT INTO nm_language_messages(language_id, `key`, message, plugin, version) SELECT id, ?, ?, ?, ? FROM nm_languages")
                                .use { ps1 ->
                                    ps1.setString(1, message.key)
                                    ps1.setString(2, message.message)
                                    ps1.setString(3, "NetworkManager")
                                    ps1.setString(4, message.version)
                                    ps1.executeUpdate()
                                    plugin.debug { "Added language message ${message.key}" }
                                }
                        }
                    }
                }
        }
    }

    /**
     * Each message opens and closes its own connection through `addLanguageMessage`. The first
     * SQLException is printed and rethrown, so messages after it are not processed, while those
     * before it stay inserted.
     */
    fun addLanguageMessages(messages: Collection<Message>) {
        try {
            for (message in messages) {
                addLanguageMessage(message)
            }
        } catch (ex: SQLException) {
            println(ex.localizedMessage)
            throw ex
        }
    }

    /**
     * Same existence check as the `Message` overload, but the text and version may be null and the
     * `plugin` column is not set.
     */
    fun addLanguageMessage(key: String, message: String?, version: String?) {
        connection.use { connection ->
            connection.prepareStatement("SELECT language_id, `key` FROM nm_language_messages, (SELECT id FROM nm_languages) AS nm_lang WHERE nm_language_messages.language_id=nm_lang.id AND `key`=?")
                .use { ps ->
                    ps.setString(1, key)
                    ps.executeQuery().use {
                        if (!it.next()) {
                            // One row is inserted per language id, with the same text in every
                            // language.
                            connection.prepareStatement("INSERT INTO nm_language_messages(language_id, `key`, message, version) SELECT id, ?, ?, ? FROM nm_languages")
                                .use { ps1 ->
                                    ps1.setString(1, key)
                                    ps1.setString(2, message)
                                    ps1.setString(3, version)
                                    ps1.executeUpdate()
                                    plugin.debug { "Added language message $key" }
                                }
                        }
                    }
                }
        }
    }

    /**
     * Sets each listed message's text and version for every language that has the key. Rows
     * already at the target version are skipped by `version != ?`. For example, a row at "2.13.5"
     * updated to "2.14.8" is rewritten, but one already at "2.14.8" is not. The error handling
     * matches `addLanguageMessages`.
     */
    fun updateLanguageMessages(messages: Collection<Message>) {
        val isMySQL = type == StorageType.MYSQL
        try {
            connection.use { connection ->
                connection.prepareStatement("UPDATE nm_language_messages SET `message`=?, `version`=? WHERE `key`=? AND `version` != ?;")
                    .use { ps ->
                        for (message in messages) {
                            // On MySQL, rows are executed one at a time; other storage types send
                            // one batch.
                            ps.setString(1, message.message)
                            ps.setString(2, message.version)
                            ps.setString(3, message.key)
                            ps.setString(4, message.version)
                            if (isMySQL) ps.executeUpdate() else ps.addBatch()
                        }
                        if (!isMySQL) {
                            ps.executeBatch()
                        }
                    }
            }
        } catch (ex: SQLException) {
            println(ex.localizedMessage)
            throw ex
        }
    }

    /**
     * Both key and plugin must match, so rows with a NULL `plugin`, such as those seeded by
     * `insertDefaultData`, are not deleted.
     */
    fun deleteLanguageMessage(key: String, pluginName: String) {
        connection.use { connection ->
            connection.prepareStatement("DELETE FROM nm_language_messages WHERE `key`=? AND `plugin`=?;").use { ps ->
                ps.setString(1, key)
                ps.setString(2, pluginName)
                ps.execute()
            }
        }
    }

    /**
     * Makes the `premium` column's presence match `toggle`.
     */
    fun togglePremiumColumnForPlayers(toggle: Boolean) {
        connection.use { connection ->
            connection.metaData.getColumns(connection.catalog, null, "nm_players", "premium").use { rs ->
                val hasColumn = rs.next()
                // Four cases: missing and wanted, so add it; present and unwanted, so drop it;
                // otherwise the schema already matches and no statement is run.
                if (!hasColumn && toggle) {
                    connection.prepareStatement("ALTER TABLE nm_players ADD COLUMN `premium` BOOLEAN DEFAULT false AFTER playtime")
                        .use { ps -> ps.executeUpdate() }
                    plugin.logger.info("Added premium column to nm_players table.")
                } else if (hasColumn && !toggle) {
                    connection.prepareStatement("ALTER TABLE nm_players DROP COLUMN `premium`").use { ps ->
                        ps.executeUpdate()
                    }
                } else {
                    connection.close()
                }
            }
        }
    }

    /**
     * Reports whether a connection can be obtained and is valid. Any SQLException, whether from
     * getting, checking or closing it, is printed and reported as `false`.
     */
    override fun ping(): Boolean {
        return try {
            // JDBC `isValid` takes its timeout in seconds, so the check waits at most 10 seconds.
            connection.use { it.isValid(10) }
        } catch (e: SQLException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * `runCatching` turns any failure, including failure to obtain a connection, into null. The
     * version lookup below works the same way.
     */
    override fun getDatabaseProductName(): String? {
        return runCatching { connection.use { it.metaData.databaseProductName } }.getOrNull()
    }

    override fun getDatabaseProductVersion(): String? {
        return runCatching { connection.use { it.metaData.databaseProductVersion } }.getOrNull()
    }

    /**
     * Executes the given DDL string as-is on its own connection; errors propagate to the caller.
     */
    override fun createTable(sql: String) {
        connection.use { connection ->
            connection.prepareStatement(sql).use {
                it.executeUpdate()
            }
        }
    }

    /**
     * Returns true when `getTables` finds no match. Because `exists` starts false, a SQLException
     * during the lookup is printed and also reported as "not exists". The table name is a JDBC
     * pattern, where `_` matches any single character.
     */
    override fun tableNotExists(table: String): Boolean {
        var exists = false
        try {
            connection.use { connection ->
                connection.metaData.getTables(connection.catalog, null, table, null).use { tables1 ->
                    exists = tables1.next()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return !exists
    }

    /**
     * Reads the remaining rows from the cursor's current position, so a result set that was
     * already advanced loses those rows. An empty result set gives a `DBResult` with no documents.
     * The caller keeps ownership of `r`, which is not closed here.
     */
    override fun fromResultSet(r: ResultSet): DBResult {
        val rows = mutableListOf<DBDocument>()
        val md: ResultSetMetaData = r.metaData
        val columns = md.columnCount
        // The column count is read once from the metadata and used to size each row's map.
        while (r.next()) {
            val row = HashMap<String, Any?>(columns)
            for (i in 1..columns) {
                // JDBC columns are 1-based. If two columns share a name, the later one overwrites
                // the earlier. For example, a join returning `id` twice keeps only the second
                // value.
                row[md.getColumnName(i)] = r.getObject(i)
            }
            rows.add(DBDocument(row))
        }
        return DBResult(rows)
    }
}
