/*
 * Tracks one player session: uuid, start, version and ip are fixed, and the end stays 0 while it
 * is open. time is end minus start once ended, otherwise 0, and canUpdate is true only after an
 * end is set.
 */
package nl.rensavik.networkmanager.common.models.sessions

import java.util.UUID
import nl.rensavik.networkmanager.api.models.sessions.PlayerSession

/**
 * Opened when a player joins; the end stays 0 until setEnd is called on leaving.
 */
class NMPlayerSession(
    override val uuid: UUID,
    override val start: Long,
    override val version: Int,
    override val ip: String
) : PlayerSession {
    private var endTime: Long = 0

    override val end: Long
        get() = endTime

    override val time: Long
        get() = if (endTime > 0) endTime - start else 0

    fun setEnd(end: Long) {
        endTime = end
    }

    override fun canUpdate(): Boolean = endTime > 0

    override fun toString(): String = "NMPlayerSession(uuid=$uuid, start=$start, end=$endTime, version=$version, ip='$ip')"
}
