package nl.rensavik.networkmanager.api.exceptions.extensions

/**
 * Thrown when an extension jar cannot be read, its main class cannot be loaded or constructed, or
 * it needs a newer NetworkManager.
 */
class InvalidExtensionException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
