package nl.rensavik.networkmanager.api.exceptions

/**
 * Thrown when a language has no message for the requested key.
 */
class LanguageMessageNotFoundException(message: String) : Exception(message)
