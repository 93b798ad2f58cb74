/*
 * Exercises cross-proxy messaging over Redis. Each test makes proxy msga in this JVM act, or
 * pushes a payload straight into one of its handlers or onto the Redis channel, then waits for
 * proxy msgb's output, msga's cache or the database to change. Setup clears rows left by earlier
 * runs, stores the module and command values and starts both proxies, then adds servers, players
 * and permissions in a fixed order. Every wait is bounded: await on the process, retry for changes
 * that travel, and awaitTrue for 10-second polls. The proxies and players are shared, so some
 * tests undo their change (chat lock, message toggle, server move).
 */
package nl.rensavik.networkmanager.messaging

import java.nio.file.Path
import java.sql.DriverManager
import java.util.Properties
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.data.DataAction
import nl.rensavik.networkmanager.common.messaging.data.MessageData
import nl.rensavik.networkmanager.common.messaging.data.PlayerConnectServerData
import nl.rensavik.networkmanager.common.messaging.data.PlayerLoadUnloadData
import nl.rensavik.networkmanager.common.messaging.data.TagsData
import nl.rensavik.networkmanager.common.messaging.data.TranslatableMessageData
import nl.rensavik.networkmanager.common.messaging.handlers.NotifyStaffMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.NotifyStaffTranslatableMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.PlayerConnectServerMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPermissionPlayersMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPlayerMessageHandler
import nl.rensavik.networkmanager.common.models.tags.NMTag
import nl.rensavik.networkmanager.lib.jedis.Jedis
import nl.rensavik.networkmanager.lib.mariadb.Driver
import nl.rensavik.networkmanager.messaging.NetworkProxy.Companion.uuid
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * Two proxies sharing the local Redis (messaging service REDIS, RedisBungee on both): proxy msga
 * in this JVM with MsgAlice (every permission), proxy msgb in a process of its own with MsgBob
 * (every permission) and MsgCarl (few permissions), both on a server msglobby; msgb also has
 * msggames. What one proxy sends is handled by the other.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RedisMessagingTest {
    private lateinit var a: InJvmProxy
    private lateinit var b: ProxyProcess

    @BeforeAll
    fun start(@TempDir dir: Path) {
        DriverManager.registerDriver(Driver())
        // Removes what earlier runs left for the Msg players, the msgstaff group, Msg punishments
        // and msgtag, and puts private messages back on with social spy off; each statement's
        // error is swallowed on its own, so one missing table does not stop the rest.
        sql(
            "DELETE FROM nm_permissions_playerperms WHERE playeruuid IN (SELECT uuid FROM nm_permissions_players WHERE name LIKE 'Msg%')",
            "DELETE FROM nm_permissions_playergroups WHERE playeruuid IN (SELECT uuid FROM nm_permissions_players WHERE name LIKE 'Msg%')",
            "DELETE FROM nm_permissions_groupperms WHERE groupid IN (SELECT id FROM nm_permissions_groups WHERE name = 'msgstaff')",
            "DELETE FROM nm_permissions_groups WHERE name = 'msgstaff'",
            "DELETE FROM nm_punishments WHERE reason LIKE 'Msg %'",
            "DELETE FROM nm_tags WHERE name = 'msgtag'",
            "UPDATE nm_player_settings SET msg = 1, socialspy = 0 WHERE uuid IN (SELECT uuid FROM nm_players WHERE username LIKE 'Msg%')",
            tolerant = true,
        )
        // Values both proxies start with; the commands typed below (msg, r, sc, ac, cc, announce,
        // chatlock, helpop, gkick, gunban) must be enabled and carry these aliases, and
        // setting_msg_target_restriction is global for messages that go to a player on the other
        // proxy.
        ProxyHarness.setValues(
            mapOf(
                "module_permissions_bungee" to "1", "module_helpop" to "1", "module_punishments" to "1", "module_servermanager" to "0",
                "maintenance_enabled" to "0", "module_antispam" to "0", "module_anticaps" to "0", "module_antiad" to "0", "module_filter" to "0",
                "setting_msg_target_restriction" to "global", "command_msg_enabled" to "1", "command_msg" to "msg, tell, w, whisper",
                "command_reply" to "reply, r", "command_staffchat_enabled" to "1", "command_staffchat" to "staffchat, sc",
                "command_adminchat_enabled" to "1", "command_adminchat" to "adminchat, ac", "command_clearchat_enabled" to "1",
                "command_clearchat" to "clearchat, cc", "command_chatlock_enabled" to "1", "command_chatlock" to "chatlock, lockchat",
                "command_announcement_enabled" to "1", "command_announcement" to "announce, announcement", "command_helpop" to "helpop",
                "command_gkick" to "gkick", "command_gban" to "gban", "command_gunban" to "gunban",
            )
        )
        a = InJvmProxy(dir, "msga", "REDIS")
        b = ProxyProcess(dir, "msgb", "REDIS")
        // msgb defines both servers before msga defines msglobby and joins MsgAlice with every
        // permission; msgb's own players join only after that.
        b.runAndSettle("server msglobby", "server msggames")
        a.run("server msglobby", "join MsgAlice", "console nmperms user MsgAlice add *")
        // MsgFay joins and quits at once, so she is known to the network while offline for the
        // unban test. MsgCarl is given only networkmanager.command.msg, which makes him the player
        // who must not see staff or admin lines.
        b.runAndSettle(
            "join MsgBob", "join MsgCarl", "join MsgErin", "join MsgFay", "quit MsgFay",
            "console nmperms user MsgBob add *", "console nmperms user MsgCarl add networkmanager.command.msg", "wait 300",
        )
    }

    @AfterAll
    fun stop() {
        // Process first, then the in-JVM proxy, each only if setup got far enough to assign it.
        if (::b.isInitialized) b.close()
        if (::a.isInitialized) a.close()
    }

    @Test
    fun `execute all runs the console command on the other proxy too`() {
        // The command is typed on msga's console, but its value line is awaited in msgb's output,
        // so it only passes if the command was carried over.
        sendAndAwait("console execute all nm test value module_helpop", "[console] module_helpop: 1")
    }

    @Test
    fun `admin chat reaches the admins of the other proxy`() {
        val lines = sendAndAwait("cmd MsgAlice adminchat msg admins only", "[MsgBob] [AdminChat] MsgAlice: msg admins only")
        // MsgCarl lacks admin rights, so none of his lines up to MsgBob's may carry the text.
        assertFalse(lines.any { it.startsWith("[MsgCarl]") && "msg admins only" in it }, text(lines))
    }

    @Test
    fun `staff chat reaches the staff of the other proxy`() {
        val lines = sendAndAwait("cmd MsgAlice staffchat msg staff only", "[MsgBob] [StaffChat] MsgAlice: msg staff only")
        assertFalse(lines.any { it.startsWith("[MsgCarl]") && "msg staff only" in it }, text(lines))
    }

    @Test
    fun `a private message reaches the other proxy and the reply comes back`() {
        sendAndAwait("cmd MsgAlice msg MsgBob hello bob", "[MsgBob] [MsgAlice -> me] hello bob")
        val from = a.output.size
        // The reply is typed on msgb as r, so msgb must have recorded MsgAlice as MsgBob's partner
        // from the message that came over.
        b.run("cmd MsgBob r hi alice")
        assertTrue("[MsgAlice] [MsgBob -> me] hi alice" in a.await(from, "[MsgAlice] [MsgBob -> me] hi alice"), text(a.output))
    }

    @Test
    fun `clear chat clears the other proxy's players, bypass players only get the notice`() {
        val lines = sendAndAwait("cmd MsgAlice clearchat", "[MsgCarl] The chat has been cleared.")
        // A player without bypass gets at least 100 empty lines, which show in the output as the
        // bare prefix "[MsgCarl] ".
        assertTrue(lines.count { it == "[MsgCarl] " } >= 100, text(lines))
        // MsgBob, with every permission, gets the notice but not a single blank line.
        assertTrue("[MsgBob] The chat has been cleared." in lines && "[MsgBob] " !in lines, text(lines))
    }

    @Test
    fun `an announcement reaches the players of the other proxy`() {
        val lines = sendAndAwait("cmd MsgAlice announce chat global !Msg network news", "[MsgCarl] Msg network news")
        assertTrue("[MsgBob] Msg network news" in lines, text(lines))
    }

    @Test
    fun `chat lock locks the chat on the other proxy`() {
        sendAndAwait("cmd MsgAlice chatlock", "[MsgCarl] The chat has been locked by MsgAlice.")
        // This form makes MsgCarl chat on msgb itself, so the refusal proves the lock set on msga
        // is in force there; after the unlock the same chat reaches MsgBob.
        sendAndAwait("[MsgCarl] The chat is locked right now.") { b.run("chat MsgCarl may i talk") }
        sendAndAwait("cmd MsgAlice chatlock", "[MsgCarl] The chat has been unlocked by MsgAlice.")
        sendAndAwait("[MsgBob] MsgCarl: may i talk") { b.run("chat MsgCarl may i talk") }
    }

    @Test
    fun `a helpop request alerts the staff of the other proxy`() {
        val lines = sendAndAwait("cmd MsgAlice helpop msg need help", "[MsgBob] [HelpOP] MsgAlice (msglobby): msg need help")
        assertFalse(lines.any { it.startsWith("[MsgCarl]") && "need help" in it }, text(lines))
    }

    @Test
    fun `a private-message toggle is known on the other proxy`() {
        // The toggle is set on msga, and retry repeats MsgCarl's message on msgb until the
        // disabled notice arrives; finally toggles it back, so later tests can message MsgAlice.
        a.run("cmd MsgAlice msgtoggle")
        try {
            assertTrue("[MsgCarl] MsgAlice has private messages disabled." in b.retry("cmd MsgCarl msg MsgAlice psst", "[MsgCarl] MsgAlice has private messages disabled."))
        } finally {
            a.run("cmd MsgAlice msgtoggle")
        }
    }

    @Test
    fun `a player joining the other proxy is loaded here and unloaded when he quits there`() {
        // msga's own player cache, read in this JVM; MsgDan must be unknown to it until he joins
        // msgb.
        val players = NetworkManagerProvider.get().cacheManager.cachedPlayers
        assertNull(players.getIfLoaded(uuid("MsgDan")))
        b.runAndSettle("join MsgDan")
        awaitTrue { players.getIfLoaded(uuid("MsgDan")) != null }
        // A message to MsgDan shows that msga can route to a player it only learned of through
        // messaging.
        sendAndAwait("cmd MsgAlice msg MsgDan hi dan", "[MsgDan] [MsgAlice -> me] hi dan")
        b.runAndSettle("quit MsgDan")
        awaitTrue { players.getIfLoaded(uuid("MsgDan")) == null }
    }

    @Test
    fun `a punishment is applied and alerted on the other proxy`() {
        val lines = sendAndAwait("console gkick MsgErin Msg go away", "[MsgErin] disconnected: You have been kicked from the network")
        assertTrue(lines.any { it.startsWith("[MsgBob] [Punishments]") && "MsgErin" in it && "Msg go away" in it }, text(lines))
    }

    @Test
    fun `an unban makes the other proxy reload its punishments`() {
        // The punishment row for MsgFay is written straight to the database, so both proxies are
        // told to reload before msgb is expected to refuse her.
        sql("INSERT INTO nm_punishments(type, uuid, punisher, time, end, ip, reason, active) VALUES (1, '${uuid("MsgFay")}', 'f78a4d8d-d51b-4b39-98a3-230f2de0c670', 0, -1, '127.0.0.1', 'Msg banned', 1)")
        a.runAndSettle("console nm reload punishments")
        b.runAndSettle("console nm reload punishments")
        // joins quits MsgFay again whenever she gets in, so awaitTrue may try several times
        // without leaving her online.
        awaitTrue { !joins("MsgFay") }
        // The unban runs only on msga; msgb letting MsgFay in afterwards shows that it reloaded
        // its punishments.
        a.runAndSettle("console gunban MsgFay Msg forgiven")
        awaitTrue { joins("MsgFay") }
    }

    /** Whether the player can join proxy msgb (and then leaves again). */
    private fun joins(name: String): Boolean = b.runAndSettle("join $name").none { it.startsWith("[$name] disconnected:") }
        .also { if (it) b.runAndSettle("quit $name") }

    @Test
    fun `permission changes are reloaded on the other proxy`() {
        // Each step grants through msga or the database, then retries the command on msgb until
        // the new permission counts there.
        a.run("console nmperms user MsgCarl add networkmanager.about")
        b.retry("cmd MsgCarl nm about", "[MsgCarl] Developers » ExampleDev")

        // Group path: msgstaff is created and MsgCarl added to it before the group gets the
        // permission.
        a.run("console nmperms group msgstaff create", "console nmperms user MsgCarl addgroup msgstaff", "wait 300",
            "console nmperms group msgstaff add networkmanager.test.database")
        b.retry("cmd MsgCarl nm test database", "[MsgCarl] » Your database connection is fine.")

        // Written to the database without any command, so only the ReloadPermissionPlayers message
        // sent from msga's handler with msga's server id can make msgb pick it up.
        sql("INSERT INTO nm_permissions_playerperms(playeruuid, permission) VALUES ('${uuid("MsgCarl")}', 'networkmanager.test.value')")
        send(ReloadPermissionPlayersMessageHandler::class.java, NMVelocityPlugin.INSTANCE.bootstrap.serverId)
        b.retry("cmd MsgCarl nm test value module_helpop", "[MsgCarl] module_helpop: 1")
    }

    @Test
    fun `a reload-player request makes the other proxy store its copy of the player`() {
        // The nickname is changed in the database only; the ReloadPlayer request for MsgCarl makes
        // msgb store its own copy, which overwrites the stale value.
        sql("UPDATE nm_players SET nickname = 'MsgStale' WHERE uuid = '${uuid("MsgCarl")}'")
        send(ReloadPlayerMessageHandler::class.java, PlayerLoadUnloadData(uuid("MsgCarl"), NMVelocityPlugin.INSTANCE.bootstrap.serverId))
        val deadline = System.currentTimeMillis() + 10000
        // Polls every 100 ms for up to 10 seconds; assertNull then fails if the stale nickname is
        // still there.
        while (nickname("MsgCarl") == "MsgStale" && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertNull(nickname("MsgCarl"))
    }

    @Test
    fun `staff notifications of a backend reach the staff of the other proxy`() {
        // First a plain notice from a backend named msglobby; the &c colour code is not part of
        // the line msgb prints.
        sendAndAwait("[MsgBob] Msg backend alert") { send(NotifyStaffMessageHandler::class.java, MessageData("msglobby", "&cMsg backend alert")) }
        val data = TranslatableMessageData(Message.CLEARCHAT_GLOBAL.key, "all", listOf("networkmanager.staff"), mutableMapOf(), false)
        // A translatable clear-chat notice for holders of networkmanager.staff: the console and
        // MsgBob get it, and MsgCarl, without that permission, does not.
        val lines = sendAndAwait("[MsgBob] The chat has been cleared.") { send(NotifyStaffTranslatableMessageHandler::class.java, data) }
        assertTrue("[console] The chat has been cleared." in lines && "[MsgCarl] The chat has been cleared." !in lines, text(lines))
    }

    @Test
    fun `a backend's connect request moves the player on the other proxy`() {
        // The first request moves MsgCarl to msggames. After the pause the same request must be
        // refused as already connected, which proves the move happened.
        send(PlayerConnectServerMessageHandler::class.java, PlayerConnectServerData(uuid("MsgCarl"), "msggames"))
        Thread.sleep(500)
        sendAndAwait("[MsgCarl] You are already connected to msggames!") {
            send(PlayerConnectServerMessageHandler::class.java, PlayerConnectServerData(uuid("MsgCarl"), "msggames"))
        }
        // Puts MsgCarl back on msglobby for the other tests.
        b.runAndSettle("switch MsgCarl msglobby")
    }

    @Test
    fun `tag changes of another server are taken into the cache`() {
        val tags = NetworkManagerProvider.get().cacheManager.cachedTags
        // The row goes into the database first and its generated id is read back, because getTag
        // looks the cache entry up by that id.
        sql("INSERT INTO nm_tags(name, tag, description, server) VALUES ('msgtag', '<red>[Msg]', '', 'all')")
        val id = db().use { c -> c.createStatement().executeQuery("SELECT id FROM nm_tags WHERE name = 'msgtag'").use { it.next(); it.getInt(1) } }
        val tag = NMTag(id, "msgtag", "<red>[Msg]", "", "all")
        // The create and the later delete appear to come from a server msgbackend, published
        // straight onto Redis rather than sent by a proxy.
        publish("tagsmessagehandler", TagsData("msgbackend", DataAction.CREATE, tag))
        awaitTrue { tags.getTag(id) != null }
        publish("tagsmessagehandler", TagsData("msgbackend", DataAction.DELETE, tag))
        awaitTrue { tags.getTag(id) == null }
    }

    @Test
    fun `the messaging test is answered by the other proxy`() {
        val fromA = a.output.size
        val fromB = b.output.size
        a.run("console nm test messaging")
        // Each proxy answers the other's test: msgb reports data from msga by Console, and msga
        // reports data from msgb.
        assertTrue("[console] Received messaging test data from msga by Console!" in b.await(fromB, "[console] Received messaging test data from msga by Console!"))
        assertTrue("[console] Received messaging test data from msgb!" in a.await(fromA, "[console] Received messaging test data from msgb!"), text(a.output.drop(fromA)))
    }

    /** Proxy msga runs the action (or sends); returns what msgb printed until the expected line. */
    private fun sendAndAwait(action: String, expected: String) = sendAndAwait(expected) { a.run(action) }

    private fun sendAndAwait(expected: String, send: () -> Unit): List<String> {
        // Marks msgb's output before the action so await sees only new lines; the returned lines
        // are what the callers check further.
        val from = b.output.size
        send()
        return b.await(from, expected).also { assertTrue(expected in it, text(it)) }
    }

    /** The payload sent by proxy msga through the handler registered there. */
    private fun <T, H : MessagingHandler<T>> send(handler: Class<H>, data: T) = MessagingServiceManager.getInstance().getHandler(handler)!!.send(data)

    /** The payload as another server of the network publishes it. */
    private fun publish(route: String, data: Any) {
        Jedis("127.0.0.1", 6379).use { it.publish("nm:main", route + "_" + MessagingServiceManager.gson.toJson(data)) }
    }

    /** Runs the action again until the line is printed (the change it waits for travels between proxies). */
    private fun NetworkProxy.retry(action: String, line: String): List<String> {
        // Up to 30 runs 300 ms apart. The action is repeated because an early run may come before
        // the change has reached this proxy; gives up with everything printed since the mark.
        val from = output.size
        repeat(30) {
            run(action)
            Thread.sleep(300)
            if (line in output.drop(from)) return output.drop(from)
        }
        throw AssertionError("no '$line' in\n" + text(output.drop(from)))
    }

    private fun awaitTrue(condition: () -> Boolean) {
        // Polls every 100 ms for up to 10 seconds, then asserts once more, so a condition that
        // turns true at the deadline still passes.
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(condition())
    }

    private fun nickname(name: String): String? = db().use { c ->
        c.createStatement().executeQuery("SELECT nickname FROM nm_players WHERE uuid = '${uuid(name)}'").use { it.next(); it.getString(1) }
    }

    /** Tolerant: the clean-up at the start finds no tables in a fresh database. */
    private fun sql(vararg statements: String, tolerant: Boolean = false) = db().use { c ->
        statements.forEach { if (tolerant) runCatching { c.createStatement().execute(it) } else c.createStatement().execute(it) }
    }

    /** Through the driver itself: a started plugin takes it out of DriverManager. */
    private fun db() = Driver().connect("jdbc:mariadb://127.0.0.1:3306/${ProxyHarness.database}", Properties().apply { put("user", "root") })

    private fun text(lines: List<String>) = lines.joinToString("\n")
}
