package nl.rensavik.networkmanager.common.storage

/**
 * Storage back ends selectable through the storage type in the settings file. [schema] is the
 * class path resource that AbstractStorageManager.applySchema runs on start; MariaDB speaks the
 * same SQL dialect as MySQL, so both share one schema.
 */
enum class StorageType(val schema: String) {
    MYSQL("schema/mysql.sql"),
    MARIADB("schema/mysql.sql")
}
