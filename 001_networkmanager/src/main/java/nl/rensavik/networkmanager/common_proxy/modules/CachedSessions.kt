/*
 * Holds player sessions in memory and, on reload, batch-inserts those whose canUpdate() is true
 * into nm_sessions over one JDBC connection. Inserted sessions leave the list, while the others
 * stay for a later reload. getSession looks up a buffered session by UUID.
 */
package nl.rensavik.networkmanager.common_proxy.modules

import java.util.ArrayList
import java.util.Collections
import java.util.UUID

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.models.sessions.PlayerSession

class CachedSessions(private val networkManager: NetworkManagerPlugin) : CacheModule(ModuleName.SESSIONS) {
    val sessions: MutableList<PlayerSession> = Collections.synchronizedList(ArrayList())

    override fun reload() {
        if (this.sessions.isEmpty()) return
        val remove: MutableList<PlayerSession> = ArrayList()
        var execute = false
        networkManager.storage.connection.use { connection ->
            connection.prepareStatement("INSERT INTO nm_sessions(uuid, start, end, time, ip, version) VALUES (?, ?, ?, ?, ?, ?);").use { ps ->
                for (playerSession in synchronized(sessions) { sessions.toList() }) {
                    if (playerSession.canUpdate()) {
                        ps.setString(1, playerSession.uuid.toString())
                        ps.setLong(2, playerSession.start)
                        ps.setLong(3, playerSession.end)
                        ps.setLong(4, playerSession.time)
                        ps.setString(5, playerSession.ip)
                        ps.setString(6, playerSession.version.toString())
                        ps.addBatch()
                        remove.add(playerSession)
                        if (!execute) {
                            execute = true
                        }
                    }
                }
                // The batch runs only if at least one session was added; if executeBatch throws,
                // removal is skipped and all sessions stay buffered.
                if (execute) {
                    ps.executeBatch()
                    sessions.removeAll(remove.toSet())
                    networkManager.debug("Successfully executed CachedSessions reload!")
                }
            }
        }
    }

    fun addSession(playerSession: PlayerSession) {
        sessions.add(playerSession)
    }

    /**
     * Returns the first session with that UUID, or null if none is buffered.
     */
    fun getSession(uuid: UUID): PlayerSession? = sessions.firstOrNull { it.uuid == uuid }
}
