/*
 * Reads the RestAPI extension's ports, key store details and token once, at construction, with the
 * bundled stream supplying missing keys; later edits to the file need a new instance.
 */
package nl.rensavik.networkmanager.extensions.restapi.settings

import java.io.File
import java.io.InputStream
import nl.rensavik.networkmanager.lib.boostedyaml.YamlDocument

/**
 * The extension's settings.yml, read once; keys missing from the file take the bundled defaults.
 */
class Settings(file: File, defaults: InputStream) {
    private val document = YamlDocument.create(file, defaults)

    val portHttp: Int = document.getInt("http.port")
    val portHttps: Int = document.getInt("https.port")
    val keyStorePath: String = document.getString("https.key-store.path")
    val keyStorePassword: String = document.getString("https.key-store.password")
    val keyStorePrivateKeyPassword: String = document.getString("https.key-store.private-key-password")
    val token: String = document.getString("token")
}
