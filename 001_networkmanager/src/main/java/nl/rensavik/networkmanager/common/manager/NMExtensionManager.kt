/*
 * Finds jar files in an "extensions" folder under the plugin data folder, loads each through
 * ExtensionLoader into a map keyed by info name, then enables them. Enabling sets isEnabled and
 * posts ExtensionEnabledEvent on the event bus. Disabling clears the flag, posts
 * ExtensionDisabledEvent and, for ExtensionClassLoader-loaded extensions, drops classes and loader
 * before closing it. The constructor creates the folder, and load() must be called afterwards.
 */
package nl.rensavik.networkmanager.common.manager

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.HashMap
import java.util.logging.Level

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.ExtensionDisabledEvent
import nl.rensavik.networkmanager.api.event.events.ExtensionEnabledEvent
import nl.rensavik.networkmanager.api.exceptions.extensions.InvalidExtensionException
import nl.rensavik.networkmanager.api.extensions.ExtensionClassLoader
import nl.rensavik.networkmanager.api.extensions.ExtensionLoader
import nl.rensavik.networkmanager.api.extensions.ExtensionManager
import nl.rensavik.networkmanager.api.extensions.NMExtension

class NMExtensionManager(private val networkManager: NetworkManagerPlugin) : ExtensionManager {
    override val folder: File = File(networkManager.dataFolder, "extensions")

    private val extensionLoader = ExtensionLoader(networkManager)

    override val extensions: MutableMap<String, NMExtension> = HashMap()

    init {
        try {
            val dataFolderPath = folder.toPath()
            if (!Files.isDirectory(dataFolderPath)) {
                Files.createDirectories(dataFolderPath)
            }
        } catch (ex: IOException) {
            // A failure here is only logged, and load then finds no folder.
            networkManager.logger.log(Level.SEVERE, "Unable to create extension directory", ex)
        }
    }

    override fun load() {
        // listFiles gives null when the folder is missing or unreadable, so nothing is loaded.
        val jars = folder.listFiles { _: File?, name: String -> name.endsWith(".jar", ignoreCase = true) } ?: return
        if (jars.isEmpty()) return

        // Jars are sorted, then loaded in reverse, so later loads overwrite earlier ones. If a.jar
        // and b.jar both declare name "X", b.jar loads first and a.jar replaces it.
        jars.sort()
        for (file in jars.reversed()) {
            load(file)
        }

        // This enables every extension in the map; ones already enabled are skipped by enable.
        enableExtensions()
    }

    override fun load(file: File) {
        try {
            val extension: NMExtension = extensionLoader.loadExtension(file)
            extensions[extension.info.name] = extension
        } catch (ex: InvalidExtensionException) {
            // An invalid jar is printed and skipped, and the remaining jars still load.
            ex.printStackTrace()
        }
    }

    private fun enableExtensions() {
        for (extension in extensions.values) {
            enable(extension)
        }
    }

    override fun getExtensionByName(name: String): NMExtension? {
        return extensions[name]
    }

    private fun addExtension(extension: NMExtension) {
        // Unlike load, this keeps an existing entry with the same name.
        if (!extensions.containsKey(extension.info.name)) {
            extensions[extension.info.name] = extension
        }
    }

    fun removeExtension(extension: NMExtension) {
        extensions.remove(extension.info.name)
    }

    override fun loadAndEnable(file: File): Boolean {
        try {
            val extension: NMExtension = extensionLoader.loadExtension(file)

            // This replaces any same-name entry without disabling it first.
            extensions[extension.info.name] = extension
            enable(extension)
            return true
        } catch (ex: InvalidExtensionException) {
            ex.printStackTrace()
        }
        return false
    }

    override fun enable(nmExtension: NMExtension) {
        if (nmExtension.isEnabled) {
            return
        }
        try {
            nmExtension.isEnabled = true
            // Anything thrown while setting the flag or by event handlers is logged. The flag is
            // then reset to false, and a failure of that reset is ignored.
            networkManager.eventBus.post(ExtensionEnabledEvent(nmExtension))
        } catch (ex: Throwable) {
            networkManager.logger.log(Level.WARNING, "Exception encountered while loading extension: ${nmExtension.info.name}", ex)
            try {
                nmExtension.isEnabled = false
            } catch (_: Throwable) {
            }
        }
    }

    override fun disable() {
        for (extensions in extensions.values) {
            disable(extensions)
        }
        // The map is cleared only after each extension has been disabled.
        extensions.clear()
    }

    override fun disable(nmExtension: NMExtension) {
        try {
            // Disable
            nmExtension.isEnabled = false
            networkManager.eventBus.post(ExtensionDisabledEvent(nmExtension))

            // Extensions from any other class loader are only flagged and announced, not unloaded.
            val classLoader = nmExtension::class.java.classLoader
            if (classLoader is ExtensionClassLoader) {
                extensionLoader.loaders.remove(classLoader)
                // Every class name the loader reports is removed, not only those of this
                // extension.
                val names = extensionLoader.getClasses()
                for (name in names) {
                    extensionLoader.removeClass(name)
                }

                classLoader.close()
            }
        } catch (_: IOException) {
        }
    }
}
