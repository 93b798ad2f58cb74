package nl.rensavik.networkmanager.api.extensions

import java.io.File
import java.io.IOException
import java.util.jar.JarFile
import nl.rensavik.networkmanager.lib.boostedyaml.YamlDocument

/**
 * The description of an extension, read from the `extension.yml` at the root of its jar:
 *
 * ```
 * name: Tags
 * main: nl.example.tags.Tags
 * version: 1.0.0
 * authors: [Someone]
 * api-version: 2.6.0
 * ```
 *
 * name, main and version are required. authors defaults to an empty list and api-version to "0",
 * so an extension without it loads on every NetworkManager version.
 */
class ExtensionInfo @Throws(IOException::class) constructor(file: File) {
    val name: String
    val main: String
    val version: String
    val authors: List<String>
    val apiVersion: String

    init {
        // The jar is opened here because the extension's class loader does not exist yet.
        val document = JarFile(file).use { jar ->
            val entry = jar.getJarEntry(FILE_NAME) ?: throw IOException("${file.name} does not contain an $FILE_NAME")
            jar.getInputStream(entry).use { YamlDocument.create(it) }
        }
        name = document.getString("name") ?: throw IOException("$FILE_NAME of ${file.name} has no name")
        main = document.getString("main") ?: throw IOException("$FILE_NAME of ${file.name} has no main")
        version = document.getString("version") ?: throw IOException("$FILE_NAME of ${file.name} has no version")
        authors = document.getStringList("authors", ArrayList())
        apiVersion = document.getString("api-version", "0")
    }

    companion object {
        const val FILE_NAME = "extension.yml"
    }
}
