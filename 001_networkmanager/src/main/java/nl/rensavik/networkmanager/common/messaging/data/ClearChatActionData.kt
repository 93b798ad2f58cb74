package nl.rensavik.networkmanager.common.messaging.data

/**
 * Names who cleared the chat and on which server ("global" for every server).
 */
data class ClearChatActionData(val executor: String, val server: String)
