/*
 * Starts the proxy with the party-and-friends and vanish plugins present, enables only this
 * class's three MOTDs and checks the server-list ping, the chat log of party and friend messages,
 * web-panel notifications and ticket notices. Setup order matters: the plugin list is set only
 * while the harness starts, the MOTD rows are changed before the reload that reads them, and
 * players join last. Stop turns maintenance off, deletes this class's rows, re-enables the MOTDs
 * that were enabled before, closes the harness and clears the vanish plugin.
 */
package nl.rensavik.networkmanager.events

import de.myzelyam.api.vanish.VelocityVanishAPI
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.lib.mariadb.Driver
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Properties
import java.util.UUID

/**
 * Jobs 57 and 62 to 64 with PartyAndFriends and PremiumVanish on the proxy: the server-list ping
 * with the stored MOTD and the max-player count, chat logging of PartyAndFriends messages, web-panel
 * notifications and in-game ticket notifications.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginEventsTest {
    private lateinit var h: ProxyHarness
    private val players = listOf("EvpStaff", "EvpAlice", "EvpBob")
    /**
     * The ids of MOTDs that were enabled before start, so stop can re-enable them.
     */
    private var disabledMotds = emptyList<String>()

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Removes leftovers of an earlier run before any row is added.
        forget()
        // Read only while the harness starts; cleared in finally so nothing else sees it, even if
        // the start fails.
        System.setProperty("standin.plugins", "PartyAndFriends,PremiumVanish")
        try {
            h = ProxyHarness(dir, mapOf(
                "module_permissions_bungee" to "0", "module_punishments" to "1", "module_servermanager" to "0",
                "module_notifications" to "1", "module_tickets" to "1", "module_maxplayers" to "1", "maintenance_enabled" to "0",
                "motd_enabled" to "1", "setting_maxplayers_onemore_player" to "1", "command_maintenance_enabled" to "1",
            ))
        } finally {
            System.clearProperty("standin.plugins")
        }
        // Only this class's MOTDs are enabled while it runs; one has a condition that is no condition,
        // one no description, version or icon (NULL).
        disabledMotds = query("SELECT id FROM nm_motds WHERE enabled = 1")
        sql("UPDATE nm_motds SET enabled = 0",
            "INSERT INTO nm_motds(text, description, customversion, faviconUrl, maintenance_mode, `condition`, enabled) VALUES " +
                "('<green>Evp network', '', 'Evp version', '', 0, NULL, 1), ('<red>Evp maintenance', NULL, NULL, NULL, 1, NULL, 1), " +
                "('Evp never', '', '', '', 0, 'evpinvalid', 1)")
        // The reload comes after the MOTD rows change so the plugin reads them.
        h.run("server evplobby", "console nm reload motd")
        h.run("join EvpStaff op", "join EvpAlice op", "join EvpBob")
    }

    @AfterAll
    fun stop() {
        h.run("console maintenance off")
        forget()
        // Skipped when nothing was enabled before, which would otherwise leave an empty IN list.
        if (disabledMotds.isNotEmpty()) sql("UPDATE nm_motds SET enabled = 1 WHERE id IN (${disabledMotds.joinToString()})")
        h.close()
        // The vanish API holds a static plugin reference; clearing it keeps it from outlasting
        // this class.
        VelocityVanishAPI.setPlugin(null)
    }

    private fun forget() = sql("DELETE FROM nm_motds WHERE text LIKE '%Evp %'", "DELETE FROM nm_accounts WHERE username = 'evpweb'",
        "DELETE FROM nm_chat WHERE uuid = '${uuid("EvpBob")}'", ignoreErrors = true)

    @Test
    fun `the ping shows the stored MOTD and one slot more than the visible players, the maintenance MOTD in maintenance`() {
        // Hides EvpBob; with one-more-player on, the maximum is the visible count plus one, e.g. 3
        // online with 1 hidden gives 2 + 1 = 3.
        VelocityVanishAPI.getPlugin().invisiblePlayers.add(UUID.fromString(uuid("EvpBob")))
        val online = h.runner.proxy.playerCount
        // All four pings must show the same MOTD: the maintenance one is not used outside
        // maintenance and the one with an invalid condition is never used.
        val pings = h.run("ping", "ping", "ping", "ping")
        // Maintenance is switched off again and EvpBob rejoins before the batch ends.
        val maintenance = h.run("console maintenance on", "ping", "console maintenance off", "join EvpBob")

        assertEquals(List(4) { "[ping] Evp network | players $online/$online | version Evp version" }, pings)
        assertTrue(maintenance.any { it.startsWith("[ping] Evp maintenance | players ") }, maintenance.joinToString("\n"))
    }

    @Test
    fun `party and friend messages of PartyAndFriends are logged with the chat`() {
        // The reload precedes the query below.
        h.run("paf EvpBob party hi from paf", "paf EvpBob friend EvpAlice see you", "console nm reload chat")

        // Rows are type and message; the friend message starts with the recipient's name.
        assertEquals(listOf("3 hi from paf", "4 EvpAlice see you"), query("SELECT CONCAT(type, ' ', message) FROM nm_chat WHERE uuid = '${uuid("EvpBob")}' ORDER BY id"))
    }

    @Test
    fun `tickets notify staff when created and the creator when staff reply, the web panel gets the notices`() {
        // Creates the web account whose notifications column the test reads.
        h.run("console nm web account create evpweb \"evpsecret1\" evpgroup")
        // A mute adds a punishment notice to the web account.
        h.run("console gmute EvpBob evpReason", "wait 300")
        val punished = notification()
        val created = h.run("cmd EvpAlice ticket create \"Lost items\" I lost my items", "wait 300")
        // Takes the number between "#" and ":", e.g. "created ticket #12: Lost items" gives "12".
        val id = created.first { it.startsWith("[EvpStaff] [Tickets] EvpAlice created ticket #") }.substringAfter("#").substringBefore(":")
        val createNotice = notification()
        val staffReply = h.run("cmd EvpStaff ticket reply $id we will look", "wait 300")
        val afterStaffReply = notification()
        val creatorReply = h.run("cmd EvpAlice ticket reply $id thanks", "wait 300")

        assertTrue(punished.contains("EvpBob received a GMUTE from Console: evpReason"), punished)
        assertTrue(createNotice.contains("EvpAlice created ticket #$id: Lost items") && createNotice.contains("EvpBob received a GMUTE"), createNotice)
        assertTrue("[EvpAlice] [Tickets] EvpStaff replied to your ticket #$id (Lost items): we will look" in staffReply, staffReply.joinToString("\n"))
        // The staff reply adds nothing to the web account's notifications.
        assertEquals(createNotice, afterStaffReply)
        // The creator's own reply on a ticket nobody is assigned to tells nobody in game.
        assertTrue(creatorReply.none { it.contains("[Tickets]") }, creatorReply.joinToString("\n"))
        // The creator's reply adds a web notice even though no one in game is told.
        assertTrue(notification().contains("EvpAlice replied to ticket #$id: Lost items"), notification())
    }

    /**
     * single() fails unless exactly one account row matches.
     */
    private fun notification() = query("SELECT notifications FROM nm_accounts WHERE username = 'evpweb'").single()

    private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()

    /** The started plugin takes its JDBC driver out of DriverManager, so the driver is asked directly. */
    private fun db() = Driver().connect("jdbc:mariadb://127.0.0.1:3306/${ProxyHarness.database}?user=root&password=", Properties())

    private fun sql(vararg statements: String, ignoreErrors: Boolean = false) = db().use { c ->
        c.createStatement().use { s -> statements.forEach { if (ignoreErrors) runCatching { s.execute(it) } else s.execute(it) } }
    }

    /**
     * Collects the first column of each row.
     */
    private fun query(sql: String): List<String> = db().use { c ->
        c.createStatement().use { s -> s.executeQuery(sql).use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() } }
    }
}
