package nl.rensavik.networkmanager.common.messaging.data

/**
 * What happened to the object a message carries.
 */
enum class DataAction {
    UPDATE,
    CREATE,
    DELETE
}
