/*
 * Holds read-only values for one pre-punishment (an id and name with the punishment type,
 * duration, an optional server and a reason) and prints them all in toString.
 */
package nl.rensavik.networkmanager.common.models.punishments

import nl.rensavik.networkmanager.api.models.punishments.PrePunishment
import nl.rensavik.networkmanager.api.models.punishments.Punishment

class NMPrePunishment(
    override val id: Int,
    override val name: String,
    override val type: Punishment.Type,
    override val duration: Long,
    override val server: String?,
    override val reason: String
) : PrePunishment {
    override fun toString(): String =
        "NMPrePunishment(id=$id, name='$name', type=$type, duration=$duration, server=$server, reason='$reason')"
}
