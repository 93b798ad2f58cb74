package nl.rensavik.networkmanager.common.messaging.data

/**
 * A message and the name of the server it came from.
 */
class MessageData(val server: String, val message: String)
