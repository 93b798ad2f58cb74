/*
 * Exposes a read-only enabled flag and a writable maintenance-mode flag.
 */
package nl.rensavik.networkmanager.common_proxy.modules

interface ICachedMotd {
    val isEnabled: Boolean

    var isMaintenanceModeEnabled: Boolean
}
