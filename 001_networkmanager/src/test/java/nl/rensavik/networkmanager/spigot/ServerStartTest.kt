package nl.rensavik.networkmanager.spigot

import java.nio.file.Path
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.ServerHarness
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
}
