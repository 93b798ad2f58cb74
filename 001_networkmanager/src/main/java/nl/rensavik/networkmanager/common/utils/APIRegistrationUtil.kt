/*
 * Stores the running plugin in NetworkManagerProvider's static instance field by reflection, and
 * clears it again. registerProvider writes the given plugin, or null, and unregisterProvider
 * writes null.
 */
package nl.rensavik.networkmanager.common.utils

import java.lang.reflect.Field

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

object APIRegistrationUtil {
    private val instanceField: Field

    init {
        try {
            val method = NetworkManagerProvider::class.java.getDeclaredField("instance")
            instanceField = method
            instanceField.isAccessible = true
        } catch (e: NoSuchMethodException) {
            throw ExceptionInInitializerError(e)
        }
    }

    fun registerProvider(networkManager: NetworkManagerPluginBase?) {
        try {
            // A null target works here because the field is static; failures such as a type
            // mismatch are printed, not rethrown.
            instanceField.set(null, networkManager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unregisterProvider() {
        try {
            instanceField.set(null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
