package nl.rensavik.networkmanager.extensions.restapi.discord

import java.util.UUID

/**
 * What the Discord routes read from the DiscordBot extension: its links between Discord users and
 * players.
 */
interface DiscordBot {
    val discordUserManager: DiscordUserManager?

    companion object {
        /** The extension name (extension.yml `name`) the bot is looked up by. */
        const val NAME = "DiscordBot"
    }
}

interface DiscordUserManager {
    fun getUuidByDiscordId(discordId: String): String?

    fun getDiscordIdByUuid(uuid: UUID): String?
}
