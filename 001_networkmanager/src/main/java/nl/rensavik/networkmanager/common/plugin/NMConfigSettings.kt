/*
 * Holds every setting as a property that outside code can only read. Only reload writes them, in
 * one pass over a freshly loaded YamlDocument. The caller supplies the settings file and a factory
 * that opens the packed defaults. The factory is called once per reload, and that stream is closed
 * as soon as the document is built. The two messaging flags are not stored; they are derived from
 * messagingService on every read, so at most one of them is true. Fields are assigned one by one,
 * so an exception partway through leaves the earlier fields with new values and the later ones
 * with their old values.
 */
package nl.rensavik.networkmanager.common.plugin

import java.io.File
import java.io.IOException
import java.io.InputStream

import nl.rensavik.networkmanager.api.ConfigSettings
import nl.rensavik.networkmanager.api.utils.ServerMode
import nl.rensavik.networkmanager.lib.boostedyaml.YamlDocument

/**
 * Reads the settings file with boosted-yaml. A key missing from the file falls back to the
 * default settings file packed in the jar; until the first [reload] every value holds that
 * default too.
 */
class NMConfigSettings(
    private val file: File,
    private val defaults: () -> InputStream
) : ConfigSettings {
    /**
     * The name of a game server in the network; proxies do not read it.
     */
    var serverName = "lobby"
        /**
         * The private setters here and below leave reload as the only writer, so a value changes
         * only when the file is read again.
         */
        private set
    override var debug = false
        private set
    /**
     * The file's text is upper-cased in reload before the lookup, so "mixed" in the file gives
     * MIXED.
     */
    override var serverMode = ServerMode.ONLINE
        private set
    override var permissionsLog = false
        private set
    override var useIPInfo = false
        private set

    override var storageType = "MARIADB"
        private set
    override var storageHost = "127.0.0.1"
        private set
    override var storagePort = 3306
        private set
    override var storageDatabase = "test"
        private set
    override var storageUsername = "root"
        private set
    override var storagePassword = ""
        private set
    override var storagePoolSettingsMaximumPoolSize = 10
        private set
    override var storagePoolSettingsMinimumIdle = 10
        private set
    override var storagePoolSettingsMaximumLifetime = 1800000L
        private set
    override var storagePoolSettingsConnectionTimeout = 5000L
        private set
    /**
     * Stays empty when the storage.properties section is absent from both the file and the
     * defaults.
     */
    override var storageProperties: Map<String, Any> = emptyMap()
        private set

    /**
     * PLUGINMESSAGING, REDIS or RABBITMQ, upper-cased.
     */
    var messagingService = "PLUGINMESSAGING"
        private set
    /**
     * Computed on each read rather than stored. It is true only for an exact match with the
     * upper-cased messaging-service value, so "Redis" in the file enables it.
     */
    override val redisEnabled: Boolean
        get() = messagingService == "REDIS"
    override var redisHost = "127.0.0.1"
        private set
    override var redisPort = 6379
        private set
    override var redisUsername = ""
        private set
    override var redisPassword = ""
        private set
    override var redisDatabase = 0
        private set
    override var redisSSL = false
        private set

    /**
     * Computed like redisEnabled. With PLUGINMESSAGING or any unknown value, both flags are false.
     */
    override val rabbitMQEnabled: Boolean
        get() = messagingService == "RABBITMQ"
    override var rabbitMQHost = "127.0.0.1"
        private set
    override var rabbitMQPort = 5672
        private set
    override var rabbitMQUsername = "guest"
        private set
    override var rabbitMQPassword = "guest"
        private set

    /**
     * An unknown server-mode value throws IllegalArgumentException.
     */
    @Throws(IOException::class)
    override fun reload() {
        // defaults() opens a new stream on every reload, and use closes it once
        // YamlDocument.create has consumed it. An IOException from the read propagates to the
        // caller before any field changes.
        val document = defaults().use { YamlDocument.create(file, it) }

        serverName = document.getString("server-name")
        debug = document.getBoolean("debug")
        // valueOf throws for a name that is not in ServerMode. At that point serverName and debug
        // already hold their new values, and everything below keeps its previous one.
        serverMode = ServerMode.valueOf(document.getString("server-mode").uppercase())
        permissionsLog = document.getBoolean("permissions-log")
        useIPInfo = document.getBoolean("use-ipinfo")

        storageType = document.getString("storage.type")
        storageHost = document.getString("storage.host")
        storagePort = document.getInt("storage.port")
        storageDatabase = document.getString("storage.database")
        storageUsername = document.getString("storage.username")
        storagePassword = document.getString("storage.password")
        storagePoolSettingsMaximumPoolSize = document.getInt("storage.pool-settings.maximum-pool-size")
        storagePoolSettingsMinimumIdle = document.getInt("storage.pool-settings.minimum-idle")
        // The two pool timings are read with getLong, to match their Long fields. The pool sizes
        // above use getInt.
        storagePoolSettingsMaximumLifetime = document.getLong("storage.pool-settings.maximum-lifetime")
        storagePoolSettingsConnectionTimeout = document.getLong("storage.pool-settings.connection-timeout")
        // Only the direct keys of the section; their values go to the driver as they are.
        storageProperties = document.getSection("storage.properties")?.getStringRouteMappedValues(false) ?: emptyMap()

        // Upper-cased here so that the derived redisEnabled and rabbitMQEnabled flags ignore the
        // case used in the file. For example, "rabbitmq" becomes RABBITMQ and sets
        // rabbitMQEnabled.
        messagingService = document.getString("messaging-service").uppercase()
        redisHost = document.getString("redis.host")
        redisPort = document.getInt("redis.port")
        redisUsername = document.getString("redis.username")
        redisPassword = document.getString("redis.password")
        redisDatabase = document.getInt("redis.database")
        redisSSL = document.getBoolean("redis.ssl")

        rabbitMQHost = document.getString("rabbitmq.host")
        rabbitMQPort = document.getInt("rabbitmq.port")
        rabbitMQUsername = document.getString("rabbitmq.username")
        rabbitMQPassword = document.getString("rabbitmq.password")
    }
}
