package nl.rensavik.networkmanager.velocity

import com.velocitypowered.proxy.standin.ProxyRunner
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/**
 * The plugin starts on the stand-in proxy against the local MariaDB (database `test`, the
 * default settings) and answers a console command.
 */
class StartTest {

    @Test
    fun `starts and answers networkmanager about typed by the console`(@TempDir dir: Path) {
        val output = ByteArrayOutputStream()
        val runner = ProxyRunner(dir.resolve("plugins").resolve("networkmanager"), PrintStream(output, true, Charsets.UTF_8))
        runner.start()
        try {
            runner.handle("console networkmanager about")
        } finally {
            runner.shutdown()
        }

        val lines = output.toString(Charsets.UTF_8).lines()
        assertTrue("[console] Developers » ExampleDev" in lines, output.toString(Charsets.UTF_8))
        assertTrue(lines.any { it.startsWith("[console] Database » MariaDB") }, output.toString(Charsets.UTF_8))
    }
}
