/*
 * Loads settings.yml from the extension data folder, moves legacy keys to their current paths, and
 * keeps a cache of chat formats built from the formats section. Most settings are getters that
 * read the live YamlDocument on each access, so they pick up new values after reload without being
 * cached. Formats are the exception: loadFormats rebuilds them in init and again in reload, and
 * getFormat chooses one per player by permission and priority.
 */
package nl.rensavik.networkmanager.extensions.simplechat.data

import java.io.IOException
import java.util.logging.Level
import nl.rensavik.networkmanager.extensions.simplechat.SimpleChat
import nl.rensavik.networkmanager.extensions.simplechat.models.ConfigurableSound
import nl.rensavik.networkmanager.extensions.simplechat.models.Format
import nl.rensavik.networkmanager.lib.boostedyaml.YamlDocument
import nl.rensavik.networkmanager.lib.boostedyaml.block.implementation.Section
import nl.rensavik.networkmanager.lib.boostedyaml.dvs.versioning.BasicVersioning
import nl.rensavik.networkmanager.lib.boostedyaml.settings.dumper.DumperSettings
import nl.rensavik.networkmanager.lib.boostedyaml.settings.general.GeneralSettings
import nl.rensavik.networkmanager.lib.boostedyaml.settings.loader.LoaderSettings
import nl.rensavik.networkmanager.lib.boostedyaml.settings.updater.UpdaterSettings
import org.bukkit.entity.Player

class Settings(private val simpleChat: SimpleChat) {
    /**
     * Maps each key under formats to its deserialized Format, and is rebuilt from scratch by
     * loadFormats.
     */
    private val formats = HashMap<String, Format>()
    private val config: YamlDocument

    init {
        val file = simpleChat.dataFolder.resolve("settings.yml")
        // When the bundled settings.yml resource exists, it is passed as the defaults document;
        // otherwise the file is created without one.
        val inputStream = simpleChat.platform.getResource("settings.yml")
        // Document defaults are turned off, so every getter below passes its own fallback value.
        val generalSettings = GeneralSettings.builder().setUseDefaults(false).build()
        val loaderSettings = LoaderSettings.builder().setAutoUpdate(true).build()
        val updaterSettings =
            UpdaterSettings.builder().setVersioning(BasicVersioning("config-version")).build()
        this.config = if (inputStream != null) {
            YamlDocument.create(
                file,
                inputStream,
                generalSettings,
                loaderSettings,
                DumperSettings.DEFAULT,
                updaterSettings
            )
        } else {
            YamlDocument.create(
                file,
                generalSettings,
                loaderSettings,
                DumperSettings.DEFAULT,
                updaterSettings
            )
        }

        // Move legacy keys to their current locations
        var updated = false
        // As an example, a legacy crossServerChat: true is rewritten as global-chat.enabled: true
        // and the old key is deleted.
        if (config.get("crossServerChat") != null) {
            config.set("global-chat.enabled", config.getBoolean("crossServerChat"))
            config.set("crossServerChat", null)
            updated = true
        }

        if (config.get("blockChatUntilMoved") != null) {
            config.set("chat.block-until-moved", config.getBoolean("blockChatUntilMoved"))
            config.set("blockChatUntilMoved", null)
            updated = true
        }
        // The file is written only when a legacy key was actually moved, so an already-current
        // file is left untouched.
        if (updated) {
            config.save()
        }
        // Formats are loaded after migration so that they are read from the final document.
        loadFormats()
    }

    val chatRequirePermission: Boolean
        get() = config.getBoolean("chat.require-permission", false)

    val chatBlockUntilMoved: Boolean
        get() = config.getBoolean("chat.block-until-moved", false)

    val globalChatEnabled: Boolean
        get() = config.getBoolean("global-chat.enabled", false)
    val globalChatEnableOnJoin: Boolean
        get() = config.getBoolean("global-chat.enable-on-join", false)

    val grammarCapitalizeEnabled: Boolean
        get() = config.getBoolean("grammar.capitalize.enabled", true)
    val grammarCapitalizeMinLength: Int
        get() = config.getInt("grammar.capitalize.min-length", 5)

    val forceUseAsyncPlayerChatEvent: Boolean
        get() = config.getBoolean("forceUseAsyncPlayerChatEvent", false)

    val itemKeywords: MutableList<String>
        get() = config.getStringList("itemKeywords", emptyList())
    val customKeywords: Map<String, Any>
        get() = config.getSection("customKeywords")?.getStringRouteMappedValues(false) ?: emptyMap()

    val playerMentionEnabled: Boolean
        get() = config.getBoolean("playerMention.enabled", false)
    val playerMentionSound: ConfigurableSound
        get() {
            // Reads the direct children of playerMention.sound into a map for
            // ConfigurableSound.deserialize, and builds a new sound on every access.
            val map = config.getSection("playerMention.sound").getStringRouteMappedValues(false)
            return ConfigurableSound.deserialize(map)
        }
    val playerMentionColor: String
        get() = config.getString("playerMention.color", "<green>")
    val playerMentionActionBarEnabled: Boolean
        get() = config.getBoolean("playerMention.actionbar.enabled", false)
    /**
     * This string getter and the two title text getters below pass no fallback value.
     */
    val playerMentionActionBarMessage: String
        get() = config.getString("playerMention.actionbar.message")
    val playerMentionTitleEnabled: Boolean
        get() = config.getBoolean("playerMention.title.enabled", false)
    val playerMentionTitleMainTitle: String
        get() = config.getString("playerMention.title.mainTitle")
    val playerMentionTitleSubTitle: String
        get() = config.getString("playerMention.title.subTitle")
    val playerMentionTitleFadeIn: Int
        get() = config.getInt("playerMention.title.fadein", 20)
    val playerMentionTitleStay: Int
        get() = config.getInt("playerMention.title.stay", 40)
    val playerMentionTitleFadeOut: Int
        get() = config.getInt("playerMention.title.fadeout", 20)

    val placeholders: Map<String, Any>
        get() = config.getSection("placeholders")?.getStringRouteMappedValues(false) ?: emptyMap()

    val debug: Boolean
        get() = config.getBoolean("debug", false)

    /**
     * Example: with default at priority 0 and vip at priority 10, a player with
     * simplechat.format.vip gets vip and a player without it gets default. The default format is
     * always a candidate, even without its permission. When priorities tie, maxByOrNull keeps the
     * first match in HashMap iteration order.
     */
    fun getFormat(player: Player): Format? {
        val formats = formats.filterKeys { key ->
            player.hasPermission("simplechat.format.$key")
        }.values.toMutableList()
        val defaultFormat = this.formats["default"]
        if (defaultFormat != null) {
            formats.add(defaultFormat)
        }

        // This is empty only when no permitted format exists and no default key is present.
        if (formats.isEmpty()) {
            simpleChat.logger.warning("There are no formats available. Please add at least one format to the settings.yml!")
            return null
        } else {
            return formats.maxByOrNull { it.priority }
        }
    }

    /**
     * If config.reload throws IOException, loadFormats is skipped and the previous formats stay in
     * place, but the error is logged.
     */
    fun reload() {
        try {
            config.reload()
            loadFormats()
        } catch (ex: IOException) {
            simpleChat.logger.log(
                Level.SEVERE,
                "Something went wrong trying to reload the settings.yml configuration file",
                ex
            )
        }
    }

    private val formatsSection: Section?
        get() = config.getSection("formats")

    /**
     * The map is cleared first so that formats removed from the file disappear, and it stays empty
     * when there is no formats section.
     */
    private fun loadFormats() = formats.run {
        clear()

        val formatsSection = formatsSection ?: return@run
        formatsSection.run {
            // Only the direct child keys of formats are visited, and each one names a format and
            // its permission suffix.
            for (key in getRoutesAsStrings(false)) {
                val formatSection = getSection(key)
                try {
                    val map = formatSection.getStringRouteMappedValues(false)
                    val format = Format.deserialize(map)
                    formats[key] = format
                    simpleChat.logger.info("Successfully loaded format $key")
                } catch (ex: IllegalStateException) {
                    simpleChat.logger.warning("Failed to load format $key\n${ex.localizedMessage}")
                }
            }
        }
    }
}
