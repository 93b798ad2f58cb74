/*
 * Pairs a sender's UUID with a plain-text message string.
 */
package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

class HelpOPAlertData(val senderUUID: UUID, val message: String)
