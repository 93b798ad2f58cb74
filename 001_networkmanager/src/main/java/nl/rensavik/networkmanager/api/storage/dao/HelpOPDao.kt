/*
 * Declares storing one HelpOP request: requester, message, server and a Long time.
 */
package nl.rensavik.networkmanager.api.storage.dao

import java.util.UUID

interface HelpOPDao {
    fun insertHelpOPRequest(requester: UUID, message: String, server: String, time: Long)
}
