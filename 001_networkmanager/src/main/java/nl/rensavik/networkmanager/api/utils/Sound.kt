package nl.rensavik.networkmanager.api.utils

/**
 * A sound, played on the server by its name.
 */
interface Sound {
    val name: String
}
