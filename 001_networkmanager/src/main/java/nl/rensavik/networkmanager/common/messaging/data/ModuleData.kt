/*
 * Stores a module name as text alongside a server id.
 */
package nl.rensavik.networkmanager.common.messaging.data

import nl.rensavik.networkmanager.api.cache.ModuleName

class ModuleData(private val moduleName: String, val serverId: String) {
    /**
     * valueOf matches case-sensitively and throws IllegalArgumentException for unknown names.
     */
    fun getModuleName(): ModuleName = ModuleName.valueOf(this.moduleName)
}
