package nl.rensavik.networkmanager.api.exceptions

/**
 * Thrown when a language is looked up by a name or id that no cached language has.
 */
class LanguageNotFoundException(message: String) : Exception(message)
