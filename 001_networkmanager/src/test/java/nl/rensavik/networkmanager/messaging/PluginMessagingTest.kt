/*
 * Checks the proxy side of plugin messaging. Backend payloads are fired as PluginMessageEvents on
 * channel nm:main, and what the proxy sends back is read from each server's recorded plugin
 * messages. Setup clears old rows and starts the harness with the scheduler sped up. It creates
 * two servers and groups, waits up to 15 s for both to show online, joins two players and adds an
 * announcement with a sound on bcklobby. A payload is one writeUTF string: the route, an
 * underscore, then the Gson JSON of the data.
 */
package nl.rensavik.networkmanager.messaging

import com.velocitypowered.api.event.connection.PluginMessageEvent
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier
import com.velocitypowered.proxy.standin.StandInServer
import com.velocitypowered.proxy.standin.StandInServerConnection
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Path
import java.sql.DriverManager
import java.util.Properties
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.data.MessageData
import nl.rensavik.networkmanager.common.messaging.data.PlayerConnectServerGroupData
import nl.rensavik.networkmanager.common.messaging.data.PlayerPlaySoundData
import nl.rensavik.networkmanager.lib.mariadb.Driver
import nl.rensavik.networkmanager.messaging.NetworkProxy.Companion.uuid
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The proxy and its backend servers over plugin messaging (the default service), with the server
 * manager on: bcklobby (group bcklobby, the forced login group) holds BckAlice, bckgames1 (group bckgames)
 * holds BckBob. A backend's payload arrives as a plugin message of that server on channel nm:main.
 * The scheduler runs 10 times faster than real time.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginMessagingTest {
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        DriverManager.registerDriver(Driver())
        sql(
            "DELETE FROM nm_servers WHERE servername IN ('bcklobby', 'bckgames1')",
            "DELETE FROM nm_server_groups WHERE groupname IN ('bcklobby', 'bckgames')",
            "DELETE FROM nm_announcements WHERE message LIKE 'Bck %'",
        )
        // At speed 10, the 10-second status interval and the 5-second announcement interval run
        // about every 1 s and 0.5 s of real time.
        System.setProperty("standin.scheduler.speed", "10")
        h = try {
            ProxyHarness(
                dir, mapOf(
                    "module_permissions_bungee" to "0", "module_servermanager" to "1", "module_announcements" to "1", "maintenance_enabled" to "0",
                    "setting_servermanager_logingroup" to "bcklobby", "setting_servermanager_force_logingroup" to "1",
                    "setting_servermanager_status_check_interval" to "10", "setting_chat_announcements_interval" to "5",
                    "command_servermanager" to "servermanager, sm",
                )
            )
        } finally {
            // The property only affects the start, so it is cleared even when the start fails.
            System.clearProperty("standin.scheduler.speed")
        }
        h.run(
            "console sm server create bcklobby 127.0.0.1 25631 --reload", "console sm server create bckgames1 127.0.0.1 25632 --reload",
            "console sm group create bcklobby", "console sm group addserver bcklobby bcklobby",
            "console sm group create bckgames", "console sm group addserver bckgames bckgames1",
            "console nm reload servers",
        )
        // the status monitor finds the new servers online first
        val deadline = System.currentTimeMillis() + 15000
        // Polls the online column every 100 ms. Once the 15 s deadline passes, setup goes on and
        // the tests fail later instead.
        while (count("SELECT COUNT(*) FROM nm_servers WHERE servername IN ('bcklobby', 'bckgames1') AND online = 1") < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // BckAlice lands on bcklobby through the forced login group. BckBob moves to bckgames1, so
        // each backend has a player to carry messages.
        h.run("join BckAlice", "join BckBob", "switch BckBob bckgames1")
        // The announcement targets bcklobby and carries a sound, which the sound test expects as a
        // playsound message to that backend.
        sql("INSERT INTO nm_announcements(type, message, sound, server, active) VALUES (2, 'Bck sound news', 'ENTITY_PLAYER_LEVELUP', 'bcklobby', 1)")
        h.run("console nm reload announcements")
    }

    @AfterAll
    fun stop() {
        // The guard covers a start that failed before h was set.
        if (::h.isInitialized) h.close()
    }

    @Test
    fun `global chat of a backend is relayed to the other backends with players`() {
        fromBackend("bcklobby", "globalchatmessagehandler", MessageData("bcklobby", "Bck hello all"))
        // Relayed to bckgames1, which has a player, and not sent back to bcklobby, where it came
        // from.
        assertTrue(pluginMessages("bckgames1").any { it.startsWith("globalchatmessagehandler_") && "Bck hello all" in it }, pluginMessages("bckgames1").toString())
        assertTrue(pluginMessages("bcklobby").none { "Bck hello all" in it })
    }

    @Test
    fun `a backend sends a player to a server of a group`() {
        // bckgames holds only bckgames1, so the RANDOM balance method can only pick that server.
        val lines = fromBackend("bcklobby", "playerconnectservergroupmessagehandler", PlayerConnectServerGroupData(uuid("BckAlice"), "bckgames", BalanceMethodType.RANDOM))
        assertTrue("[BckAlice] Connecting you to bckgames1..." in lines, lines.joinToString("\n"))
        // Moves BckAlice back so the announcement test finds it on bcklobby.
        h.run("switch BckAlice bcklobby")
    }

    @Test
    fun `announcement sounds are sent to the backend to play, and the proxy plays none itself`() {
        val deadline = System.currentTimeMillis() + 10000
        // Waits up to 10 s for the announcement timer to send the sound to bcklobby.
        while (pluginMessages("bcklobby").none { it.startsWith("playsoundmessagehandler_") } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val sound = pluginMessages("bcklobby").first { it.startsWith("playsoundmessagehandler_") }
        // substringAfter takes everything after the first underscore; the route name has none, so
        // the JSON is parsed whole.
        val data = MessagingServiceManager.gson.fromJson(sound.substringAfter("_"), PlayerPlaySoundData::class.java)
        assertEquals(uuid("BckAlice") to "ENTITY_PLAYER_LEVELUP", data.uuid to data.soundName)
        assertTrue("[BckAlice] Bck sound news" in h.output)

        // A playsound payload from a backend must not be forwarded to bcklobby.
        fromBackend("bckgames1", "playsoundmessagehandler", PlayerPlaySoundData(uuid("BckBob"), "ENTITY_PLAYER_LEVELUP"))
        assertTrue(pluginMessages("bcklobby").none { it.startsWith("playsoundmessagehandler_") && uuid("BckBob").toString() in it })
    }

    /** The payload as the backend server sends it to the proxy through one of its players; returns what was printed. */
    private fun fromBackend(server: String, route: String, data: Any): List<String> {
        // writeUTF writes a two-byte length and then the string, which is the form readUTF in
        // pluginMessages reads back.
        val bytes = ByteArrayOutputStream().also { DataOutputStream(it).writeUTF(route + "_" + MessagingServiceManager.gson.toJson(data)) }.toByteArray()
        val registered = h.runner.proxy.getServer(server).get()
        // The connection uses the first player on that server, so the server must have at least
        // one player.
        val connection = StandInServerConnection(registered.playersConnected.first(), registered)
        val before = h.output.size
        // join blocks until every listener has handled the event.
        h.runner.proxy.eventManager.fire(PluginMessageEvent(connection, MinecraftChannelIdentifier.create("nm", "main"), bytes)).join()
        // The 300 ms wait covers asynchronous answers; only lines printed since firing the event
        // are returned.
        return h.run("wait 300").let { h.output.drop(before) }
    }

    private fun pluginMessages(server: String): List<String> =
        (h.runner.proxy.getServer(server).get() as StandInServer).pluginMessages.map { DataInputStream(ByteArrayInputStream(it.data())).readUTF() }

    private fun db() = Driver().connect("jdbc:mariadb://127.0.0.1:3306/${ProxyHarness.database}", Properties().apply { put("user", "root") })

    /**
     * Each statement gets its own Statement inside runCatching, so a failure skips only that
     * statement.
     */
    private fun sql(vararg statements: String) = db().use { c -> statements.forEach { runCatching { c.createStatement().execute(it) } } }

    /**
     * Reads the first column of the first row, as a COUNT(*) query returns.
     */
    private fun count(query: String): Int = db().use { c -> c.createStatement().executeQuery(query).use { it.next(); it.getInt(1) } }
}
