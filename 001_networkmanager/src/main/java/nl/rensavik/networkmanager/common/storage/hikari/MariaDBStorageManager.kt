/*
 * Selects the MariaDB driver under the plugin's lib package and the "mariadb" JDBC scheme. It
 * keeps the base class's property defaults, such as socketTimeout.
 */
package nl.rensavik.networkmanager.common.storage.hikari

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.storage.StorageType

class MariaDBStorageManager(plugin: NetworkManagerPlugin) : HikariStorageManager(plugin, StorageType.MARIADB) {
    override val driverClassName: String = "nl.rensavik.networkmanager.lib.mariadb.Driver"
    override val driverJdbcIdentifier: String = "mariadb"
}
