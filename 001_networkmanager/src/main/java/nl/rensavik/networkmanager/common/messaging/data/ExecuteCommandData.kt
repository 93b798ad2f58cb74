package nl.rensavik.networkmanager.common.messaging.data

/**
 * A console command and the server that should run it ("all" for every server).
 */
data class ExecuteCommandData(val command: String, val sendTo: String)
