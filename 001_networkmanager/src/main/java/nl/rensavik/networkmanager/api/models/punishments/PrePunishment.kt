package nl.rensavik.networkmanager.api.models.punishments

/**
 * A predefined punishment that /punish applies by id or name. The duration is in milliseconds,
 * -1 or 0 for none.
 */
interface PrePunishment {
    val id: Int
    val name: String
    val type: Punishment.Type
    val duration: Long
    val server: String?
    val reason: String
}
