package nl.rensavik.networkmanager.events

import com.sun.net.httpserver.HttpServer
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.lib.commons.compress.archivers.tar.TarArchiveEntry
import nl.rensavik.networkmanager.lib.commons.compress.archivers.tar.TarArchiveOutputStream
import nl.rensavik.networkmanager.lib.mariadb.Driver
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.Properties
import java.util.UUID
import java.util.zip.GZIPOutputStream

/**
 * Job 50, the login gate: account creation with the country from the MaxMind database (downloaded
 * from a local stand-in of the download service), global bans, maintenance mode and the alert for
 * an alt of a banned account. Every player joins from 127.0.0.1.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LoginEventsTest {
    private lateinit var h: ProxyHarness
    /**
     * Port 0 lets the system choose a free port; start reads it back into the download URL.
     */
    private val download = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Every request adds one entry, so the account test can assert exactly one download.
     */
    private val downloadQueries = mutableListOf<String>()
    private val players = listOf("EvlStaff", "EvlBanned", "EvlNew", "EvlPlain", "EvlTemp", "EvlMain", "EvlAlt")

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Built once; every request gets the same bytes.
        val archive = countryArchive("NL")
        download.createContext("/geoip") { exchange ->
            downloadQueries += exchange.requestURI.query
            // The exact length is sent before the body is written.
            exchange.sendResponseHeaders(200, archive.size.toLong())
            exchange.responseBody.use { it.write(archive) }
        }
        download.start()
        // Runs before the harness starts, so bans from an earlier run cannot refuse these players.
        deletePunishments()
        h = ProxyHarness(dir, mapOf(
            "module_permissions_bungee" to "0", "module_servermanager" to "0", "module_punishments" to "1", "maintenance_enabled" to "0",
            "command_maintenance_enabled" to "1", "setting_notify_banned_player_join" to "1",
            "setting_maxmind_license_key" to "evkey",
            "setting_maxmind_download_url" to "http://127.0.0.1:${download.address.port}/geoip",
        ))
        // EvlStaff joins as op and so receives the staff alerts checked below.
        h.run("server lobby", "join EvlStaff op")
    }

    @AfterAll
    fun stop() {
        // Maintenance may still be on if a test failed midway.
        h.run("console maintenance off")
        deletePunishments()
        // Empties the stored key so later harness runs on the same database do not start with this
        // test's key.
        db().use { c ->
            c.createStatement().use { it.execute("UPDATE nm_values SET value = '' WHERE variable = 'setting_maxmind_license_key'") }
        }
        h.close()
        // Stops the server without waiting for open exchanges.
        download.stop(0)
    }

    @Test
    fun `a new player gets an account, a login record and the country of the MaxMind database`() {
        val lines = h.run("join EvlNew", "console lookup EvlNew")

        assertTrue("[console] Country: NL" in lines, lines.joinToString("\n"))
        // Exactly one download, with the edition, the key from the settings and the archive suffix
        // as parameters.
        assertEquals(listOf("edition_id=GeoLite2-Country&license_key=evkey&suffix=tar.gz"), downloadQueries)
        db().use { c ->
            c.prepareStatement("SELECT COUNT(*) FROM nm_logins WHERE uuid = ?").use { ps ->
                ps.setString(1, uuid("EvlNew").toString())
                // At least one, not exactly one, because nm_logins is never cleared between runs.
                ps.executeQuery().use { rs -> rs.next(); assertTrue(rs.getInt(1) >= 1) }
            }
        }
    }

    @Test
    fun `a globally banned player is refused with the ban message and staff are alerted once within the cooldown`() {
        // The first join creates the account the ban needs; the wait lets the ban take effect
        // before the next join.
        h.run("join EvlBanned", "console gban EvlBanned griefing", "wait 300")
        val first = h.run("join EvlBanned")
        // The second refusal comes within the alert cooldown, so no second "tried to join" line
        // may appear.
        val second = h.run("join EvlBanned")

        assertTrue("[EvlBanned] disconnected: You are banned from the network" in first, first.joinToString("\n"))
        assertTrue(first.any { it.startsWith("[EvlStaff] [Punishments] EvlBanned tried to join but is banned by Console: griefing") }, first.joinToString("\n"))
        assertTrue(first.any { it.startsWith("[console] [Punishments] EvlBanned tried to join but is banned by Console: griefing") }, first.joinToString("\n"))
        assertTrue("[EvlBanned] disconnected: You are banned from the network" in second, second.joinToString("\n"))
        assertTrue(second.none { it.contains("tried to join") }, second.joinToString("\n"))
    }

    @Test
    fun `an expired temporary ban is lifted at login`() {
        // A one-second ban and a 1500 ms wait: the ban has expired by the next join.
        h.run("join EvlTemp", "console gtempban EvlTemp 1s short", "wait 1500")
        val lines = h.run("join EvlTemp", "console lookup EvlTemp")

        assertTrue(lines.none { it.startsWith("[EvlTemp] disconnected") }, lines.joinToString("\n"))
        assertTrue("[console] Banned: false" in lines, lines.joinToString("\n"))
        // and the login goes on as any other: the player is online
        db().use { c ->
            c.prepareStatement("SELECT online FROM nm_players WHERE uuid = ?").use { ps ->
                ps.setString(1, uuid("EvlTemp").toString())
                ps.executeQuery().use { rs -> rs.next(); assertTrue(rs.getBoolean(1)) }
            }
        }
    }

    @Test
    fun `maintenance keeps out players without the bypass and tells staff`() {
        // EvlStaff2 joins as op and is let in; EvlPlain is refused only while maintenance is on,
        // so exactly one disconnect line is expected.
        val lines = h.run("console maintenance on", "join EvlPlain", "join EvlStaff2 op", "console maintenance off", "join EvlPlain")

        assertEquals(1, lines.count { it == "[EvlPlain] disconnected: Maintenance" }, lines.joinToString("\n"))
        assertTrue("[EvlStaff] EvlPlain tried to join, but maintenance mode is enabled." in lines, lines.joinToString("\n"))
        assertTrue(lines.none { it.startsWith("[EvlStaff2] disconnected") }, lines.joinToString("\n"))
    }

    @Test
    fun `a player from the IP of a banned account joins and staff are told`() {
        h.run("join EvlMain", "console gban EvlMain alting", "wait 300")
        val lines = h.run("join EvlAlt")

        assertTrue(lines.none { it.startsWith("[EvlAlt] disconnected") }, lines.joinToString("\n"))
        assertTrue(lines.any { it.startsWith("[EvlStaff] [Punishments] EvlAlt joined from the IP of ") }, lines.joinToString("\n"))
    }

    /** The started plugin takes its JDBC driver out of DriverManager, so the driver is asked directly. */
    private fun db() = Driver().connect("jdbc:mariadb://127.0.0.1:3306/${ProxyHarness.database}?user=root&password=", Properties())

    /**
     * Returns a UUID, hence the toString() at every call site.
     */
    private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    private fun deletePunishments() {
        // On a first run the table may not exist yet, since this runs before the harness starts;
        // then there is nothing to delete.
        db().use { c ->
            if (!c.metaData.getTables(c.catalog, null, "nm_punishments", null).use { it.next() }) return
            // One placeholder per player, e.g. seven players give "?, ?, ?, ?, ?, ?, ?".
            c.prepareStatement("DELETE FROM nm_punishments WHERE uuid IN (${players.joinToString { "?" }})").use { ps ->
                players.forEachIndexed { i, name -> ps.setString(i + 1, uuid(name).toString()) }
                ps.executeUpdate()
            }
        }
    }

    /**
     * The download service's answer: a tar.gz holding a GeoLite2-Country database in which the
     * addresses 0.0.0.0/1 (127.0.0.1 among them) are in the given country.
     */
    private fun countryArchive(isoCode: String): ByteArray {
        val db = ByteArrayOutputStream()
        fun str(s: String) = s.toByteArray().let { db.write(0x40 or it.size); db.write(it) }
        // The search tree: one node of two 24-bit records, left to the data at offset 0, right empty.
        db.write(byteArrayOf(0, 0, 17, 0, 0, 1))
        db.write(ByteArray(16))
        db.write(0xE1); str("country"); db.write(0xE1); str("iso_code"); str(isoCode)
        db.write(byteArrayOf(0xAB.toByte(), 0xCD.toByte(), 0xEF.toByte())); db.write("MaxMind.com".toByteArray())
        db.write(0xE9)
        str("node_count"); db.write(0xC1); db.write(1)
        str("record_size"); db.write(0xA1); db.write(24)
        str("ip_version"); db.write(0xA1); db.write(4)
        str("database_type"); str("GeoLite2-Country")
        str("languages"); db.write(0x01); db.write(0x04); str("en")
        str("binary_format_major_version"); db.write(0xA1); db.write(2)
        str("binary_format_minor_version"); db.write(0xA0)
        str("build_epoch"); db.write(0x04); db.write(0x02); db.write(byteArrayOf(0x6A, 0, 0, 0))
        str("description"); db.write(0xE1); str("en"); str("events test")

        val archive = ByteArrayOutputStream()
        // The tar is written into a gzip stream; use closes both, which finishes the gzip data
        // before the bytes are read.
        TarArchiveOutputStream(GZIPOutputStream(archive)).use { tar ->
            val bytes = db.toByteArray()
            // The entry size is set before the data is written, because the tar header carries it.
            tar.putArchiveEntry(TarArchiveEntry("GeoLite2-Country_20260101/GeoLite2-Country.mmdb").apply { size = bytes.size.toLong() })
            tar.write(bytes)
            tar.closeArchiveEntry()
        }
        // Read only after the use block has closed the streams, so the archive is complete.
        return archive.toByteArray()
    }
}
