package nl.rensavik.networkmanager.api

import nl.rensavik.networkmanager.api.utils.ServerMode

/**
 * The values of the plugin's settings file (config.yml in the data folder), as read on start or
 * by the last [reload].
 */
interface ConfigSettings {
    val debug: Boolean
    val serverMode: ServerMode
    val permissionsLog: Boolean
    val useIPInfo: Boolean

    /**
     * A StorageType name, e.g. "MARIADB".
     */
    val storageType: String
    val storageHost: String
    val storagePort: Int
    val storageDatabase: String
    val storageUsername: String
    val storagePassword: String
    val storagePoolSettingsMaximumPoolSize: Int
    val storagePoolSettingsMinimumIdle: Int

    /**
     * Milliseconds.
     */
    val storagePoolSettingsMaximumLifetime: Long

    /**
     * Milliseconds.
     */
    val storagePoolSettingsConnectionTimeout: Long

    /**
     * Extra properties for the JDBC driver.
     */
    val storageProperties: Map<String, Any>

    /**
     * Whether Redis carries the messages between servers; RabbitMQ takes precedence.
     */
    val redisEnabled: Boolean
    val redisHost: String
    val redisPort: Int
    val redisUsername: String
    val redisPassword: String
    val redisDatabase: Int
    val redisSSL: Boolean

    /**
     * Whether RabbitMQ carries the messages between servers.
     */
    val rabbitMQEnabled: Boolean
    val rabbitMQHost: String
    val rabbitMQPort: Int
    val rabbitMQUsername: String
    val rabbitMQPassword: String

    /**
     * Reads the settings file again.
     */
    fun reload()
}
