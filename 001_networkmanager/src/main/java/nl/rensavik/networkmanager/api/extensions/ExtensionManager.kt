package nl.rensavik.networkmanager.api.extensions

import java.io.File

interface ExtensionManager {
    /**
     * The folder the extension jars are loaded from.
     */
    val folder: File
    /**
     * Loaded extensions keyed by their info name.
     */
    val extensions: MutableMap<String, NMExtension>

    /**
     * Loads every jar in the folder, then enables them.
     */
    fun load()
    fun load(file: File)
    /**
     * Loads one jar and enables it; false when the jar is not a valid extension.
     */
    fun loadAndEnable(file: File): Boolean
    fun getExtensionByName(name: String): NMExtension?
    fun enable(nmExtension: NMExtension)
    /**
     * Disables every extension and forgets them.
     */
    fun disable()
    fun disable(nmExtension: NMExtension)
}
