/*
 * Starts one proxy with filters, anti-caps, anti-spam, anti-ad, command blocker, chat lock,
 * command spy, admin, staff and party chat all enabled, seeds filter words and blocked commands as
 * table rows, then drives chat and commands through the harness and checks both the printed lines
 * and the chat and command log tables. The setup order matters: rows are inserted before the
 * reloads that read them, and players join before they are given permissions. All tests share the
 * same players and proxy, so a test that depends on a table filters out what other tests may have
 * added. Cleanup runs both before the start and after the close.
 */
package nl.rensavik.networkmanager.events

import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.lib.mariadb.Driver
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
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
 * Jobs 58 to 61: the chat pipeline (mute, chat lock, admin/staff chat and party shortcuts, the
 * public-chat filter, the chat log), admin and staff chat delivery with their filters, the spam
 * check of private messages and the command pipeline (mute blacklist, chat-lock commands, command
 * blocker, command spy, command log). Players get their permissions through the plugin's own
 * /nmperms; filter words and blocked commands are rows as the web panel writes them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatEventsTest {
    /**
     * Shared by every test; set in start.
     */
    private lateinit var h: ProxyHarness
    /**
     * The players whose rows forget deletes by offline UUID; each test uses its own subset.
     */
    private val players = listOf("EvcStaff", "EvcBob", "EvcCarol", "EvcMuted", "EvcSpam", "EvcPc")

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Runs before the harness exists, so leftovers from an aborted run are gone before anyone
        // joins.
        forget()
        // Key values below: a message is spam at its third similar copy unless it matches ^gg$,
        // caps are lowered above 60 percent, the antiad whitelist lets one host through, admin
        // chat is swear-filtered while staff chat is not, and party chat skips the caps check.
        h = ProxyHarness(dir, mapOf(
            "module_permissions_bungee" to "1", "module_punishments" to "1", "module_party" to "1", "module_servermanager" to "0", "maintenance_enabled" to "0",
            "module_filter" to "1", "module_anticaps" to "1", "module_antispam" to "1", "module_antiad" to "1",
            "module_commandblocker" to "1", "command_chatlock_enabled" to "1", "command_commandspy_enabled" to "1",
            "command_adminchat_enabled" to "1", "command_staffchat_enabled" to "1", "command_msg_enabled" to "1",
            "setting_adminchat_shortcut" to "!", "setting_staffchat_shortcut" to "@", "setting_antiswear_adminchat" to "1",
            "setting_antiswear_staffchat" to "0", "setting_antiswear_party" to "1", "setting_anticaps_party" to "0", "setting_filter_default_replacement" to "disabled",
            "setting_anticaps_percent" to "60", "setting_anticaps_whitelist" to "", "setting_anticaps_lowercase_caps" to "1", "setting_antiad_whitelist" to "yourserverip.net",
            "setting_antispam_cooldown" to "0", "setting_antispam_similarity_message_count" to "3",
            "setting_antispam_similarity_whitelist" to "^gg$", "setting_punishments_mute_command_blacklist" to "/msg,/tell",
            "setting_chatlock_disabled_commands" to "/msg, /tell", "setting_commandspy_ignore" to "/login, /register",
            "setting_command_log_ignore_commands" to "/login, /register",
        ))
        // evdarn has a replacement and is rewritten; evheck has NULL and, with the default
        // replacement "disabled", the message is refused instead. /evgm uses the default block
        // message, /evspawn a custom one where %command% becomes the typed command.
        sql("INSERT INTO nm_filter(name, word, replacement) VALUES ('evc1', 'evdarn', 'ev***'), ('evc2', 'evheck', NULL)",
            "INSERT INTO nm_blockedcommands(name, command, customMessage) VALUES ('evc1', '/evgm', NULL), ('evc2', '/evspawn', '<red>No %command% here')")
        // The reloads come after the inserts so the plugin reads the seeded rows.
        h.run("server evclobby", "server evcgame", "console nm reload filter", "console nm reload commandblocker")
        players.forEach { h.run("join $it evclobby") }
        // EvcStaff gets everything and so bypasses the chat lock and sees command spy; the others
        // get only what their test needs; the wait lets the grants take effect.
        h.run("console nmperms user EvcStaff add *",
            "console nmperms user EvcBob add networkmanager.command.party.*", "console nmperms user EvcBob add networkmanager.party.chat.shortcut",
            "console nmperms user EvcCarol add networkmanager.adminchat.shortcut", "console nmperms user EvcCarol add networkmanager.command.adminchat",
            "console nmperms user EvcCarol add networkmanager.staffchat.shortcut", "console nmperms user EvcCarol add networkmanager.command.staffchat",
            "console nmperms user EvcSpam add networkmanager.command.msg",
            "console nmperms user EvcPc add networkmanager.command.party.*", "console nmperms user EvcPc add networkmanager.command.partychat", "console nmperms user EvcMuted add networkmanager.command.msg", "wait 500")
    }

    @AfterAll
    fun stop() {
        // Cleanup runs before close.
        forget()
        h.close()
    }

    /** What earlier runs left of these players, their punishments, filter words and blocked commands. */
    private fun forget() {
        // Quotes each UUID and joins them with ", ", giving e.g. 'a', 'b' for the IN lists below.
        val uuids = players.joinToString { "'${uuid(it)}'" }
        // With ignoreErrors each statement's failure is swallowed on its own, so one failing
        // DELETE does not stop the rest.
        sql("DELETE FROM nm_player_settings WHERE uuid IN ($uuids)", "DELETE FROM nm_players WHERE uuid IN ($uuids)",
            "DELETE FROM nm_punishments WHERE uuid IN ($uuids)", "DELETE FROM nm_chat WHERE uuid IN ($uuids)",
            "DELETE FROM nm_command_log WHERE uuid IN ($uuids)",
            "DELETE FROM nm_filter WHERE name LIKE 'evc%'", "DELETE FROM nm_blockedcommands WHERE name LIKE 'evc%'", ignoreErrors = true)
    }

    @Test
    fun `a muted player's chat and blacklisted commands are cancelled, a chat lock holds back all but staff`() {
        // The wait lets the mute take effect before EvcMuted tries to talk.
        h.run("console gmute EvcMuted evMuted", "wait 300")
        // Both the chat and /msg (on the mute command blacklist) are refused, which is why exactly
        // two mute notices are expected.
        val muted = h.run("chat EvcMuted can you hear me", "cmd EvcMuted msg EvcStaff psst")
        // The lock is switched on and off inside one batch; /msg is among the chat-lock commands,
        // so EvcSpam's message is held back, while EvcStaff's chat still goes through.
        val locked = h.run("console chatlock", "chat EvcBob anyone here", "cmd EvcSpam msg EvcStaff locked out", "chat EvcStaff staff may talk", "console chatlock")

        assertEquals(2, muted.count { it.startsWith("[EvcMuted] You are muted on the network. Reason: evMuted") }, muted.joinToString("\n"))
        assertTrue(muted.none { it.contains("can you hear me") || it.contains("psst") }, muted.joinToString("\n"))
        assertTrue("[EvcBob] The chat is locked right now." in locked && "[EvcSpam] The chat is locked right now." in locked, locked.joinToString("\n"))
        assertTrue(locked.none { it.contains("anyone here") || it.contains("locked out") }, locked.joinToString("\n"))
        assertTrue("[EvcBob] EvcStaff: staff may talk" in locked, locked.joinToString("\n"))
    }

    @Test
    fun `the public chat filter replaces or blocks words, lowers caps and drops adverts, allowed chat is logged`() {
        // The reload comes last in the batch, and the chat-log assertion below is read only after
        // it.
        val lines = h.run("chat EvcBob you evdarn fool", "chat EvcBob what the evheck", "chat EvcBob THIS IS LOUD", "chat EvcBob visit evsite.com now",
            "chat EvcBob visit yourserverip.net now", "console nm reload chat")

        // Traced: "evdarn" becomes "ev***"; the evheck message is refused; "THIS IS LOUD" is all
        // caps, above 60 percent, and becomes "This is loud"; evsite.com is dropped as an advert;
        // the whitelisted host passes unchanged.
        assertEquals(listOf("you ev*** fool", "This is loud", "visit yourserverip.net now"), publicChat(lines, "EvcBob"), lines.joinToString("\n"))
        assertTrue("[EvcBob] Please watch your language! (evheck)" in lines, lines.joinToString("\n"))
        assertTrue("[EvcBob] Please do not use so many capital letters!" in lines, lines.joinToString("\n"))
        assertTrue("[EvcBob] Advertising is not allowed on this server!" in lines, lines.joinToString("\n"))
        // The type 1 log rows must match exactly what reached public chat, so refused messages are
        // not logged.
        assertEquals(listOf("you ev*** fool", "This is loud", "visit yourserverip.net now"), chatLog("EvcBob", 1))
    }

    @Test
    fun `admin and staff chat shortcuts and party chat leave public chat, admin chat has its swear filter, party chat its own caps setting`() {
        // Another plugin exempts a message from the filters by cancelling its FilterEvent.
        val exempt = NMVelocityPlugin.INSTANCE.eventBus.subscribe(FilterEvent::class.java, { if (it.message.startsWith("exempt")) it.isCancelled = true })
        // Traced: "!you evdarn admins" is admin chat and filtered; "!what evheck" is refused;
        // "!exempt evheck" skips the filter through the cancelled event; "@evdarn staff" is staff
        // chat and unfiltered; a bare "!" has no text and goes public; "#PARTY TIME" is party chat
        // and keeps its caps.
        val lines = h.run("chat EvcCarol !you evdarn admins", "chat EvcCarol !what evheck", "chat EvcCarol !exempt evheck", "chat EvcCarol @evdarn staff", "chat EvcCarol !",
            "cmd EvcBob party invite EvcStaff", "cmd EvcStaff party join EvcBob", "chat EvcBob #PARTY TIME", "console nm reload chat")
        // Unsubscribing right after the run keeps the exemption out of every other test.
        NMVelocityPlugin.INSTANCE.eventBus.unsubscribe(exempt)

        assertEquals(listOf("you ev*** admins", "exempt evheck"), lines.filter { it.startsWith("[EvcStaff] [AdminChat] EvcCarol: ") }.map { it.substringAfter(": ") })
        assertTrue("[EvcStaff] [StaffChat] EvcCarol: evdarn staff" in lines, lines.joinToString("\n"))
        // Only the shortcut: nothing to send to admin chat, so it is public chat.
        assertEquals(listOf("!"), publicChat(lines, "EvcCarol"), lines.joinToString("\n"))
        assertTrue("[EvcStaff] Party » EvcBob: PARTY TIME" in lines, lines.joinToString("\n"))
        assertEquals(emptyList<String>(), publicChat(lines, "EvcBob"), lines.joinToString("\n"))
        // Type 6 holds only the two admin-chat messages that were delivered, the exempt one
        // included.
        assertEquals(listOf("you ev*** admins", "exempt evheck"), chatLog("EvcCarol", 6))
    }

    @Test
    fun `a private message repeated three times is held back as spam, whitelisted ones are not`() {
        // With a zero cooldown only similarity counts: the third "buy my stuff" is held back,
        // while every "gg" matches the whitelist pattern and is delivered.
        val lines = h.run("cmd EvcSpam msg EvcStaff buy my stuff", "cmd EvcSpam msg EvcStaff buy my stuff", "cmd EvcSpam msg EvcStaff buy my stuff",
            "cmd EvcSpam msg EvcStaff gg", "cmd EvcSpam msg EvcStaff gg", "cmd EvcSpam msg EvcStaff gg")

        assertEquals(2, lines.count { it == "[EvcStaff] [EvcSpam -> me] buy my stuff" }, lines.joinToString("\n"))
        assertTrue("[EvcSpam] Please do not spam the chat!" in lines, lines.joinToString("\n"))
        assertEquals(3, lines.count { it == "[EvcStaff] [EvcSpam -> me] gg" }, lines.joinToString("\n"))
    }

    @Test
    fun `blocked commands are refused, command spies see the others except ignored ones, and the command log keeps them`() {
        // Turns command spy on for EvcStaff, then runs two blocked commands, one plain one and one
        // on the spy and log ignore lists; the reload precedes the log query.
        val lines = h.run("cmd EvcStaff commandspy", "cmd EvcBob evgm creative", "cmd EvcBob evspawn", "cmd EvcBob evhome", "cmd EvcBob login secret",
            "console nm reload commandlog")

        assertTrue("[EvcBob] The command /evgm creative is blocked." in lines, lines.joinToString("\n"))
        assertTrue("[EvcBob] No /evspawn here" in lines, lines.joinToString("\n"))
        assertTrue("[EvcStaff] [CommandSpy] EvcBob (evclobby): /evhome" in lines, lines.joinToString("\n"))
        // No line may mention /login, and the only spy line for an /ev command may be the one for
        // /evhome.
        assertTrue(lines.none { it.contains("/login") || it.startsWith("[EvcStaff] [CommandSpy] EvcBob (evclobby): /ev") && !it.endsWith("/evhome") }, lines.joinToString("\n"))
        // Party commands are dropped because EvcBob also runs them in another test; blocked and
        // ignored commands must not be in the log.
        assertEquals(listOf("/evhome"), query("SELECT command FROM nm_command_log WHERE uuid = ? ORDER BY id", uuid("EvcBob")).filter { !it.startsWith("/party") })
    }

    @Test
    fun `party chat mode is switched off at a server switch once its permission is gone`() {
        h.run("cmd EvcPc party invite EvcSpam")
        // Party chat is enabled while the permission is still held, then the permission is
        // removed; the wait lets the removal take effect.
        val toggled = h.run("cmd EvcPc partychat", "console nmperms user EvcPc remove networkmanager.command.partychat", "wait 500")
        // Two switches in one batch yet exactly one line is expected, so the mode is turned off at
        // the first switch and nothing is said at the second.
        val switched = h.run("switch EvcPc evcgame", "switch EvcPc evclobby")

        assertTrue("[EvcPc] Party chat has been enabled." in toggled, toggled.joinToString("\n"))
        assertEquals(listOf("[EvcPc] Party chat has been disabled."), switched, switched.joinToString("\n"))
    }

    /** What reached public chat from this sender, as the staff member saw it. */
    private fun publicChat(lines: List<String>, sender: String) = lines.filter { it.startsWith("[EvcStaff] $sender: ") }.map { it.substringAfter(": ") }

    /**
     * The type is written into the SQL; only the UUID is bound.
     */
    private fun chatLog(name: String, type: Int) = query("SELECT message FROM nm_chat WHERE uuid = ? AND type = $type ORDER BY id", uuid(name))

    private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()

    /** The started plugin takes its JDBC driver out of DriverManager, so the driver is asked directly. */
    private fun db() = Driver().connect("jdbc:mariadb://127.0.0.1:3306/${ProxyHarness.database}?user=root&password=", Properties())

    /**
     * One Statement runs the statements in the given order.
     */
    private fun sql(vararg statements: String, ignoreErrors: Boolean = false) = db().use { c ->
        c.createStatement().use { s -> statements.forEach { if (ignoreErrors) runCatching { s.execute(it) } else s.execute(it) } }
    }

    /**
     * Binds a single string parameter and collects the first column of each row.
     */
    private fun query(sql: String, param: String): List<String> = db().use { c ->
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, param)
            ps.executeQuery().use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() }
        }
    }
}
