/*
 * Stores notification text by wrapping it in JSON, passing it to the accounts DAO and logging the
 * outcome through debug. reload is empty, so the module keeps no cached state.
 */
package nl.rensavik.networkmanager.common.modules

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedNotifications

class NMCachedNotifications(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.NOTIFICATIONS), CachedNotifications {

    override fun reload() {

    }

    override fun addNotification(notificationMessage: String) {
        // For "Hi", toJson gives {"notifications":[{"notification":"Hi"}]}, and Gson escapes any
        // quotes in the text.
        val message = toJson(notificationMessage)
        val result = networkManager.storage.dao.accountsDao.setNotifications(message)
        // The DAO's boolean only reaches the debug output, and the caller never learns of a
        // failure.
        networkManager.debug("${if (result) "Successfully" else "Failed"} to set notification $message")
    }

    private fun toJson(message: String): String {
        val json = JsonObject()
        val notifications = JsonArray()
        val notification = JsonObject()
        notification.addProperty("notification", message)
        notifications.add(notification)
        json.add("notifications", notifications)

        return json.toString()
    }
}
