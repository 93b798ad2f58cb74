package nl.rensavik.networkmanager.events

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * With `use-ipinfo: true` (and no MaxMind key) the login's country lookup goes through the ipinfo
 * client. It answers a local address itself, as a bogon, and the plugin prints that answer.
 */
class IpInfoTest {
    @Test
    fun `with use-ipinfo the login's country lookup goes through the ipinfo client`(@TempDir dir: Path) {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            ProxyHarness(dir, mapOf("setting_maxmind_license_key" to "")) { it.replace("use-ipinfo: false", "use-ipinfo: true") }.use {
                it.run("server lobby", "join IpiAnna lobby")
            }
        } finally {
            System.setOut(stdout)
        }
        assertTrue("IPResponse{ip='127.0.0.1', bogon='true'}" in out.toString())
    }
}
