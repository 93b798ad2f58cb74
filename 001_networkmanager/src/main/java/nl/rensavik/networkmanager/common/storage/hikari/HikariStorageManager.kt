/*
 * Builds a HikariCP connection pool for SQL storage backends. Subclasses supply only the driver
 * class name and the JDBC URL scheme, and may add connection properties. initialize has to run
 * first: it builds the pool from plugin.configSettings, applies the schema, then calls the parent
 * initialize. Before that, connection throws SQLException, isClosed reports false and close does
 * nothing. Callers borrow a connection through connection or withConnection.
 */
package nl.rensavik.networkmanager.common.storage.hikari

import java.io.IOException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.concurrent.TimeUnit
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.storage.StorageType
import nl.rensavik.networkmanager.common.storage.dao.sql.SQLDao
import nl.rensavik.networkmanager.common.storage.sql.SQLStorageManager
import nl.rensavik.networkmanager.lib.hikari.HikariConfig
import nl.rensavik.networkmanager.lib.hikari.HikariDataSource

abstract class HikariStorageManager(private val plugin: NetworkManagerPlugin, type: StorageType) :
    SQLStorageManager(plugin, type, SQLDao(plugin)) {
    private lateinit var dataSource: HikariDataSource
    protected abstract val driverClassName: String
    protected abstract val driverJdbcIdentifier: String

    @Throws(IOException::class, SQLException::class)
    override fun initialize() {
        setupHikari()
        applySchema()
        super.initialize()
    }


    @Throws(SQLException::class)
    fun <R> withConnection(action: (Connection) -> R): R {
        // use closes the borrowed connection even when action throws, and the exception still
        // reaches the caller.
        return connection.use(action)
    }

    @get:Throws(SQLException::class)
    override val connection: Connection
        get() {
            if (!::dataSource.isInitialized) {
                throw SQLException("Unable to get a connection from the pool because the dataSource is null")
            }

            // The elvis turns a null connection from the pool into an SQLException.
            return dataSource.connection ?: throw SQLException("Unable to get a connection from the pool.")
        }

    override val isClosed: Boolean
        get() = if (::dataSource.isInitialized) dataSource.isClosed else false

    override fun close() {
        if (::dataSource.isInitialized) dataSource.close()
    }

    protected open fun setProperties(hikariConfig: HikariConfig, properties: Map<String, Any>) {
        properties.forEach { (key, value) ->
            hikariConfig.addDataSourceProperty(
                key,
                value
            )
        }
    }

    protected open fun overrideProperties(properties: MutableMap<String, Any>) {
        // putIfAbsent keeps a socketTimeout the user configured. Otherwise the default is 30
        // seconds, stored as the string "30000".
        properties.putIfAbsent("socketTimeout", TimeUnit.SECONDS.toMillis(30).toString())
    }

    private fun postInitialize() {
        // Called only after the data source has been built in setupHikari.
        deregisterDriver(driverClassName)
    }

    // Unregisters every driver in DriverManager whose class is driverClassName.
    private fun deregisterDriver(driverClassName: String) {
        val drivers = DriverManager.getDrivers()
        while (drivers.hasMoreElements()) {
            val driver = drivers.nextElement()
            // Matches on the exact class name, so a subclass of the driver is left registered, and
            // a failed deregistration is silently skipped.
            if (driver.javaClass.name == driverClassName) {
                try {
                    DriverManager.deregisterDriver(driver)
                } catch (ignored: SQLException) {
                }
            }
        }
    }

    private fun setupHikari() {
        val configSettings = plugin.configSettings
        val host = configSettings.storageHost
        val port = configSettings.storagePort
        val databaseName = configSettings.storageDatabase
        // The copy is mutable, so overrideProperties can add defaults without altering the map
        // held by configSettings.
        val properties = configSettings.storageProperties.toMutableMap()

        // Reading .value at once runs the lazy block immediately, so this simply builds the data
        // source on each setupHikari call.
        dataSource = lazy {
            val driverClassName = driverClassName
            val config = HikariConfig()
            config.driverClassName = driverClassName
            config.jdbcUrl = "jdbc:" + driverJdbcIdentifier + "://" + host + ":" + port + "/" + databaseName
            config.username = configSettings.storageUsername
            config.password = configSettings.storagePassword
            config.poolName = "networkmanager-pool"

            config.maximumPoolSize = configSettings.storagePoolSettingsMaximumPoolSize
            config.minimumIdle = configSettings.storagePoolSettingsMinimumIdle
            config.maxLifetime = configSettings.storagePoolSettingsMaximumLifetime
            config.connectionTimeout = configSettings.storagePoolSettingsConnectionTimeout
            // A value of -1 lets Hikari create the pool even when the database is unreachable at
            // startup, so the failure shows up later when a connection is requested.
            config.initializationFailTimeout = -1

            // In debug mode, a connection held for more than 60000 ms (60 s) is reported as a
            // possible leak.
            if (configSettings.debug) config.leakDetectionThreshold = 60000L
            // Defaults are merged in before the properties are applied, so both user-set and
            // default entries reach the data source.
            overrideProperties(properties)
            setProperties(config, properties)
            HikariDataSource(config)
        }.value

        postInitialize()
    }
}
