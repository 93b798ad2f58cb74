package nl.rensavik.networkmanager.api.models.filter

/**
 * The chat filter that caught a message.
 */
enum class FilterType {
    SWEAR,
    CAPS,
    SPAM,
    ADVERTISE
}
