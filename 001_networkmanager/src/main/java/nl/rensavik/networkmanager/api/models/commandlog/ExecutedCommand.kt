package nl.rensavik.networkmanager.api.models.commandlog

import java.time.Instant
import java.util.UUID

/**
 * A logged command, with the slash.
 */
class ExecutedCommand(
    val sender: UUID,
    val command: String,
    val server: String,
    val ip: String,
    val time: Instant
)
