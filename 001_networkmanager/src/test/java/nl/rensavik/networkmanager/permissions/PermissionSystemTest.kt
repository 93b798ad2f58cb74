/*
 * Starts one proxy with the built-in permission module, switches permissions-log on in its
 * config.yml and reloads the config, then checks per-server group permissions, command errors and
 * verbose tracing in the output and in permissions.log. Setup and teardown both delete group
 * prtest and PrAnna's record, so a run starts clean whatever an earlier one left.
 */
package nl.rensavik.networkmanager.permissions

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * Jobs 101 and 102: the built-in permission system answers the proxy's permission checks from the
 * groups set with /nmperms, per server, and logs them to permissions.log; verbose tracing shows
 * the checks matching a filter.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PermissionSystemTest {
    private lateinit var h: ProxyHarness
    private lateinit var dataDir: Path

    @BeforeAll
    fun start(@TempDir dir: Path) {
        dataDir = dir.resolve("plugins").resolve("networkmanager")
        h = ProxyHarness(dir, mapOf("module_permissions_bungee" to "1"))
        val config = dataDir.resolve("config.yml")
        // A plain text replace, so logging is only switched on if config.yml holds exactly
        // "permissions-log: false"; the reload command right after loads the change.
        Files.writeString(config, Files.readString(config).replace("permissions-log: false", "permissions-log: true"))
        h.run("console networkmanager reload config", "console nmperms group prtest delete confirm", "console nmperms user PrAnna delete",
            "server prlobby", "server prgames", "join PrAnna prlobby")
    }

    @AfterAll
    fun stop() {
        h.run("console nmperms group prtest delete confirm", "console nmperms user PrAnna delete")
        h.close()
    }

    @Test
    fun `a group's permission on one server lets the player run the command there only, and the checks are logged`() {
        val lines = h.run("console nmperms group prtest create", "console nmperms group prtest add networkmanager.about prgames",
            "console nmperms user PrAnna addgroup prtest", "cmd PrAnna networkmanager about", "switch PrAnna prgames", "cmd PrAnna networkmanager about",
            "console nmperms group prnosuch add networkmanager.about", "cmd PrAnna nmperms group prtest add networkmanager.reload")

        // The permission is scoped to prgames, so PrAnna is refused on prlobby and answered after
        // the switch; the filter keeps output order, refusal first.
        assertEquals(listOf("[PrAnna] I'm sorry, but you do not have permission to perform this command.", "[PrAnna] Developers » ExampleDev"),
            lines.filter { it.startsWith("[PrAnna] I'm sorry") || it.startsWith("[PrAnna] Developers") })
        assertTrue("[console] NMPerms » Group prnosuch does not exist." in lines, lines.joinToString("\n"))
        // PrAnna holds only networkmanager.about, so she may not change groups herself.
        assertTrue("[PrAnna] You do not have permission to do this!" in lines, lines.joinToString("\n"))
        val log = Files.readAllLines(dataDir.resolve("permissions.log"))
        // Both checks must be logged: NOT_SET from the attempt on prlobby and TRUE from the one on
        // prgames.
        assertTrue(log.any { it.endsWith(" PrAnna networkmanager.about NOT_SET") } && log.any { it.endsWith(" PrAnna networkmanager.about TRUE") }, log.joinToString("\n"))
    }

    @Test
    fun `verbose tracing shows the checks matching its filter until it is turned off`() {
        val on = h.run("console nmperms verbose on networkmanager.about", "cmd PrAnna networkmanager about")
        val off = h.run("console nmperms verbose off", "cmd PrAnna networkmanager about")

        assertTrue("[console] Enabled verbose logging for permissions matching: networkmanager.about" in on, on.joinToString("\n"))
        val traced = on.filter { it.startsWith("[console] VB > ") }
        // Every traced line is for PrAnna and networkmanager.about, the filter given when tracing
        // was turned on.
        assertTrue(traced.isNotEmpty() && traced.all { it.startsWith("[console] VB > PrAnna - networkmanager.about - ") }, on.joinToString("\n"))
        assertTrue("[console] Disabled verbose logging." in off && off.none { it.startsWith("[console] VB > ") }, off.joinToString("\n"))
    }
}
