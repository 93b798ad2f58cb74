package nl.rensavik.networkmanager.api.utils

/**
 * How players are authenticated: only premium (online mode), only offline, or both.
 */
enum class ServerMode {
    ONLINE,
    OFFLINE,
    MIXED
}
