package nl.rensavik.networkmanager.velocity

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/**
 * The plugin starts on the stand-in proxy against the local MariaDB (database `test`, the
 * default settings) and answers a console command.
 */
class StartTest {

    @Test
    fun `starts and answers networkmanager about typed by the console`(@TempDir dir: Path) {
        val lines = ProxyHarness(dir, mapOf("module_punishments" to "1")).use { it.run("console networkmanager about") }

        assertTrue("[console] Developers » ExampleDev" in lines, lines.joinToString("\n"))
        assertTrue(lines.any { it.startsWith("[console] Database » MariaDB") }, lines.joinToString("\n"))
    }
}
