/*
 * Registers an "import litebans" subcommand under the given command name and aliases, guarded by
 * its own permission. The handler tells the sender the import has started, runs a fresh
 * LiteBansImporter and reports success or failure from the boolean that runImport returns.
 */
package nl.rensavik.networkmanager.velocity.commands

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.importer.LiteBansImporter
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class NetworkManagerImportCommand(private val plugin: NMVelocityPlugin) {
    fun registerCommand(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val builder = commandManager.commandBuilder(name, *aliases)
        commandManager.command(builder.literal("import")
            .literal("litebans")
            .permission("networkmanager.commands.import.litebans")
            .handler { context ->
                val sender = context.sender()
                sender.sendRichMessage("<gray>Started import of LiteBans. This might take a while.")
                val advancedBanImporter = LiteBansImporter(plugin)
                // The handler waits here until runImport returns, and that boolean alone picks the
                // green or the red reply.
                val success = advancedBanImporter.runImport()
                if (success) {
                    sender.sendRichMessage("<green>Successfully imported LiteBans data!")
                } else {
                    sender.sendRichMessage("<red>Failed to import LiteBans data! Check the server console for more Info!")
                }
            })
    }
}
