/*
 * Starts the plugin once for the whole class in a temporary directory, with the modules and
 * commands the tests use switched on through nm_values, then types console and player lines and
 * checks the printed output, the players' state and the database rows. The PER_CLASS lifecycle
 * lets @BeforeAll and @AfterAll be instance methods, so every test shares the one harness h and
 * the same two players. Tests that disconnect or move players put them back through rejoin or a
 * switch, so the next test finds AdmAlice on admhub and AdmBob on admgames again. The sql, count
 * and value helpers each open their own connection through ProxyHarness.connection.
 */
package nl.rensavik.networkmanager.commands.admin

import com.velocitypowered.proxy.standin.StandInPlayer
import com.velocitypowered.proxy.standin.StandInServer
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The admin commands typed on the started plugin: two servers registered through /servermanager
 * (group admhub holds admhub, group admgames holds admgames), AdmAlice on admhub, AdmBob on
 * admgames.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminCommandsTest {
    /**
     * Set in start from the class's temporary directory; the plugin data and the filter word file
     * live under it.
     */
    private lateinit var dir: Path
    private lateinit var h: ProxyHarness
    /**
     * The same path ProxyHarness hands its runner, so tests can read files the plugin writes, such
     * as the exports folder.
     */
    private val dataDir: Path get() = dir.resolve("plugins").resolve("networkmanager")

    @BeforeAll
    fun start(@TempDir tempDir: Path) {
        dir = tempDir
        // The database outlives a run, so rows a previous run left behind are removed first.
        // Language messages are deleted before their languages because they are found through the
        // join on the language rows; deleting the languages first would leave the messages
        // unmatched. Resetting language to 1 undoes the switch the language test makes.
        sql(
            "DELETE FROM nm_servers WHERE servername IN ('admhub', 'admgames')",
            "DELETE FROM nm_server_groups WHERE groupname IN ('admhub', 'admgames')",
            "DELETE FROM nm_filter WHERE name LIKE 'admword%'",
            "DELETE FROM nm_announcements WHERE message LIKE 'Adm %'",
            "DELETE FROM nm_punishments WHERE reason = 'Adm litebans ban'",
            "UPDATE nm_players SET language = 1 WHERE username LIKE 'Adm%'",
            "DELETE m FROM nm_language_messages m JOIN nm_languages l ON m.language_id = l.id WHERE l.name IN ('AdmDutch', 'AdmShort')",
            "DELETE FROM nm_languages WHERE name IN ('AdmDutch', 'AdmShort')",
            "DROP TABLE IF EXISTS litebans_bans, litebans_mutes, litebans_warnings, litebans_kicks",
            "DELETE FROM nm_permissions_playerperms WHERE playeruuid IN (SELECT uuid FROM nm_permissions_players WHERE name LIKE 'Adm%')",
            "DELETE FROM nm_accounts WHERE username LIKE 'admweb%'",
        )
        // The status check interval of 1 lets the new servers show as online soon, and admhub is
        // the forced login group. The announce and sm aliases set here are the ones the test lines
        // type.
        h = ProxyHarness(
            dir, mapOf(
                "module_servermanager" to "1", "module_announcements" to "1", "module_permissions_bungee" to "1",
                "setting_servermanager_status_check_interval" to "1", "setting_servermanager_logingroup" to "admhub",
                "setting_servermanager_force_logingroup" to "1", "maintenance_enabled" to "0",
                "command_gtps_enabled" to "1", "command_maintenance_enabled" to "1", "command_lockdown_enabled" to "1",
                "command_announcement_enabled" to "1", "command_language_enabled" to "1",
                "command_announcement" to "announce, announcement", "command_servermanager" to "servermanager, sm",
            )
        )
        // Servers and groups are created before anyone joins, then a pause follows. AdmBob is
        // switched to admgames afterwards so the two players sit on different servers, which the
        // targeted messages, the lockdown and the announcements rely on.
        h.run(
            "console sm server create admhub 127.0.0.1 25611 --reload",
            "console sm server create admgames 127.0.0.1 25612 --reload",
            "console sm group create admhub", "console sm group addserver admhub admhub",
            "console sm group create admgames", "console sm group addserver admgames admgames",
            "wait 2500", "join AdmAlice", "join AdmBob", "switch AdmBob admgames",
        )
    }

    @AfterAll
    fun stop() {
        // Closed first so the plugin no longer uses the litebans tables when they are dropped; the
        // values below are written afterwards, with no plugin running.
        h.close()
        sql("DROP TABLE IF EXISTS litebans_bans, litebans_mutes, litebans_warnings, litebans_kicks")
        // Back to the defaults, for the test classes that run next on the same database.
        ProxyHarness.setValues(
            mapOf(
                "module_servermanager" to "0", "module_announcements" to "0", "setting_servermanager_status_check_interval" to "10",
                "setting_servermanager_logingroup" to "lobby", "setting_servermanager_force_logingroup" to "0",
            )
        )
    }

    @Test
    fun `networkmanager reload, sendmessage and extensions list answer`() {
        // The waits give the asynchronous reload time to print before the next line runs.
        val lines = h.run(
            "console nm reload values", "wait 300", "console nm reload nosuchmodule", "wait 300",
            "console nm sendmessage AdmBob --broadcast <green>games only", "console nm sendmessage Nobody hi",
            "console nm extensions list",
        )
        assertTrue("[console] | Successfully reloaded the values module!" in lines, text(lines))
        assertTrue("[console] | Unknown module nosuchmodule!" in lines, text(lines))
        // Only AdmBob may see the text, and the <green> tag must not appear in it, so the markup
        // is parsed and not printed as written.
        assertTrue("[AdmBob] games only" in lines && "[AdmAlice] games only" !in lines, text(lines))
        // An unknown player is rejected by argument parsing, before the command body runs.
        assertTrue("[console] Invalid command argument: No player found for input 'Nobody'." in lines, text(lines))
        assertTrue("[console] Extensions (0) » None" in lines, text(lines))
    }

    @Test
    fun `networkmanager test checks database, messaging and values`() {
        // The test value lines read nm_values; admnosuch has no row, so it gives the not-found
        // answer.
        val lines = h.run("console nm test database", "console nm test messaging", "console nm test value module_servermanager", "console nm test value admnosuch")
        assertTrue("[console] » Your database connection is fine." in lines, text(lines))
        assertTrue("[console] Sent test message using PluginMessaging." in lines, text(lines))
        // The messaging test reaches the admhub backend as a plugin message whose first UTF string
        // starts with the handler name.
        assertTrue(pluginMessages("admhub").any { it.startsWith("testmessagehandler_") }, pluginMessages("admhub").toString())
        assertTrue("[console] module_servermanager: 1" in lines, text(lines))
        assertTrue("[console] Invalid value. Value admnosuch not found!" in lines, text(lines))
    }

    @Test
    fun `filter import stores each line of a file URL once`() {
        val words = dir.resolve("words.txt")
        // admwordone appears twice, so an import that counts and stores each distinct line gives 2
        // and not 3.
        Files.writeString(words, "admwordone\nadmwordtwo\nadmwordone\n")
        val lines = h.run(
            "console nm filter import ${words.toUri()}", "console nm filter import admnotaurl",
            "console nm test filter so admwordtwo here",
        )
        assertTrue("[console] Imported 2 words to the filter." in lines, text(lines))
        // Two rows prove the duplicate line was stored once.
        assertEquals(2, count("SELECT COUNT(*) FROM nm_filter WHERE name LIKE 'admword%'"))
        assertTrue("[console] no protocol: admnotaurl" in lines, text(lines))
        assertTrue("[console] The filter word admwordtwo has been found in your message: so admwordtwo here" in lines, text(lines))
    }

    @Test
    fun `web accounts are managed from the console only`() {
        // The quoted password with a space is taken as one argument.
        val created = h.run("console nm web account create admweb1 \"secret pw\" admwebgroup", "console nm test notification")
        assertTrue("[console] » Successfully created account!" in created, text(created))
        assertTrue("[console] Notification has been sent. You should receive it soon!" in created, text(created))
        // The stored password must start with the BCrypt prefix at cost 10, so it is kept hashed;
        // the test notification lands in the account's notifications column.
        assertEquals(1, count("SELECT COUNT(*) FROM nm_accounts WHERE username = 'admweb1' AND password LIKE '\$2a\$10\$%' AND notifications LIKE '%This is a test notification sent by%'"))
        // Each outcome of the account branch in one run: duplicate create, unknown group, reset,
        // check, list, group list, a delete that works and one that finds nothing.
        val lines = h.run(
            "console nm web account create admweb1 \"x\" admwebgroup",
            "console nm web account setgroup admweb1 admnogroup", "console nm web account reset admweb1 newpw",
            "console nm web account check admweb1", "console nm web account list", "console nm web group list",
            "console nm web account delete admweb1", "console nm web account delete admweb1",
            "console nmperms user AdmAlice add networkmanager.command.web.account.list", "cmd AdmAlice nm web account list",
        )
        assertTrue("[console] » The account admweb1 already exists!" in lines, text(lines))
        assertTrue("[console] » The group admnogroup does not exist!" in lines, text(lines))
        assertTrue("[console] » The password of admweb1 has been reset successfully!" in lines, text(lines))
        assertTrue("[console] >» Username: admweb1, Group: admwebgroup" in lines, text(lines))
        assertTrue("[console] >» Group Name: admwebgroup" in lines, text(lines))
        assertTrue("[console] » Successfully removed admweb1's account!" in lines, text(lines))
        assertTrue("[console] » Could not remove admweb1's account. Account does not exist!" in lines, text(lines))
        // A player is refused even with the permission: the branch takes the console only.
        assertTrue("[AdmAlice] I'm sorry, but you do not have permission to perform this command." in lines, text(lines))
        // The delete earlier in this run leaves no row.
        assertEquals(0, count("SELECT COUNT(*) FROM nm_accounts WHERE username = 'admweb1'"))
    }

    @Test
    fun `execute sends the command to the backends and gtps shows the proxy status`() {
        // admnowhere is neither a server nor the proxy; AdmBob has no gtps permission while the
        // console does.
        val lines = h.run("console execute admgames say hi", "console execute admnowhere say hi", "console gtps", "cmd AdmBob gtps")
        assertTrue("[console] Successfully executed the command: say hi on admgames!" in lines, text(lines))
        // The plugin message to admgames must carry the handler name, the command and the target
        // server.
        assertTrue(pluginMessages("admgames").any { it.startsWith("executecommandhandler_") && "say hi" in it && "admgames" in it })
        assertTrue("[console] Could not find a server or proxy with the name admnowhere!" in lines, text(lines))
        // Only the prefixes are checked because the memory and uptime figures change between runs.
        assertTrue(lines.any { it.startsWith("[console] Max memory:") } && lines.any { it.startsWith("[console] Uptime:") }, text(lines))
        assertTrue("[AdmBob] I'm sorry, but you do not have permission to perform this command." in lines, text(lines))
    }

    @Test
    fun `maintenance mode is stored, kicks players without bypass and shows in the ping`() {
        // maintenance on is typed twice so the second gives the already-enabled answer; the ping
        // in between must show the maintenance text.
        val lines = h.run("console maintenance on", "console maintenance on", "ping", "console maintenance off", "console maintenance status")
        assertTrue("[console] Maintenance mode has been enabled." in lines, text(lines))
        // Neither player has the bypass, so both are disconnected.
        assertTrue("[AdmBob] disconnected: Maintenance" in lines && "[AdmAlice] disconnected: Maintenance" in lines, text(lines))
        assertTrue("[console] Maintenance mode is already enabled." in lines, text(lines))
        assertTrue(lines.any { it.startsWith("[ping] MAINTENANCE MODE") }, text(lines))
        assertTrue("[console] Maintenance mode is disabled." in lines, text(lines))
        // The off state is stored in nm_values, not only in memory.
        assertEquals("0", value("maintenance_enabled"))
        // Both players were disconnected, so both are brought back for the tests that follow.
        rejoin()
    }

    @Test
    fun `lockdown kicks the players of the server until it ends`() {
        // Covers a new lockdown, a repeat, the list with one entry, the end, the empty list and an
        // unknown server.
        val lines = h.run(
            "console lockdown admgames Adm testing", "console lockdown admgames again", "console lockdown list",
            "console lockdown admgames end", "console lockdown list", "console lockdown admnosuch reason",
        )
        assertTrue("[console] The server admgames is now in lockdown." in lines, text(lines))
        // Only the players on admgames are disconnected; AdmAlice on admhub stays.
        assertTrue("[AdmBob] disconnected: The server admgames is in lockdown." in lines && lines.none { it.startsWith("[AdmAlice] disconnected") }, text(lines))
        assertTrue("[console] The server admgames is already in lockdown." in lines, text(lines))
        assertTrue("[console] 1. admgames - Adm testing [Unlock]" in lines, text(lines))
        assertTrue("[console] The lockdown of admgames has been lifted." in lines, text(lines))
        assertTrue("[console] There are no servers in lockdown!" in lines, text(lines))
        assertTrue("[console] Invalid command argument: No server found for input 'admnosuch'." in lines, text(lines))
        // AdmBob was disconnected by the lockdown.
        rejoin()
    }

    @Test
    fun `servermanager edits servers and groups and gsend moves a player into a group`() {
        // setbalancemethod gets an unknown name, and admhub is added a second time to the group it
        // already holds. AdmAlice is given the gsend permission before using it.
        val lines = h.run(
            "console sm server setdisplayname admgames AdmGames", "console sm server info admgames",
            "console sm group setbalancemethod admhub ADMFOO", "console sm group addserver admhub admhub",
            "console nmperms user AdmAlice add networkmanager.command.gsend",
            "cmd AdmAlice gsend AdmBob admhub", "cmd AdmAlice gsend AdmBob admnogroup",
        )
        assertTrue("[console] The display name of server admgames has been set to AdmGames." in lines, text(lines))
        assertTrue("[console] » DisplayName: AdmGames" in lines && "[console] » Online: True" in lines, text(lines))
        assertEquals(1, count("SELECT COUNT(*) FROM nm_servers WHERE servername = 'admgames' AND displayname = 'AdmGames'"))
        assertTrue(lines.any { it.startsWith("[console] Unknown balance method! You can choose: RANDOM") }, text(lines))
        assertTrue(lines.any { it.startsWith("[console] ServerId ") && it.endsWith("is already member of admhub.") }, text(lines))
        assertTrue("[AdmAlice] Successfully sent AdmBob to admhub -> admhub" in lines, text(lines))
        // Checks the proxy's own record of AdmBob's server, not just the success message.
        assertEquals("admhub", player("AdmBob").currentServer.get().serverInfo.name)
        assertTrue("[AdmAlice] Invalid command argument: No server group found for input 'admnogroup'." in lines, text(lines))
        // Puts AdmBob back on admgames for the other tests.
        h.run("switch AdmBob admgames")
    }

    @Test
    fun `announce reaches the chosen servers and announcementsmanager keeps its rows`() {
        // Targets admgames only, then everyone, then local from the console, which has no server
        // and must fail; then a stored announcement and one with an unknown type.
        val lines = h.run(
            "console announce chat admgames Adm games", "console announce actionbar global Adm bar", "console announce chat local Adm no", "console announce title global Adm big news!",
            "console am add CHATSERVERSONLY admgames Adm scheduled", "console am add ADMBOGUS admgames Adm x",
        )
        assertTrue(lines.any { it.startsWith("[AdmBob]") && it.endsWith("Adm games") } && lines.none { it.startsWith("[AdmAlice]") && it.endsWith("Adm games") }, text(lines))
        // Action bars are not printed lines, so they are read from the player and turned into
        // plain text.
        assertTrue(player("AdmAlice").actionBars.any { plain(it).endsWith("Adm bar") })
        assertTrue("[console] Adm big news!" in lines, text(lines))
        assertTrue(lines.any { it.startsWith("[console]") && "Must be of type Player" in it }, text(lines))
        assertTrue("[console] Announcement Added!" in lines && "[console] Invalid announcement type." in lines, text(lines))
        // count reads the first column as an Int, so MAX(id) gives the id of the row just added.
        val id = count("SELECT MAX(id) FROM nm_announcements WHERE message = 'Adm scheduled' AND server = 'admgames'")
        // The second send after the remove must find nothing.
        val more = h.run("console am send $id", "console am export $id", "console am remove $id", "console am send $id")
        assertTrue(more.any { it.startsWith("[AdmBob]") && it.endsWith("Adm scheduled") }, text(more))
        assertTrue("[console] Successfully sent announcement $id." in more, text(more))
        // The export is written to exports/announcement-<id>.json under the data directory.
        assertTrue("Adm scheduled" in Files.readString(dataDir.resolve("exports").resolve("announcement-$id.json")))
        assertTrue("[console] Announcement removed!" in more && "[console] There is no announcement with the ID: $id." in more, text(more))
        // The remove deletes the database row as well.
        assertEquals(0, count("SELECT COUNT(*) FROM nm_announcements WHERE id = $id"))
    }

    @Test
    fun `language exports to a file, imports it under a new name and a player switches to it`() {
        val exported = h.run("console language export English")
        assertTrue("[console] Successfully exported language English to English.json" in exported, text(exported))
        val exports = dataDir.resolve("exports")
        // AdmDutch is the English export with one message changed; AdmShort holds a single
        // message.
        Files.writeString(exports.resolve("AdmDutch.json"), Files.readString(exports.resolve("English.json")).replace("Your language has been changed to", "Je taal is nu"))
        Files.writeString(exports.resolve("AdmShort.json"), """{"messages":[{"key":"lang_no_permission","message":"x","plugin":"NetworkManager","version":"2.2.0"}]}""")
        // AdmDutch is imported twice so the second is refused; ../config tries to leave the
        // exports folder through its name.
        val lines = h.run(
            "console language import AdmDutch", "console language import AdmDutch", "console language import AdmShort", "console language import ../config",
            "console nmperms user AdmBob add networkmanager.command.language", "cmd AdmBob language AdmDutch", "cmd AdmBob language",
        )
        assertTrue("[console] Language successfully imported!" in lines, text(lines))
        // The import copies every message: AdmDutch has as many as the language with id 1.
        assertEquals(
            count("SELECT COUNT(*) FROM nm_language_messages WHERE language_id = 1"),
            count("SELECT COUNT(*) FROM nm_language_messages m JOIN nm_languages l ON m.language_id = l.id WHERE l.name = 'AdmDutch'"),
        )
        assertTrue(lines.any { it.startsWith("[console] Unable to import language AdmDutch! If this language already exists") }, text(lines))
        // A second new language in the same run: the file falls short, so no language is made.
        assertTrue("[console] Unable to import language AdmShort! There are messages missing in the file!" in lines, text(lines))
        // A short file must create no language row at all.
        assertEquals(0, count("SELECT COUNT(*) FROM nm_languages WHERE name = 'AdmShort'"))
        assertTrue(lines.any { it.startsWith("[console] Unable to import language ../config! The language name is not a valid file name.") }, text(lines))
        // The changed message proves the player now reads the imported language.
        assertTrue("[AdmBob] Je taal is nu AdmDutch." in lines, text(lines))
        // Exactly two: one from the switch and one from the bare language command.
        assertTrue(lines.count { it.startsWith("[AdmBob]") && "AdmDutch" in it } == 2, text(lines))
    }

    @Test
    fun `networkmanager import litebans copies LiteBans bans into the punishments`() {
        // Without the litebans tables the import fails first.
        val failed = h.run("console nm import litebans")
        assertTrue("[console] Failed to import LiteBans data! Check the server console for more Info!" in failed, text(failed))
        // All four litebans tables get the same columns.
        val columns = "(id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36), ip VARCHAR(45), reason VARCHAR(2048), banned_by_uuid VARCHAR(36), " +
            "banned_by_name VARCHAR(128), removed_by_uuid VARCHAR(36), removed_by_name VARCHAR(128), removed_by_reason VARCHAR(2048), " +
            "time BIGINT, until BIGINT, silent BIT(1), ipban BIT(1), active BIT(1))"
        // One ban row: until -1 and active 1, a permanent ban still in force.
        sql(
            *listOf("bans", "mutes", "warnings", "kicks").map { "CREATE TABLE litebans_$it $columns" }.toTypedArray(),
            "INSERT INTO litebans_bans(uuid, ip, reason, banned_by_uuid, banned_by_name, time, until, silent, ipban, active) " +
                "VALUES ('4d1a7c4e-0000-4000-8000-00000000adad', '10.0.0.9', 'Adm litebans ban', 'CONSOLE', 'Console', 1000, -1, 0, 0, 1)",
        )
        val lines = h.run("console nm import litebans")
        assertTrue("[console] Successfully imported LiteBans data!" in lines, text(lines))
        // The imported ban keeps its uuid and reason and stays active.
        assertEquals(1, count("SELECT COUNT(*) FROM nm_punishments WHERE reason = 'Adm litebans ban' AND uuid = '4d1a7c4e-0000-4000-8000-00000000adad' AND active = 1"))
    }

    /** Brings the players a test sent off back, AdmBob to admgames. */
    private fun rejoin() {
        // getPlayer returns an Optional, so only players no longer online join again.
        listOf("AdmAlice", "AdmBob").filter { h.runner.proxy.getPlayer(it).isEmpty }.forEach { h.run("join $it") }
        // Joining places players on admhub, so AdmBob is moved back afterwards.
        h.run("switch AdmBob admgames")
    }

    private fun player(name: String) = h.runner.proxy.getPlayer(name).get() as StandInPlayer

    /**
     * Each plugin message's data is read as one length-prefixed UTF string, the first string of
     * the payload.
     */
    private fun pluginMessages(server: String): List<String> =
        (h.runner.proxy.getServer(server).get() as StandInServer).pluginMessages.map { DataInputStream(ByteArrayInputStream(it.data())).readUTF() }

    private fun plain(component: net.kyori.adventure.text.Component) = PlainTextComponentSerializer.plainText().serialize(component)

    private fun text(lines: List<String>) = lines.joinToString("\n")

    /**
     * null when nm_values has no row for the variable.
     */
    private fun value(variable: String): String? = ProxyHarness.connection().use { c ->
        c.prepareStatement("SELECT value FROM nm_values WHERE variable = ?").use { ps ->
            ps.setString(1, variable)
            ps.executeQuery().use { if (it.next()) it.getString(1) else null }
        }
    }

    /**
     * Reads the first column of the first row as an Int; used for COUNT(*) and for MAX(id).
     */
    private fun count(query: String): Int = ProxyHarness.connection().use { c -> c.createStatement().use { s -> s.executeQuery(query).use { it.next(); it.getInt(1) } } }

    private fun sql(vararg statements: String) = ProxyHarness.connection().use { c ->
        c.createStatement().use { s ->
            for (statement in statements) {
                // Each statement's failure is dropped so the others still run, for example when a
                // table does not exist yet on the first run.
                runCatching { s.execute(statement) }
            }
        }
    }
}
