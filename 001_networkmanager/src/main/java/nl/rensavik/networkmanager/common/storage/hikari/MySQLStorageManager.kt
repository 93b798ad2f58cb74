/*
 * Configures the Hikari pool for MySQL, using the driver class under the plugin's lib package and
 * the "mysql" JDBC scheme. It replaces the base class's property defaults with MySQL driver
 * settings, mainly for caching prepared statements, result-set metadata and server configuration.
 */
package nl.rensavik.networkmanager.common.storage.hikari

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.storage.StorageType

class MySQLStorageManager(plugin: NetworkManagerPlugin) : HikariStorageManager(plugin, StorageType.MYSQL) {
    override val driverClassName: String = "nl.rensavik.networkmanager.lib.mysql.cj.jdbc.Driver"
    override val driverJdbcIdentifier: String = "mysql"

    /**
     * This does not call super, so no default socketTimeout is added for MySQL. Each putIfAbsent
     * keeps a value already set in storageProperties: prepStmtCacheSize configured as "500" stays
     * 500 instead of 250.
     */
    override fun overrideProperties(properties: MutableMap<String, Any>) {
        properties.putIfAbsent("cachePrepStmts", "true")
        properties.putIfAbsent("prepStmtCacheSize", "250")
        properties.putIfAbsent("prepStmtCacheSqlLimit", "2048")
        properties.putIfAbsent("useServerPrepStmts", "true")
        properties.putIfAbsent("useLocalSessionState", "true")
        properties.putIfAbsent("rewriteBatchedStatements", "false")
        properties.putIfAbsent("cacheResultSetMetadata", "true")
        properties.putIfAbsent("cacheServerConfiguration", "true")
        properties.putIfAbsent("elideSetAutoCommits", "true")
        properties.putIfAbsent("maintainTimeStats", "false")
        properties.putIfAbsent("alwaysSendSetIsolation", "false")
        properties.putIfAbsent("cacheCallableStmts", "true")
    }
}
