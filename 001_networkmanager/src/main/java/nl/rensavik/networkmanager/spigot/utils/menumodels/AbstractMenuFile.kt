package nl.rensavik.networkmanager.spigot.utils.menumodels

import java.io.File
import java.nio.file.Files
import nl.rensavik.networkmanager.api.utils.JsonFileInterface

/**
 * A menu kept as JSON in the file at [path], which is created (empty) when missing. The menu is
 * read when this object is created; [set] writes a new one.
 */
abstract class AbstractMenuFile(path: String) : JsonFileInterface {
    private val file = File(path)

    var menuObject: MenuObject
        private set

    init {
        file.absoluteFile.parentFile?.let { Files.createDirectories(it.toPath()) }
        if (!file.exists()) file.createNewFile()
        menuObject = read()
    }

    /**
     * True while the file holds nothing.
     */
    val isEmpty: Boolean
        get() = file.length() == 0L

    fun set(menuObject: MenuObject) {
        Files.writeString(file.toPath(), prettyGson.toJson(menuObject))
        this.menuObject = menuObject
    }

    private fun read(): MenuObject {
        val text = Files.readString(file.toPath())
        return if (text.isBlank()) MenuObject() else gson.fromJson(text, MenuObject::class.java)
    }
}
