/*
 * Creates the Storage backend named in the config, initializes it and returns it, and each call to
 * getInstance builds a new instance.
 */
package nl.rensavik.networkmanager.common.storage

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.Storage
import nl.rensavik.networkmanager.common.storage.hikari.MariaDBStorageManager
import nl.rensavik.networkmanager.common.storage.hikari.MySQLStorageManager

class StorageFactory(
        private val plugin: NetworkManagerPlugin
) {
    fun getInstance(): Storage {
        // The config value is upper-cased before Enum.valueOf, so "mysql" selects MYSQL, and a
        // name with no matching constant throws IllegalArgumentException.
        val type = StorageType.valueOf(plugin.configSettings.storageType.uppercase())
        val storage by lazy {
            createNewImplementation(type)
        }

        storage.initialize()
        return storage
    }

    private fun createNewImplementation(type: StorageType): Storage {
        return when (type) {
            StorageType.MYSQL -> MySQLStorageManager(plugin)
            StorageType.MARIADB -> MariaDBStorageManager(plugin)
            else -> {
                throw RuntimeException("Unknown StorageType: $type")
            }
        }
    }
}
