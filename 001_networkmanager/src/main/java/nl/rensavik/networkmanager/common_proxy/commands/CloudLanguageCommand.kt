/*
 * Registers one language command in three forms built from a shared builder. The bare form lets a
 * player view their language or switch it, posting a cancellable event first. "export" writes a
 * language's messages, optionally limited to one plugin, to a JSON file in the exports folder.
 * "import" reads such a file back, checks that every message key is present, creates or overwrites
 * the language in storage and reloads it in the cache. Both file forms pass the file name through
 * isInsideDirectory before touching the file.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.io.File

import com.google.gson.reflect.TypeToken

import nl.rensavik.networkmanager.api.event.events.LanguageChangeEvent
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.JSONFileUtil
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMLanguageParser
import nl.rensavik.networkmanager.common.models.languages.NMLanguageMessage
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.TypedCommandComponent
import nl.rensavik.networkmanager.lib.cloud.parser.flag.CommandFlag
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudLanguageCommand(private val networkManager: NetworkManagerPluginBase) {
    /**
     * The required component accepts any Sender, so export can run from non-player senders. The
     * optional one below is typed to Player for the switch form.
     */
    private val requiredLanguageArgument: TypedCommandComponent<Sender, Language> = NMLanguageParser
        .nmLanguageComponent<Sender>()
        .name("language")
        .required()
        .build()
    private val optionalLanguageArgument: TypedCommandComponent<Player, Language> = NMLanguageParser
        .nmLanguageComponent<Player>()
        .name("language")
        .optional()
        .build()

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        val basePermission = "networkmanager.command.language"
        // This is the common starting point for all three registrations. The export and import
        // forms add a literal to it and set their own narrower permission.
        val builder = commandManager.commandBuilder(name, *aliases).permission(basePermission)

        commandManager.command(builder
            .senderType(Player::class.java)
            .argument(optionalLanguageArgument)
            .handler { context ->
                val sender = context.sender()
                val optionalLanguage = context.optional(optionalLanguageArgument)
                if (optionalLanguage.isPresent) {
                    val language = optionalLanguage.get()
                    val languageChangeEvent = LanguageChangeEvent(sender, language)
                    // The event is posted before anything changes. If a listener cancels it, the
                    // language, the cache broadcast and the confirmation are all skipped, with no
                    // message to the sender.
                    networkManager.eventBus.post(languageChangeEvent)
                    if (languageChangeEvent.isCancelled) {
                        return@handler
                    }

                    sender.language = language
                    sender.isUpdate = true
                    cachedPlayers.sendUpdatePlayerLanguageMessage(sender)
                    sender.sendMessage(Message.LANGUAGE_CHANGE, mapOf("language" to language.name))

                } else {
                    // With no argument, the command only reports the current language.
                    sender.sendMessage(Message.LANGUAGE_CURRENT, mapOf("language" to sender.language.name))
                }
            }
        )

        // An optional --plugin flag that takes a string. When it is given, export keeps only
        // messages whose plugin equals that value.
        val pluginFlag = CommandFlag.builder<Sender>("plugin").withComponent(
            StringParser.stringComponent<Sender>().name("pluginName").build()
        ).build()
        commandManager.command(builder.literal("export")
            .permission("${basePermission}.export")
            .argument(requiredLanguageArgument)
            .flag(pluginFlag)
            .handler { context ->
                val sender = context.sender()
                val language = context.get(requiredLanguageArgument)
                val pluginFlagValue = context.flags().getValue(pluginFlag)
                // mkdir creates only the last directory level, and its result is not checked.
                val exportsDirectory = File("${networkManager.dataFolder.absolutePath}${File.separator}exports")
                if (!exportsDirectory.exists()) {
                    exportsDirectory.mkdir()
                }

                // Names that resolve outside the exports folder are rejected. For example, a
                // language named "../x" gives "../x.json", which canonicalizes to the data folder
                // and fails the check.
                if (!isInsideDirectory(exportsDirectory, "${language.name}.json")) {
                    sender.sendRichMessage("<red>Unable to export language <gold>${language.name}<red>! The language name is not a valid file name.")
                    return@handler
                }

                val languageJsonFile = object : JSONFileUtil("${exportsDirectory.absolutePath}${File.separator}${language.name}.json") {}
                languageJsonFile["name"] = language.name
                val list = if (pluginFlagValue.isPresent) {
                    language.messages.filter { it.plugin == pluginFlagValue.get() }
                } else {
                    language.messages
                }
                // If the plugin filter matches nothing, an empty list is still written and success
                // is reported. Import later refuses such a file because its messages are empty.
                languageJsonFile["messages"] = list

                sender.sendRichMessage("<green>Successfully exported language <gold>${language.name} <green>to <gold>${language.name}.json")
            }
        )

        val overwriteFlag = CommandFlag.builder<Sender>("overwrite").build()
        commandManager.command(builder.literal("import")
            .permission("${basePermission}.import")
            .required("languageName", StringParser.stringParser())
            .flag(overwriteFlag)
            .handler { context ->
                val sender = context.sender()
                val languageName = context.get<String>("languageName")
                // Overwrite is true only when the --overwrite flag is present.
                val overwrite = context.flags().getValue(overwriteFlag).isPresent
                val exportsDirectory = File("${networkManager.dataFolder.absolutePath}${File.separator}exports")
                if (!exportsDirectory.exists()) {
                    exportsDirectory.mkdir()
                }

                if (!isInsideDirectory(exportsDirectory, "$languageName.json")) {
                    sender.sendRichMessage("<red>Unable to import language <gold>$languageName<red>! The language name is not a valid file name.")
                    return@handler
                }

                val languageJsonFile = object : JSONFileUtil("${exportsDirectory.absolutePath}${File.separator}$languageName.json") {}
                // A TypeToken keeps the List element type so that the JSON entries are read as
                // NMLanguageMessage.
                val languageMessages = languageJsonFile.getValue<List<NMLanguageMessage>>("messages", object : TypeToken<List<NMLanguageMessage>>() {}.type)

                if (languageMessages.isEmpty()) {
                    sender.sendRichMessage("<red>Unable to import language <gold>$languageName<red>! There are no messages to import!")
                    return@handler
                }

                // Every known message key must be present in the imported file
                val languageMessagesKeys = Message.entries.map { message -> message.key }
                // A key counts as missing when no imported message carries it. For example, a file
                // lacking "x" gives missing = ["x"], sent joined with ", ". Extra keys in the file
                // are not checked.
                val missing = languageMessagesKeys.filter { key -> languageMessages.all { it.key != key } }
                if (missing.isNotEmpty()) {
                    sender.sendRichMessage("<red>Unable to import language <gold>$languageName<red>! There are messages missing in the file!")
                    sender.sendMessage(missing.joinToString())
                    return@handler
                }

                val cachedLanguages = networkManager.cacheManager.cachedLanguages
                val languagesDao = networkManager.storage.dao.languagesDao
                // An existing language is used only with --overwrite, otherwise the result is
                // null. An unknown name is inserted and then fetched, and a failed insert also
                // yields null. Both null cases lead to the same overwrite hint below.
                val language = try {
                    val language = cachedLanguages.getLanguage(languageName)
                    if (overwrite) language else null
                } catch (ex: LanguageNotFoundException) {
                    val result = languagesDao.insertLanguage(languageName)
                    if (result) {
                        languagesDao.getLanguage(languageName)
                    } else {
                        null
                    }
                }

                if (language == null) {
                    sender.sendRichMessage("<red>Unable to import language <gold>$languageName<red>! If this language already exists use the --overwrite flag to overwrite the language.")
                    return@handler
                }

                sender.sendRichMessage("<white>Initiated import. This may take a while...")
                // A new language starts as a copy of language 1, so the imported texts replace the
                // copied ones as they do with --overwrite.
                languagesDao.insertLanguageMessages(language, languageMessages, true)
                // Reloading by id makes the cache pick up the messages just stored.
                cachedLanguages.reloadLanguage(language.id)
                sender.sendRichMessage("<green>Language successfully imported!")
            }
        )
    }

    /**
     * Both paths are canonicalized, so ".." and symlinks are resolved before comparing.
     * Path.startsWith compares whole elements, so a sibling like "exports2" does not count as
     * inside. A target equal to the directory itself is rejected.
     */
    private fun isInsideDirectory(directory: File, fileName: String): Boolean {
        val base = directory.canonicalFile.toPath()
        val target = File(directory, fileName).canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }
}
