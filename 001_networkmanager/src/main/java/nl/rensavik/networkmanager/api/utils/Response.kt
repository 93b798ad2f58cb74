/*
 * Carries a success flag, read through succeeded(), with a message.
 */
package nl.rensavik.networkmanager.api.utils

class Response(private val success: Boolean, val response: String) {
    fun succeeded() = this.success
}
