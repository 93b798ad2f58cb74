/*
 * Creates one ExtensionClassLoader per extension jar and keeps a map of class names shared by all
 * of them, so extensions can resolve each other's classes. loadExtension reads the jar's info,
 * prepares a data folder, builds the loader (which creates the extension) and registers the loader
 * only after that succeeds. getClassByName answers from the map, or else asks each registered
 * loader in order without its global search.
 */
package nl.rensavik.networkmanager.api.extensions

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.exceptions.extensions.InvalidExtensionException
import nl.rensavik.networkmanager.shaded.versioncompare.Version

class ExtensionLoader(val networkManager: NetworkManagerPlugin) {
    /**
     * setClass keeps the first class stored under a name and ignores later ones.
     */
    private val classes: MutableMap<String, Class<*>> = ConcurrentHashMap()
    val loaders: MutableList<ExtensionClassLoader> = CopyOnWriteArrayList<ExtensionClassLoader>()

    fun loadExtension(file: File): NMExtension {
        val info: ExtensionInfo = try {
            ExtensionInfo(file)
        } catch (ex: IOException) {
            throw InvalidExtensionException(ex)
        }

        // The data folder sits next to the jar and is named after the extension.
        val dataFolder = File(file.parentFile, info.name)
        if (!dataFolder.exists()) {
            dataFolder.mkdir()
        }
        val loader: ExtensionClassLoader
        try {
            // The -SNAPSHOT suffix is stripped before the comparison, so 1.3.2-SNAPSHOT is
            // compared as 1.3.2.
            loader = ExtensionClassLoader(
                this,
                this.javaClass.getClassLoader(),
                info,
                dataFolder,
                file,
                Version(networkManager.version.replace("-SNAPSHOT", ""))
            )
        } catch (ex: InvalidExtensionException) {
            throw ex
        } catch (ex: Throwable) {
            // Any other failure, including one thrown by the extension's constructor, is wrapped
            // so callers see a single exception type.
            throw InvalidExtensionException(ex)
        }
        // A loader is registered only after it was built without error, so a jar that failed is
        // never searched.
        loaders.add(loader)
        // The extension returned is initialized, but isEnabled is still false.
        return loader.extension
    }

    fun getClassByName(name: String): Class<*>? {
        val cachedClass = classes[name]
        if (cachedClass != null) {
            return cachedClass
        } else {
            for (loader in loaders) {
                try {
                    // A ClassNotFoundException from one loader moves on to the next one. Classes
                    // found here are not added to the shared map.
                    val loaded: Class<*>? = loader.findClass(name, false)
                    if (loaded != null) {
                        return loaded
                    }
                } catch (cnfe: ClassNotFoundException) {
                }
            }
        }
        return null
    }

    fun setClass(name: String, clazz: Class<*>) {
        if (!classes.containsKey(name)) {
            classes[name] = clazz
        }
    }

    fun removeClass(name: String) {
        classes.remove(name)
    }

    fun getClasses(): Set<String> = classes.keys
}
