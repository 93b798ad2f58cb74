package nl.rensavik.networkmanager.spigot

import java.nio.file.Path
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.ServerHarness
import nl.rensavik.networkmanager.common.messaging.handlers.ExecuteCommandHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The plugin starts on the stand-in server against the proxy's database: a player who joined the
 * network through the proxy joins the server, and the plugin's own command answers there.
 */
class ServerStartTest {

    @Test
    fun `starts on the server and answers networkmanager about typed by a player`(@TempDir dir: Path) {
        ProxyHarness(dir.resolve("proxy")).use { it.run("server lobby", "join ServerStartSam", "quit ServerStartSam") }

        val lines = ServerHarness(dir.resolve("server")).use {
            it.run("join ServerStartSam op", "cmd ServerStartSam networkmanager about")
        }

        val text = lines.joinToString("\n")
        assertTrue("[ServerStartSam] Developers » ExampleDev" in lines, text)
        assertTrue("[ServerStartSam] Platform » Paper 1.21.8-standin" in lines, text)
        assertTrue(lines.any { it.startsWith("[ServerStartSam] Database » MariaDB") }, text)
    }

    @Test
    fun `runs a command the proxy sends to this server's name or to all, not one for another server`(@TempDir dir: Path) {
        ProxyHarness(dir.resolve("proxy")).use { it.run("server lobby") }

        ServerHarness(dir.resolve("server")).use { server ->
            val handler = (server.runner.plugin as NetworkManager).messagingServiceManager.getHandler(ExecuteCommandHandler::class)
            for ((sendTo, runs) in listOf("survival" to false, "lobby" to true, "all" to true)) {
                val from = server.output.size
                handler.doHandle("{\"command\":\"networkmanager about\",\"sendTo\":\"$sendTo\"}")
                server.run()
                assertEquals(runs, "[console] Developers » ExampleDev" in server.output.drop(from), sendTo)
            }
        }
    }
}
