package nl.rensavik.networkmanager.extensions.restapi

import com.google.gson.JsonParser
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/**
 * /server/{name} reads the server manager's servers (the module on).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RestAPIServerManagerIT {
    private lateinit var rest: RestAPIHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        rest = RestAPIHarness(dir, mapOf("module_servermanager" to "1", "command_servermanager" to "servermanager, sm"))
    }

    @AfterAll
    fun stop() {
        rest.proxy.run("console sm server remove RestItSrv")
        // The module back to its default, so that players join the server they ask for in later
        // starts on this database (through the plugin's pool: it took its driver out of
        // DriverManager, which ProxyHarness.setValues uses).
        NMVelocityPlugin.INSTANCE.storage.connection.use { c ->
            c.prepareStatement("UPDATE nm_values SET value = '0' WHERE variable = 'module_servermanager'").use { it.executeUpdate() }
        }
        rest.close()
    }

    @Test
    fun `server of the server manager, unknown server 404`() {
        rest.proxy.run("console sm server create RestItSrv 127.0.0.1 25599 --reload")
        rest.answers("/server/RestItSrv") {
            val server = JsonParser.parseString(it).asJsonObject
            assertEquals("RestItSrv", server["name"].asString)
            assertTrue(server["registered"].asBoolean)
        }
        rest.answers("/server/RestNoSuchSrv", 404) { assertEquals("{\"message\": \"The server RestNoSuchSrv does not exist!\"}", it) }
    }
}
