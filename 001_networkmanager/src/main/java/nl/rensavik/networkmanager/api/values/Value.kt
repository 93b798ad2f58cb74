package nl.rensavik.networkmanager.api.values

/**
 * A stored value: [variable] is its row key in nm_values, [defaultValue] the value a fresh install
 * gets, and [version] the plugin version that introduced it.
 */
interface Value {
    val variable: String
    val defaultValue: String
    val version: String
}
