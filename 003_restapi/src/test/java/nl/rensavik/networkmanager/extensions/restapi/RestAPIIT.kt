/*
 * Runs each REST route against one proxy that is started once per class and shared by every test,
 * and checks the JSON body and status of each answer. Tests change shared state, such as
 * maintenance, lockdown and the server stats rows, so each one sets or restores what it relies on.
 * The server stats test ties its waits to the time the harness finished starting. It also moves
 * the handler's last-load time back by reflection, so it can check the two-minute reload without
 * waiting.
 */
package nl.rensavik.networkmanager.extensions.restapi

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.UUID

/**
 * Every route answers from the plugin's data with the token and refuses a request without it
 * (except /test). The server manager is off here (RestAPIServerManagerIT has it on), so players
 * join the server they ask for.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RestAPIIT {
    private lateinit var rest: RestAPIHarness
    /**
     * Taken before the harness starts, so it is a lower bound for the time of any analytics row
     * this run writes.
     */
    private var startedAt = 0L
    /**
     * Taken once the harness has returned; the serverStats test counts its 12-second wait from
     * here.
     */
    private var enabledAt = 0L
    /**
     * A name-based UUID of "OfflinePlayer:RestAlice", derived as offline mode derives it, so
     * /player/$alice finds the player joined below.
     */
    private val alice = UUID.nameUUIDFromBytes("OfflinePlayer:RestAlice".toByteArray())

    @BeforeAll
    fun start(@TempDir dir: Path) {
        startedAt = System.currentTimeMillis()
        // Server manager off makes /server answer 400. Lockdown and maintenance commands are
        // enabled so tests can run them, and maintenance starts off so /maintenanceMode first
        // reads false.
        rest = RestAPIHarness(dir, mapOf(
            "module_servermanager" to "0", "command_lockdown_enabled" to "1",
            "command_maintenance_enabled" to "1", "command_maintenance" to "maintenance", "maintenance_enabled" to "0",
        ))
        enabledAt = System.currentTimeMillis()
        // restlock never gets a player, so it lists as an empty array and can be locked down
        // without affecting RestAlice on lobby.
        rest.proxy.run("server lobby", "server restlock", "join RestAlice lobby")
    }

    @AfterAll
    fun stop() {
        // Turns maintenance off even when a test stopped between turning it on and off.
        rest.proxy.run("console maintenance off")
        rest.close()
    }

    private fun json(body: String) = JsonParser.parseString(body)

    @Test
    fun `serverHealth counts the online players`() = rest.answers("/serverHealth") {
        val health = json(it).asJsonObject
        // RestAlice is the only player who joins.
        assertEquals(1, health["players"].asInt)
        assertTrue(health["total_memory"].asLong > 0)
    }

    @Test
    fun `onlinePlayers lists each server's players`() = rest.answers("/onlinePlayers") {
        val servers = json(it).asJsonObject
        assertEquals(JsonArray().apply { add("RestAlice") }, servers["lobby"])
        // A server without players still appears, with an empty array rather than no key.
        assertEquals(JsonArray(), servers["restlock"])
    }

    @Test
    fun `onlinePlayers of one server`() = rest.answers("/onlinePlayers/lobby") {
        assertEquals(listOf("RestAlice"), json(it).asJsonArray.map { name -> name.asString })
    }

    @Test
    fun `player by uuid, unknown uuid 404`() {
        rest.answers("/player/$alice") {
            val player = json(it).asJsonObject
            assertEquals("RestAlice", player["name"].asString)
            assertEquals("lobby", player["server"].asString)
        }
        val unknown = UUID.nameUUIDFromBytes("OfflinePlayer:RestNobody".toByteArray())
        // A UUID of the same form for a name that never joined, so no player matches it.
        rest.answers("/player/$unknown", 404) { assertEquals("{\"message\": \"Could not find player by uuid: $unknown\"}", it) }
    }

    @Test
    fun `server answers 400 while the server manager is off`() = rest.answers("/server/lobby", 400) {
        assertEquals("{\"message\": \"The Server Manager module is not enabled!\"}", it)
    }

    @Test
    fun `discordbot routes without a Discord bot answer 404`() {
        rest.answers("/discordbot/playerUuid/1234", 404) { assertTrue("Could not find uuid by discord user id: 1234" in it, it) }
        rest.answers("/discordbot/discordUserId/$alice", 404) { assertTrue("Could not find discord user id by uuid: $alice" in it, it) }
    }

    @Test
    fun `maintenanceMode follows the maintenance command`() {
        rest.answers("/maintenanceMode") { assertEquals("{\"enabled\": \"false\"}", it) }
        rest.proxy.run("console maintenance on")
        rest.answers("/maintenanceMode") { assertEquals("{\"enabled\": \"true\"}", it) }
        // Restored so the state does not depend on the order the tests run in.
        rest.proxy.run("console maintenance off")
    }

    @Test
    fun `lockdown lists the locked servers and the reason of one`() {
        // The words after the server name become the lockdown reason; restlock stays locked for
        // the rest of the class.
        rest.proxy.run("console lockdown restlock Closed for tests")
        rest.answers("/lockdown") { assertEquals("Closed for tests", json(it).asJsonObject["restlock"].asString) }
        rest.answers("/lockdown/restlock") { assertEquals("{\"reason\": \"Closed for tests\"}", it) }
        rest.answers("/lockdown/lobby", 404) { assertEquals("{\"message\": \"Server is not in lockdown.\"}", it) }
    }

    @Test
    fun `serverStats holds the rows of the server analytics task`() {
        // The task writes its first row 10 seconds after the start; the route then keeps what it
        // read for 2 minutes, so it is asked only once the row is there.
        Thread.sleep(maxOf(0, enabledAt + 12_000 - System.currentTimeMillis()))
        // The sleep above waits enabledAt + 12000 - now; for example, 4 s after enabledAt it
        // sleeps 8 s. When more than 12 s have passed, maxOf makes it 0.
        rest.answers("/serverStats") {
            val stats = json(it).asJsonArray.map { e -> e.asJsonObject }
            // Each server's data is a list of [time, players] pairs; the last pair's time must
            // fall in this run, and it must count RestAlice.
            val lobby = stats.single { s -> s["name"].asString == "lobby" }["data"].asJsonArray.last().asJsonArray
            assertTrue(lobby[0].asLong >= startedAt, it)
            assertEquals(1, lobby[1].asInt)
            assertTrue(stats.any { s -> s["name"].asString == "global" })
        }

        // Asked more often than every two minutes, the route still reloads two minutes after its
        // last load, and then holds each row once.
        val time = System.currentTimeMillis()
        // Matches rows whose servers JSON names reststats; run before the insert and again at the
        // end, so a rerun starts without them.
        val forget = "DELETE FROM nm_serverAnalytics WHERE servers LIKE '%reststats%'"
        ProxyHarness.connection().use { c -> c.createStatement().use { st ->
            st.execute(forget)
            st.execute("INSERT INTO nm_serverAnalytics(time, online, servers) VALUES ($time, 5, '[{\"name\":\"reststats\",\"players\":5}]')")
        } }
        // The last load now counts as 60 s old, under two minutes, so the route answers from what
        // it holds and the new row's time is absent.
        age(60_000)
        rest.answers("/serverStats") { assertTrue("$time" !in it, it) }
        // Together 121 s, past two minutes, so this request reloads and must show the inserted row
        // exactly once.
        age(61_000)
        rest.answers("/serverStats") {
            val stats = json(it).asJsonArray.map { e -> e.asJsonObject }
            assertEquals("[[$time,5]]", stats.single { s -> s["name"].asString == "reststats" }["data"].toString())
            val global = stats.single { s -> s["name"].asString == "global" }["data"].asJsonArray.map { p -> p.asJsonArray[0].asLong }
            // Any time read twice in the global series would appear twice here.
            assertEquals(global.distinct(), global)
        }
        ProxyHarness.connection().use { c -> c.createStatement().use { it.execute(forget) } }
    }

    /** Moves the last load of the server stats [millis] back, as if that time had passed. */
    private fun age(millis: Long) {
        val handler = NMVelocityPlugin.INSTANCE.extensionManager.getExtensionByName("RestAPI")!!.let { it.javaClass.getMethod("getServerStatsHandler").invoke(it) }
        // Reads lastUpdated, subtracts millis and writes it back; a load at time T becomes T -
        // 60000 for age(60_000). Long::class.java is the primitive long, which the getMethod
        // lookup needs to match a setter taking a non-null Kotlin Long.
        handler.javaClass.getMethod("setLastUpdated", Long::class.java).invoke(handler, handler.javaClass.getMethod("getLastUpdated").invoke(handler) as Long - millis)
    }

    @Test
    fun `test answers without a token, over HTTP and HTTPS`() {
        for (https in listOf(false, true)) {
            // A null token sends no token; the flag picks HTTPS over HTTP.
            val response = rest.get("/test", null, https)
            assertEquals(200, response.statusCode())
            assertEquals("It works!", response.body())
        }
    }
}
