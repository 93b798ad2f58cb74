/*
 * Contract for adding notification messages given as plain strings.
 */
package nl.rensavik.networkmanager.api.cache.modules

interface CachedNotifications {
    fun addNotification(notification: String)
}
