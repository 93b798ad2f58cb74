/*
 * Base class for extensions. It holds the plugin, info, data folder and logger, and turns changes
 * of isEnabled into calls to the subclass's onEnable and onDisable hooks. An instance must be
 * created through ExtensionClassLoader, whose initialize call fills the lateinit fields from
 * inside the base constructor. Logging helpers send colour-tagged text to the adventure component
 * logger named after the extension.
 */
package nl.rensavik.networkmanager.api.extensions

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.function.Supplier
import java.util.logging.Logger
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.logger.slf4j.ComponentLogger
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.Scheduler
import nl.rensavik.networkmanager.api.event.EventBus
import nl.rensavik.networkmanager.api.manager.NMCloudCommandManager
import nl.rensavik.networkmanager.api.utils.adventure.parse

abstract class NMExtension {
    var isEnabled: Boolean = false
        set(enabled) {
            // The setter acts only on a change. disable writes false again, and the setter ignores
            // that because the field is already false. If onEnable sets isEnabled to false,
            // disable runs and enable skips its enabled message.
            if (field != enabled) {
                field = enabled
                if (enabled) {
                    enable()
                } else {
                    disable()
                }
            }
        }

    protected lateinit var networkManagerPlugin: NetworkManagerPlugin
    lateinit var info: ExtensionInfo
        private set
    lateinit var dataFolder: File
        private set
    lateinit var logger: Logger
        private set
    open var debugging: Boolean = false

    /**
     * Looked up again on every access. It reads info, so it fails if used before init has run.
     */
    val componentLogger: ComponentLogger
        get() = ComponentLogger.logger(info.name)

    val scheduler: Scheduler
        get() = networkManagerPlugin.scheduler

    val eventBus: EventBus
        get() = networkManagerPlugin.eventBus

    val cloudCommandManager: NMCloudCommandManager
        get() = networkManagerPlugin.cloudCommandManager

    constructor() {
        val classLoader = this.javaClass.classLoader
        if (classLoader !is ExtensionClassLoader) {
            throw IllegalStateException("Extension requires ${ExtensionClassLoader::class.java.name}")
        } else {
            // The base constructor runs before subclass initializers, so subclass properties can
            // already use info, dataFolder and logger.
            classLoader.initialize(this)
        }
    }

    protected constructor(loader: ExtensionLoader, info: ExtensionInfo, dataFolder: File) {
        // Allowed only for classes not loaded by an ExtensionClassLoader. It sets the same fields
        // from the given loader's plugin.
        if (this.javaClass.classLoader is ExtensionClassLoader) {
            throw IllegalStateException("Cannot use initialization constructor at runtime")
        } else {
            init(loader.networkManager, info, dataFolder)
        }
    }

    open val networkManager: NetworkManagerPlugin
        get() = networkManagerPlugin

    fun init(networkManager: NetworkManagerPlugin, info: ExtensionInfo, dataFolder: File) {
        this.networkManagerPlugin = networkManager
        this.info = info
        this.dataFolder = dataFolder
        // The logger is built last because ExtensionLogger reads info and networkManager from this
        // instance.
        logger = ExtensionLogger(this)
    }

    fun getResource(filename: String?): InputStream? {
        require(filename != null) { "Required value was null." }
        try {
            // Under ExtensionClassLoader, this lookup searches only the extension's jar.
            val url: URL? = this.javaClass.classLoader.getResource(filename)
            if (url == null) return null

            val connection = url.openConnection()
            // URL connection caching is turned off so each call gets its own stream.
            connection.useCaches = false
            return connection.getInputStream()
        } catch (ex: IOException) {
            // A read error is logged and returned as null, the same result as a missing resource.
            warn(ex.localizedMessage)
        }
        return null
    }

    fun info(message: String) {
        // The message text goes into the string passed to parse, after the colour tag.
        componentLogger.info(parse("<gray>INFO: $message"))
    }

    fun warn(message: String) {
        componentLogger.warn(parse("<gold>WARN: $message"))
    }

    fun error(message: String) {
        componentLogger.error(parse("<red>ERROR: $message"))
    }

    /**
     * Does nothing unless debugging is on. A Component is logged unchanged, anything else goes
     * through toString and parse, so a null message logs the text null.
     */
    fun debug(message: Any?) {
        if (!debugging) return
        if (message is Component) {
            componentLogger.info(message)
        } else {
            componentLogger.info(parse(message.toString()))
        }
    }

    /**
     * The supplier is called only when debugging is on, and a null result logs nothing.
     */
    fun debug(message: Supplier<Any?>) {
        if (!debugging) return
        val msg = message.get()
        if (msg != null) {
            if (msg is Component) {
                componentLogger.info(msg)
            } else {
                componentLogger.info(parse(msg.toString()))
            }
        }
    }

    fun enable() {
        networkManagerPlugin.componentLogger.info(parse("<gray>Enabling Extension <red>" + info.name + " <gray>v<red>" + info.version + "<gray>, by <red>" + info.authors.joinToString()))
        this.onEnable()
        if (this.isEnabled) networkManagerPlugin.componentLogger.info(parse("<gray>Extension <red>" + info.name + " <gray>has been enabled."))
    }

    fun disable() {
        this.onDisable()
        this.isEnabled = false
        networkManagerPlugin.componentLogger.info(parse("<gray>Extension <red>" + info.name + " <gray>has been disabled."))
    }

    fun reload() {
        // When enabled, this runs disable and then enable. When already disabled, only enable
        // runs.
        isEnabled = false
        isEnabled = true
    }

    fun reloadConfigs() {
        onConfigsReload()
    }

    protected abstract fun onEnable()

    protected abstract fun onDisable()

    protected abstract fun onConfigsReload()
}
