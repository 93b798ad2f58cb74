package nl.rensavik.networkmanager.common.models.console

import java.util.UUID
import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse

/**
 * The console as a Sender. Platforms supply the name, audience, language, permission checks and
 * text/translatable messages; components and MiniMessage go straight to the audience.
 */
abstract class NMConsoleSender : Sender {
    /**
     * The console always has the same uuid, which is also what punishments store as punisher or
     * unbanner when the console issued them.
     */
    override val uuid: UUID = CONSOLE_UUID

    override fun sendMessage(component: Component) {
        audience.sendMessage(component)
    }

    override fun sendRichMessage(message: String) {
        sendMessage(message.parse())
    }

    companion object {
        @JvmField
        val CONSOLE_UUID: UUID = UUID.fromString("f78a4d8d-d51b-4b39-98a3-230f2de0c670")
    }
}
