/*
 * Runs whole server-manager scenarios on one shared proxy and checks the printed lines and the
 * database rows. The BeforeAll method starts a local HTTP service for the country lookup and
 * clears leftover rows. It then starts the harness with setting overrides and creates three
 * servers and two groups through console commands. Tests share the proxy, so each one puts back
 * what it changes (online state, restriction, versions, lockdown) and uses player names no other
 * test uses. AfterAll clears the rows again, resets shared settings and stops the harness, then
 * the service.
 */
package nl.rensavik.networkmanager.events

import com.sun.net.httpserver.HttpServer
import com.velocitypowered.proxy.standin.StandInPlayer
import com.velocitypowered.proxy.standin.StandInProxyConfig
import com.velocitypowered.proxy.standin.StandInServer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.lib.mariadb.Driver
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.Properties
import java.util.UUID

/**
 * Jobs 52 to 56 with the server manager on: the initial server from the login group, the
 * server-connect gate, the AFK group, the switch (tab header) and the kick fallback. Servers and
 * groups are made with the plugin's /servermanager command; the stand-in servers are switched off
 * and on as a backend would go down, and the plugin's status task (every second) notices.
 * Also the login's country lookup at the IP service when no MaxMind key is set.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerEventsTest {
    /**
     * Set in start; PER_CLASS lets start be an instance method that receives the temp directory,
     * so the harness can be lateinit.
     */
    private lateinit var h: ProxyHarness
    /**
     * Port 0 lets the system pick a free port, and start writes that port into
     * setting_geoip_api_url.
     */
    private val ipService = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Index i maps to port 25701 + i, so evlobby gets 25701, evgame 25702 and evafk 25703.
     */
    private val servers = listOf("evlobby", "evgame", "evafk")

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Every request under /api/ gets status 200. Only a query of exactly access_key=evkey, the
        // value given in setting_geoip_api_accesskey, returns a country; any other key returns the
        // error body and no country.
        ipService.createContext("/api/") { exchange ->
            val body = if (exchange.requestURI.query == "access_key=evkey") """{"country_code":"BE"}""" else """{"error":{"code":101}}"""
            // The string length equals the byte count here because both bodies are ASCII.
            exchange.sendResponseHeaders(200, body.length.toLong())
            // Closing the response body ends the exchange.
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        ipService.start()
        // Runs before the harness starts, so servers, groups or bans left by an earlier run cannot
        // change what the plugin loads.
        forget()
        // The 1-second status interval is what setOnline's 2500 ms wait relies on. The kick reason
        // exceptions make a reason containing banned keep the player. The empty license key sends
        // the login's country lookup to the local IP service.
        h = ProxyHarness(dir, mapOf(
            "module_permissions_bungee" to "0", "module_servermanager" to "1", "module_punishments" to "1",
            "module_tabheader" to "1", "command_lockdown_enabled" to "1", "maintenance_enabled" to "0", "motd_enabled" to "1",
            "setting_servermanager_status_check_interval" to "1", "setting_servermanager_kickmove" to "1",
            "setting_server_kickmessage" to "1", "setting_server_kickreason_exceptions" to "banned, whitelisted",
            "setting_servermanager_logingroup" to "evlobby", "setting_servermanager_fallbackgroup" to "evlobby",
            "setting_servermanager_force_logingroup" to "1", "setting_maxmind_license_key" to "",
            "setting_geoip_api_accesskey" to "evkey", "setting_geoip_api_url" to "http://127.0.0.1:${ipService.address.port}/api/",
        ))
        // A MOTD for every host, so that the ping has one for the forced host's server MOTD to stand in for.
        sql("INSERT INTO nm_motds(text, description, customversion, faviconUrl, maintenance_mode, enabled) VALUES ('Evs network', '', '', '', 0, 1)")
        // Reloads the MOTDs so the row inserted just above is used.
        h.run("console nm reload motd")
        servers.forEachIndexed { i, name -> h.run("console servermanager server create $name 127.0.0.1 ${25701 + i} --reload") }
        // The 1500 ms wait gives the 1-second status task time to mark the new servers online
        // before any test joins.
        h.run("console servermanager group create evlobby", "console servermanager group addserver evlobby evlobby",
            "console servermanager group create afkservers", "console servermanager group addserver afkservers evafk", "wait 1500")
    }

    @AfterAll
    fun stop() {
        // Rows are cleared before settings are reset and the harness closes, so this class leaves
        // nothing in the shared database for other classes.
        forget()
        restoreValues()
        h.close()
        // A delay of 0 stops the service without waiting for open exchanges.
        ipService.stop(0)
    }

    /** The values that would send other classes' players to this class's login group, as a fresh install has them. */
    private fun restoreValues() = sql("UPDATE nm_values SET value = '0' WHERE variable IN ('module_servermanager', 'setting_servermanager_force_logingroup')",
        "UPDATE nm_values SET value = 'lobby' WHERE variable IN ('setting_servermanager_logingroup', 'setting_servermanager_fallbackgroup')",
        "UPDATE nm_values SET value = '10' WHERE variable = 'setting_servermanager_status_check_interval'",
        "UPDATE nm_values SET value = 'http://api.ipapi.com/api/' WHERE variable = 'setting_geoip_api_url'")

    /** What earlier runs left: these servers and groups, the ban, the MOTD and the play time of the AFK players. */
    private fun forget() = sql("DELETE FROM nm_servers WHERE servername IN ('evlobby', 'evgame', 'evafk')",
        "DELETE FROM nm_server_groups WHERE groupname IN ('evlobby', 'afkservers')", "DELETE FROM nm_punishments WHERE reason = 'evNoGame'",
        "DELETE FROM nm_players WHERE username IN ('EvsAfk', 'EvsBusy')", "DELETE FROM nm_motds WHERE text = 'Evs network'")

    @Test
    fun `a joining player is sent to the login group, and refused while none of its servers is online`() {
        // evlobby is online here, so the forced login group places EvsFirst there.
        val joined = h.run("join EvsFirst")
        setOnline("evlobby", false)
        val refused = h.run("join EvsLate")
        // evlobby comes back before the asserts run, so a failing assert cannot leave it down for
        // later tests.
        setOnline("evlobby", true)

        assertEquals("evlobby", serverOf("EvsFirst"), joined.joinToString("\n"))
        assertTrue("[EvsLate] disconnected: There is no lobby server available right now." in refused, refused.joinToString("\n"))
    }

    @Test
    fun `the connect gate refuses banned, restricted, wrong-version, offline and locked servers`() {
        // EvsGate joins and quits first so the tempban has a known player. The ban lasts 3 s on
        // evgame. EvsOp joins with op, which lets it pass the restriction and the lockdown later.
        h.run("join EvsGate", "quit EvsGate", "console tempban EvsGate 3s evgame evNoGame", "wait 300", "join EvsGate", "join EvsOp op")
        // This try falls inside the 3-second ban.
        val banned = h.run("switch EvsGate evgame")
        // The temporary ban has run out by the next try: the gate lifts it and goes on.
        val restricted = h.run("wait 3000", "console servermanager server setrestricted evgame true", "switch EvsGate evgame", "switch EvsOp evgame", "switch EvsOp evlobby")
        h.run("console servermanager server setrestricted evgame false")
        sql("UPDATE nm_servers SET allowed_versions = '1.8' WHERE servername = 'evgame'")
        // The reload picks up allowed_versions written straight into the table. The player does
        // not join with 1.8, so the gate refuses.
        val version = h.run("console servermanager server reload evgame", "wait 1500", "switch EvsGate evgame")
        // NULL removes the version rule again; the reload and wait below apply that.
        sql("UPDATE nm_servers SET allowed_versions = NULL WHERE servername = 'evgame'")
        h.run("console servermanager server reload evgame", "wait 1500")
        setOnline("evgame", false)
        val offline = h.run("switch EvsGate evgame")
        setOnline("evgame", true)
        // The lockdown ends in the same run, so evgame is open again before any assert can fail.
        val locked = h.run("console lockdown evgame evTesting", "switch EvsGate evgame", "switch EvsOp evgame", "console lockdown evgame end")

        assertTrue(banned.any { it.startsWith("[EvsGate] You are temporarily banned from this server") }, banned.joinToString("\n"))
        assertTrue("[EvsGate] You do not have access to evgame." in restricted, restricted.joinToString("\n"))
        // The op player's switches print nothing, because op passes the restricted server.
        assertTrue(restricted.none { it.startsWith("[EvsOp]") }, restricted.joinToString("\n"))
        assertTrue("[EvsGate] You need version 1.8 to join evgame." in version, version.joinToString("\n"))
        assertTrue("[EvsGate] The server evgame is offline." in offline, offline.joinToString("\n"))
        assertTrue("[EvsGate] The server evgame is in lockdown." in locked, locked.joinToString("\n"))
        assertEquals("evgame", serverOf("EvsOp"))
        // Every one of EvsGate's tries was refused, so it is still on the login server.
        assertEquals("evlobby", serverOf("EvsGate"))
    }

    @Test
    fun `time on a server of the afkservers group is not counted as play time`() {
        // Both players are online for the same 1500 ms, but EvsAfk spends it on evafk. The final
        // 300 ms lets play time be written after the quits.
        h.run("join EvsAfk", "switch EvsAfk evafk", "join EvsBusy", "wait 1500", "quit EvsAfk", "quit EvsBusy", "wait 300")

        // The bounds leave slack around the 1500 ms: the AFK player must have under half of it,
        // the busy one nearly all.
        assertTrue(playtime("EvsAfk") < 700, "afk: ${playtime("EvsAfk")}")
        assertTrue(playtime("EvsBusy") >= 1400, "busy: ${playtime("EvsBusy")}")
    }

    @Test
    fun `a player kicked from a server is moved to the fallback group, unless the reason is an exception`() {
        h.run("join EvsKicked op", "switch EvsKicked evgame")
        // lag spike matches neither exception, so the player is moved to the fallback group
        // evlobby.
        val moved = h.run("kick EvsKicked evgame lag spike")
        h.run("switch EvsKicked evgame")
        // The reason contains banned, one of the exceptions, so no move message is printed.
        val kept = h.run("kick EvsKicked evgame you are banned")

        assertTrue("[EvsKicked] You were kicked from evgame and moved to evlobby. Reason: lag spike" in moved, moved.joinToString("\n"))
        assertTrue(kept.none { it.contains("You were kicked from") }, kept.joinToString("\n"))
        // The tab header module sets this header on the server switch; trim makes surrounding
        // whitespace irrelevant.
        val header = (h.runner.proxy.getPlayer("EvsKicked").get() as StandInPlayer).playerListHeader
        assertEquals("NetworkManager", PlainTextComponentSerializer.plainText().serialize(header).trim())
    }

    @Test
    fun `a ping through a forced host shows the MOTD of that server`() {
        (h.runner.proxy.configuration as StandInProxyConfig).setForcedHost("evgame.example", listOf("evgame"))
        // setmotd gives evgame a MOTD of its own, and a ping through the forced host name reaches
        // evgame. The ping line shows the text without the <gold> tag.
        val lines = h.run("console servermanager server setmotd evgame <gold>Evs game world", "ping evgame.example")

        assertTrue(lines.any { it.startsWith("[ping] Evs game world | players ") }, lines.joinToString("\n"))
    }

    @Test
    fun `without a MaxMind key the login asks the IP service for the country`() {
        // The join triggers the country lookup at the local service, and lookup prints the country
        // that was stored.
        val lines = h.run("join EvsGeo", "console lookup EvsGeo")

        assertTrue("[console] Country: BE" in lines, lines.joinToString("\n"))
    }

    /**
     * Returns null if the player is unknown or not on a server, because each Optional step is then
     * empty.
     */
    private fun serverOf(name: String) = h.runner.proxy.getPlayer(name).flatMap { it.currentServer }.map { it.serverInfo.name }.orElse(null)

    /** The backend goes down or comes back; the plugin's status task sees it within a second. */
    private fun setOnline(server: String, online: Boolean) {
        (h.runner.proxy.getServer(server).get() as StandInServer).isOnline = online
        // 2500 ms covers more than two rounds of the 1-second status check, so the new state is
        // seen before this returns.
        h.run("wait 2500")
    }

    private fun playtime(name: String): Long = db().use { c ->
        c.prepareStatement("SELECT playtime FROM nm_players WHERE uuid = ?").use { ps ->
            ps.setString(1, UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString())
            // The row is expected to exist; the result of next() is not checked before reading the
            // first column.
            ps.executeQuery().use { it.next(); it.getLong(1) }
        }
    }

    /** The started plugin takes its JDBC driver out of DriverManager, so the driver is asked directly. */
    private fun db() = Driver().connect("jdbc:mariadb://127.0.0.1:3306/${ProxyHarness.database}?user=root&password=", Properties())

    /**
     * Each statement runs inside runCatching, so one that fails is skipped and the rest still run
     * on the same Statement.
     */
    private fun sql(vararg statements: String) = db().use { c -> c.createStatement().use { s -> statements.forEach { runCatching { s.execute(it) } } } }
}
