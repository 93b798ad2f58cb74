/*
 * Loads one extension jar in its own class loader and creates the declared main class as an
 * NMExtension during construction. Class lookups try this loader's cache first, then other
 * extensions' classes through ExtensionLoader, then the jar's own bytes, and last the
 * URLClassLoader search. If any step of construction fails, the loader and its jar are closed
 * before the error is rethrown.
 */
package nl.rensavik.networkmanager.api.extensions

import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLClassLoader
import java.security.CodeSource
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile
import java.util.jar.Manifest
import nl.rensavik.networkmanager.api.exceptions.extensions.InvalidExtensionException
import nl.rensavik.networkmanager.api.utils.CompoundEnumeration
import nl.rensavik.networkmanager.shaded.versioncompare.Version

class ExtensionClassLoader(
    private val loader: ExtensionLoader,
    parent: ClassLoader,
    private val info: ExtensionInfo,
    private val dataFolder: File,
    file: File,
    version: Version,
) : URLClassLoader(arrayOf(file.toURI().toURL()), parent) {
    /**
     * By the time this is assigned, the NMExtension constructor has already called initialize on
     * this loader.
     */
    lateinit var extension: NMExtension

    /**
     * Caches every class resolved through findClass, by binary name, including classes found in
     * other extensions' loaders.
     */
    private val classes: MutableMap<String, Class<*>> = ConcurrentHashMap()
    private val jar: JarFile
    private val manifest: Manifest?
    private val url: URL

    init {
        jar = JarFile(file)
        manifest = jar.manifest
        url = file.toURI().toURL()
        try {
        try {
            var jarClass: Class<*>
            try {
                // Loads and statically initializes the main class through this loader, so its
                // static initializers run before the version check below.
                jarClass = Class.forName(info.main, true, this)
            } catch (ex: ClassNotFoundException) {
                throw InvalidExtensionException("Cannot find main class `${info.main}`", ex)
            }
            var extensionClass: Class<out NMExtension?>
            try {
                extensionClass = jarClass.asSubclass(NMExtension::class.java)
            } catch (ex: ClassCastException) {
                throw InvalidExtensionException("main class `${info.main}` does not extend Extension", ex)
            }
            val apiVersion = Version(info.apiVersion)
            // The jar is rejected when it needs a newer API than the running one: apiVersion 1.4.0
            // against 1.3.2 fails, and 1.3.2 against 1.3.2 passes.
            if (apiVersion > version) throw InvalidExtensionException(info.name + " requires your server to run NetworkManager version " + info.apiVersion + " or newer!")
            // Needs a no-argument constructor, and the NMExtension base constructor calls
            // initialize on this loader during this call.
            extension = extensionClass.getDeclaredConstructor().newInstance()

        } catch (ex: IllegalAccessException) {
            throw InvalidExtensionException("No public constructor", ex)
        } catch (ex: InstantiationException) {
            throw InvalidExtensionException("Abnormal plugin type", ex)
        }
        } catch (ex: Throwable) {
            // A failure while closing is attached to the original error as suppressed, so the
            // original error is the one thrown.
            try { close() } catch (e: IOException) { ex.addSuppressed(e) }
            throw ex
        }
    }

    @Throws(ClassNotFoundException::class)
    override fun findClass(name: String): Class<*>? {
        // Lookups the JVM makes through this loader always include the search of other extensions.
        return findClass(name, true)
    }

    @Throws(ClassNotFoundException::class)
    fun findClass(name: String, checkGlobal: Boolean): Class<*>? {
        var result = classes[name]
        if (result == null) {
            if (checkGlobal) {
                // Other loaders are asked with checkGlobal false, which stops them from calling
                // back into the global search and looping between loaders.
                result = loader.getClassByName(name)
            }
            if (result == null) {
                // For example, com.example.Foo maps to the entry com/example/Foo.class.
                val path = name.replace('.', '/') + ".class"
                val entry = jar.getJarEntry(path)
                if (entry != null) {
                    val classBytes: ByteArray
                    try {
                        jar.getInputStream(entry).use { `is` -> classBytes = `is`!!.readBytes() }
                    } catch (ex: IOException) {
                        throw ClassNotFoundException(name, ex)
                    }
                    val dot = name.lastIndexOf('.')
                    if (dot != -1) {
                        val pkgName = name.substring(0, dot)
                        if (getDefinedPackage(pkgName) == null) {
                            try {
                                if (manifest != null) {
                                    if (definePackage(pkgName, manifest, url) == null) {
                                        // Unsealed
                                        definePackage(pkgName, null, null, null, null, null, null, null)
                                    }
                                } else { // No jar manifest
                                    definePackage(pkgName, null, null, null, null, null, null, null)
                                }
                            } catch (ex: IllegalArgumentException) {
                                // Race condition, thread already defined the package for us
                                if (getDefinedPackage(pkgName) == null) {
                                    // throw again since the package is still undefined (sealed)
                                    throw IllegalStateException("Cannot find package $pkgName")
                                }
                                // otherwise continue
                            }
                        }
                    }
                    // Signers are read only after the entry's bytes were read in full, because
                    // JarEntry reports code signers only after that.
                    val signers = entry.codeSigners
                    val source = CodeSource(url, signers)
                    result = defineClass(name, classBytes, 0, classBytes.size, source)
                }
            }
            if (result == null) {
                // URLClassLoader.findClass throws ClassNotFoundException when it finds nothing, so
                // a null result never reaches the cache. Only classes found this way are published
                // to the shared map.
                result = super.findClass(name)
                if (result != null) {
                    loader.setClass(name, result)
                }
            }
            classes[name] = result!!
        }
        return result
    }

    @Throws(IOException::class)
    override fun close() {
        try {
            super.close()
        } finally {
            // The jar is closed even when closing the URL class loader throws.
            jar.close()
        }
    }

    // Resources are looked up in this extension's jar only
    override fun getResource(name: String?): URL? {
        return findResource(name)
    }

    @Throws(IOException::class)
    override fun getResources(name: String?): Enumeration<URL> {
        return CompoundEnumeration(arrayOf<Enumeration<URL>?>(null, findResources(name)))
    }

    /**
     * Returns a live view of the cache keys, not a copy.
     */
    fun getClasses(): Set<String> = classes.keys

    @Synchronized
    fun initialize(extension: NMExtension) {
        // Only an extension whose class this loader defined may receive this loader's info, data
        // folder and plugin.
        if (extension.javaClass.classLoader != this) throw IllegalStateException("Cannot initialize extension outside of this class loader")
        extension.init(loader.networkManager, info, dataFolder)
    }
}
