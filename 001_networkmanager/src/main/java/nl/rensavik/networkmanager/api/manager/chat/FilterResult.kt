package nl.rensavik.networkmanager.api.manager.chat

/**
 * Outcome of a chat filter: whether the message is blocked, and the text to send instead when the
 * filter changed it (null when unchanged).
 */
class FilterResult(var blocked: Boolean, var replacement: String? = null)
