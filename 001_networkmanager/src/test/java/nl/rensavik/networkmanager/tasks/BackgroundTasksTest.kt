/*
 * Starts the plugin once for the whole class against the local MariaDB, with the scheduler sped up
 * forty-fold so its periodic tasks run within seconds. Before the start it loads the schema,
 * removes rows that earlier runs left, and seeds rows that are 40 days old for the one-time
 * clean-up. After the start it creates two servers by console command and waits until the status
 * monitor marks both online. It then joins two players and stores announcements. Each test changes
 * the database or the proxy, then polls output or tables until a task reacts. All tests share one
 * plugin, one database and one growing output, so their rows and expected lines carry Tsk names of
 * their own.
 */
package nl.rensavik.networkmanager.tasks

import com.velocitypowered.proxy.standin.StandInPlayer
import com.velocitypowered.proxy.standin.StandInServer
import java.nio.file.Path
import java.sql.DriverManager
import java.util.Properties
import java.util.UUID
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import net.kyori.adventure.text.Component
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

/**
 * The background tasks of the started plugin, its scheduler running 40 times faster than real
 * time (so the 120 s cache reload comes every 3 s, a 40 s interval setting means 1 s). Servers
 * tsklobby (the forced login group) and tskgames through the server manager; TskAlice (every
 * permission) and TskBob on tsklobby.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackgroundTasksTest {
    /**
     * Assigned in start; stop checks isInitialized so that it still runs when start failed before
     * this was set.
     */
    private lateinit var h: ProxyHarness
    /**
     * Messages of SEVERE records. The handler adds to this list on logging threads while the test
     * reads it, so every access locks on the list itself.
     */
    private val severe = mutableListOf<String>()
    /**
     * The handler is attached to this named logger before the plugin starts, so errors raised
     * during the start are caught as well.
     */
    private val eventLog = Logger.getLogger("StandInEventManager")
    /**
     * Keeps only the raw message of SEVERE records and ignores lower levels; flush and close have
     * nothing to release.
     */
    private val severeHandler = object : Handler() {
        override fun publish(record: LogRecord) {
            if (record.level == Level.SEVERE) synchronized(severe) { severe.add(record.message) }
        }
        override fun flush() {}
        override fun close() {}
    }
    /**
     * Wall-clock time just before the plugin starts. The analytics test counts only samples newer
     * than this, so rows from earlier runs cannot satisfy it.
     */
    private var started = 0L

    @BeforeAll
    fun start(@TempDir dir: Path) {
        DriverManager.registerDriver(Driver())
        // the clean-up runs once at the start, so its rows go in before (into the plugin's own schema)
        val schema = javaClass.getResource("/schema/mysql.sql")!!.readText().lines().filterNot { it.startsWith("--") }.joinToString("\n")
        sql(*schema.split(";").filter { it.isNotBlank() }.toTypedArray())
        // Forty days back: 40 × 86,400,000 = 3,456,000,000 ms before now. That is past the 30-day
        // delete settings given below, so the clean-up must remove these rows.
        val old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000
        // TskGhost is stored as online but never joins, so the clean-up has to mark it offline. ON
        // DUPLICATE KEY lets a rerun find the row already there.
        sql(
            "DELETE FROM nm_servers WHERE servername IN ('tsklobby', 'tskgames')", "DELETE FROM nm_server_groups WHERE groupname = 'tsklobby'",
            "DELETE FROM nm_announcements WHERE message LIKE 'Tsk %'", "DELETE FROM nm_tickets_tickets WHERE title LIKE 'Tsk %'",
            "DELETE FROM nm_punishments WHERE reason LIKE 'Tsk %'", "DELETE FROM nm_values WHERE variable = 'tsk_loop_probe'",
            "INSERT INTO nm_chat(uuid, type, time, message) VALUES ('${uuid("TskGhost")}', 0, $old, 'Tsk old chat')",
            "INSERT INTO nm_command_log(uuid, time, command) VALUES ('${uuid("TskGhost")}', $old, '/tsk old')",
            "INSERT INTO nm_serverAnalytics(time, online, servers) VALUES ($old, 7, '[\"tsk old\"]')",
            "INSERT INTO nm_advanced_analytics(time, data) VALUES ($old, '{\"tsk\":\"old\"}')",
            "INSERT INTO nm_players(uuid, username, online) VALUES ('${uuid("TskGhost")}', 'TskGhost', 1) ON DUPLICATE KEY UPDATE online = 1",
        )
        eventLog.addHandler(severeHandler)
        // The property is cleared in finally right after construction, even when construction
        // throws, so other harnesses in the same JVM run at normal speed.
        System.setProperty("standin.scheduler.speed", "40")
        started = System.currentTimeMillis()
        h = try {
            // At speed 40, each interval of 40 here fires once per real second. Thirty-day
            // deletion puts the 40-day-old rows within the clean-up's reach.
            ProxyHarness(
                dir, mapOf(
                    "module_permissions_bungee" to "0", "module_punishments" to "1", "module_servermanager" to "1",
                    "module_announcements" to "1", "module_tabheader" to "1", "module_tickets" to "1", "module_party" to "1",
                    "setting_servermanager_logingroup" to "tsklobby", "setting_servermanager_force_logingroup" to "1",
                    "setting_servermanager_status_check_interval" to "40", "setting_tabheader_refresh_rate" to "40",
                    "setting_chat_announcements_interval" to "40", "setting_actionbar_announcements_interval" to "40",
                    "setting_title_announcements_interval" to "40", "setting_chat_delete_after_days" to "30",
                    "setting_command_log_delete_after_days" to "30", "setting_server_analytics_delete_after_days" to "30",
                    "setting_advanced_analytics_delete_after_days" to "30", "command_party" to "party, p",
                    "command_servermanager" to "servermanager, sm", "maintenance_enabled" to "0",
                )
            )
        } finally {
            System.clearProperty("standin.scheduler.speed")
        }
        // Creates both servers, then a tsklobby group containing the tsklobby server, and reloads
        // the servers so that the plugin sees the group.
        h.run(
            "console sm server create tsklobby 127.0.0.1 25641 --reload", "console sm server create tskgames 127.0.0.1 25642 --reload",
            "console sm group create tsklobby", "console sm group addserver tsklobby tsklobby", "console nm reload servers",
        )
        // the status monitor finds the new servers online first
        awaitTrue { count("SELECT COUNT(*) FROM nm_servers WHERE servername IN ('tsklobby', 'tskgames') AND online = 1") == 2 }
        // Joined only after both servers are online. TskAlice is the player the tests expect staff
        // notices to reach.
        h.run("join TskAlice op", "join TskBob")
        // Two chat messages let the rotation test see alternation. The title message holds a <br>,
        // and the rotation test expects its two sides as title and subtitle.
        sql(
            "INSERT INTO nm_announcements(type, message, server, active) VALUES (2, 'Tsk chat one', 'tsklobby', 1), (2, 'Tsk chat two', 'tsklobby', 1), " +
                "(4, 'Tsk bar', 'tsklobby', 1), (6, 'Tsk title<br>Tsk sub', 'tsklobby', 1)"
        )
        // Loads the new rows now instead of waiting for a cache reload.
        h.run("console nm reload announcements")
    }

    @AfterAll
    fun stop() {
        // Detaches the handler before closing, so nothing logged during shutdown is added to
        // severe.
        eventLog.removeHandler(severeHandler)
        if (::h.isInitialized) h.close()
    }

    @Test
    fun `the cache reload loop picks up stored changes`() {
        // The value is unknown right after the insert, as the first assert shows. A later reload
        // pass, about every 3 s at speed 40, must bring it in.
        sql("INSERT INTO nm_values(variable, value) VALUES ('tsk_loop_probe', 'seen')")
        assertTrue("[console] Invalid value. Value tsk_loop_probe not found!" in h.run("console nm test value tsk_loop_probe"))
        awaitTrue { "[console] tsk_loop_probe: seen" in h.run("console nm test value tsk_loop_probe") }
    }

    @Test
    fun `expired punishments are lifted and new ones of online players are picked up`() {
        // TskErin joins fresh, so the mute stored below hits an online player.
        h.run("join TskErin")
        val now = System.currentTimeMillis()
        // An active punishment whose end lies one second in the past; the expiry task must set
        // active to 0.
        sql("INSERT INTO nm_punishments(type, uuid, punisher, time, end, ip, reason, active) VALUES (4, '${uuid("TskBob")}', '$CONSOLE', ${now - 5000}, ${now - 1000}, '127.0.0.1', 'Tsk expired', 1)")
        awaitTrue { count("SELECT COUNT(*) FROM nm_punishments WHERE reason = 'Tsk expired' AND active = 0") == 1 }
        // Each attempt stores a mute with end -1 and a reason of its own. The check matches only
        // that attempt's reason, so a late notice of an earlier attempt is not taken for this one.
        retried { i ->
            sql("INSERT INTO nm_punishments(type, uuid, punisher, time, end, ip, reason, active) VALUES (9, '${uuid("TskErin")}', '$CONSOLE', $now, -1, '127.0.0.1', 'Tsk web mute $i', 1)")
            ({ h.output.any { it.startsWith("[TskAlice]") && "muted TskErin" in it && "Tsk web mute $i" in it } })
        }
        // Any of the attempts' mutes may be the one that produced this line.
        awaitTrue { h.output.any { it.startsWith("[TskErin] You are muted on the network.") } }
    }

    @Test
    fun `the server status monitor notices a server going down and coming back`() {
        // The cast gives access to the settable isOnline flag that the monitor's checks are
        // expected to follow.
        val games = h.runner.proxy.getServer("tskgames").get() as StandInServer
        games.isOnline = false
        awaitTrue { "[TskAlice] The server tskgames is now Offline." in h.output }
        // count returns the first column of the first row, so here it is the online flag itself
        // rather than a row count.
        assertEquals(0, count("SELECT online FROM nm_servers WHERE servername = 'tskgames'"))
        games.isOnline = true
        awaitTrue { "[TskAlice] The server tskgames is now Online." in h.output }
        assertEquals(1, count("SELECT online FROM nm_servers WHERE servername = 'tskgames'"))
    }

    @Test
    fun `chat, action bar and title announcements rotate`() {
        val bob = player("TskBob")
        // Waits for at least three chat lines so that at least two consecutive pairs can be
        // compared.
        awaitTrue { h.output.filter { it.startsWith("[TskBob] Tsk chat") }.size >= 3 }
        val chat = h.output.filter { it.startsWith("[TskBob] Tsk chat") }
        // With two chat messages in rotation, no message may directly follow itself.
        assertTrue(chat.zipWithNext().all { (a, b) -> a != b }, text(chat))
        awaitTrue { bob.actionBars.any { plain(it) == "Tsk bar" } }
        awaitTrue { bob.titles.any { plain(it.title()) == "Tsk title" && plain(it.subtitle()) == "Tsk sub" } }
        // a changed interval restarts the running rotation, which goes on
        sql("UPDATE nm_values SET value = '20' WHERE variable = 'setting_chat_announcements_interval'")
        h.run("console nm reload values", "console nm reload announcements")
        // Counted after both reloads. Two more lines show the restarted rotation is still sending.
        val sent = h.output.count { it.startsWith("[TskBob] Tsk chat") }
        awaitTrue { h.output.count { it.startsWith("[TskBob] Tsk chat") } >= sent + 2 }
    }

    @Test
    fun `the tab list header and footer are refreshed`() {
        val bob = player("TskBob")
        awaitTrue { plain(bob.playerListHeader).contains("NetworkManager") }
        // Blanking the header by hand and then seeing it filled again proves a later refresh, not
        // just the first one.
        bob.sendPlayerListHeaderAndFooter(Component.empty(), Component.empty())
        awaitTrue { plain(bob.playerListHeader).contains("NetworkManager") }
    }

    @Test
    fun `the ticket poller announces new tickets and replies`() {
        // Holds the last attempt's ticket id, which the reply step below refers to.
        var id = 0
        retried { i ->
            val now = System.currentTimeMillis()
            sql("INSERT INTO nm_tickets_tickets(creator, title, message, creation, last_update) VALUES ('${uuid("TskBob")}', 'Tsk lost $i', 'my items', $now, $now)")
            // count reads the single id column of the new row.
            id = count("SELECT id FROM nm_tickets_tickets WHERE title = 'Tsk lost $i'")
            ({ "[TskAlice] [Tickets] TskBob created ticket #$id: Tsk lost $i" in h.output })
        }
        // The reply consists of a message row plus an updated last_update and last_answer on the
        // ticket, for the poller to notice.
        retried { i ->
            val now = System.currentTimeMillis()
            sql(
                "INSERT INTO nm_tickets_messages(ticket_id, uuid, message, time) VALUES ($id, '${uuid("TskAlice")}', 'Tsk on it $i', $now)",
                "UPDATE nm_tickets_tickets SET last_update = $now, last_answer = '${uuid("TskAlice")}' WHERE id = $id",
            )
            ({ h.output.any { it.startsWith("[TskBob] [Tickets] TskAlice replied to your ticket #$id (Tsk lost") && it.endsWith("Tsk on it $i") } })
        }
    }

    @Test
    fun `the database clean-up deletes old rows and marks offline players offline`() {
        // Waiting for the ghost to go offline shows that the clean-up has run. The sum of the four
        // old-row counts can then be checked at once.
        awaitTrue { count("SELECT online FROM nm_players WHERE uuid = '${uuid("TskGhost")}'") == 0 }
        assertEquals(
            0, count(
                "SELECT (SELECT COUNT(*) FROM nm_chat WHERE message = 'Tsk old chat') + (SELECT COUNT(*) FROM nm_command_log WHERE command = '/tsk old') + " +
                    "(SELECT COUNT(*) FROM nm_serverAnalytics WHERE servers = '[\"tsk old\"]') + (SELECT COUNT(*) FROM nm_advanced_analytics WHERE data = '{\"tsk\":\"old\"}')"
            )
        )
    }

    @Test
    fun `analytics samples record the players per server`() {
        val bob = uuid("TskBob")
        // The LIKE patterns match the stored JSON text, so they depend on its key order and
        // spacing. The NOT LIKE rejects a tsklobby entry with 0 players.
        awaitTrue { count("SELECT COUNT(*) FROM nm_serverAnalytics WHERE time > $started AND servers LIKE '%{\"name\":\"tsklobby\",\"players\":%' AND servers NOT LIKE '%\"tsklobby\",\"players\":0%'") > 0 }
        // The advanced sample must name tsklobby and, somewhere after it, TskBob's UUID.
        awaitTrue { count("SELECT COUNT(*) FROM nm_advanced_analytics WHERE time > $started AND data LIKE '%\"server\":\"tsklobby\"%$bob%'") > 0 }
    }

    @Test
    fun `an unanswered party invite expires and the empty party is removed`() {
        val lines = h.run("cmd TskAlice party invite TskBob")
        assertTrue(lines.any { it.startsWith("[TskBob] Party » TskAlice invited you to their party.") }, text(lines))
        // Nobody accepts, so the wait spans the invite's expiry and the removal of the party.
        awaitTrue { "[TskAlice] Party » Your party has been removed because it is empty." in h.output }
        // Checked without waiting, so both expiry lines must be printed no later than the removal
        // notice.
        assertTrue("[TskAlice] Party » Your invite to TskBob has expired." in h.output, text(h.output))
        assertTrue("[TskBob] Party » The invite from TskAlice has expired." in h.output, text(h.output))
    }

    @Test
    fun `bStats is set up at the end of the start without an error`() {
        // Passes when no SEVERE record of the event logger since the handler was attached mentions
        // ProxyInitializeEvent.
        assertTrue(synchronized(severe) { severe.none { "ProxyInitializeEvent" in it } }, severe.toString())
    }

    /**
     * The stored change, made again (up to three times) when it was not noticed within 2 s: the
     * cache reload loop takes a stored punishment or ticket into the cache as it is, so one
     * stored just before a reload is never announced.
     */
    private fun retried(change: (Int) -> () -> Boolean) {
        // Attempt i makes each try's rows and expected line unique. The returned check is polled
        // every 100 ms for 2 s and evaluated once more after the deadline. Three misses fail with
        // the last 40 output lines.
        for (i in 1..3) {
            val noticed = change(i)
            val deadline = System.currentTimeMillis() + 2000
            while (!noticed() && System.currentTimeMillis() < deadline) Thread.sleep(100)
            if (noticed()) return
        }
        throw AssertionError(text(h.output.takeLast(40)))
    }

    /** Polls for up to 15 s. */
    private fun awaitTrue(condition: () -> Boolean) {
        // The condition is asserted once more after the deadline, so one that turns true right at
        // the end still passes.
        val deadline = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(condition(), text(h.output.takeLast(40)))
    }

    /**
     * The cast exposes the recorded action bars, titles and tab list header that the tests read.
     */
    private fun player(name: String) = h.runner.proxy.getPlayer(name).get() as StandInPlayer

    private fun plain(component: Component) = PlainTextComponentSerializer.plainText().serialize(component)

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name, the UUID the tests look for in the
     * plugin's tables.
     */
    private fun uuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    /**
     * A new connection on every call, as root without a password, to the harness's database on the
     * default local port. Callers close it through use.
     */
    private fun db() = Driver().connect("jdbc:mariadb://127.0.0.1:3306/${ProxyHarness.database}", Properties().apply { put("user", "root") })

    /**
     * Runs the statements in order on one connection; the first one that fails stops the rest.
     */
    private fun sql(vararg statements: String) = db().use { c -> statements.forEach { c.createStatement().execute(it) } }

    /**
     * Returns column 1 of the first row, whether that is a COUNT, an online flag or an id.
     */
    private fun count(query: String): Int = db().use { c -> c.createStatement().executeQuery(query).use { it.next(); it.getInt(1) } }

    private fun text(lines: List<String>) = lines.joinToString("\n")

    private companion object {
        // Stored as the punisher of rows that are to look as if the console made them.
        const val CONSOLE = "f78a4d8d-d51b-4b39-98a3-230f2de0c670"
    }
}
