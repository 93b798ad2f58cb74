/*
 * Runs a received console command when the target is this server's name or the literal "all", but
 * never on BungeeCord.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.utils.PlatformType
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.ExecuteCommandData
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class ExecuteCommandHandler(private val networkManager: NetworkManagerPluginBase) :
    MessagingHandler<ExecuteCommandData>() {

    override fun getResultType(): Class<ExecuteCommandData> = ExecuteCommandData::class.java

    override fun handle(data: ExecuteCommandData) {
        val (command, sendTo) = data
        // Both comparisons are case-sensitive, so "All" or a differently cased name is ignored.
        if ((sendTo == networkManager.serverName) || (sendTo == "all")) {
            if (networkManager.platformType != PlatformType.BUNGEECORD) {
                // The command goes through scheduler.runSync instead of running directly inside
                // handle.
                networkManager.scheduler.runSync(Runnable { networkManager.executeConsoleCommand(command) })
            }
        }
    }
}
