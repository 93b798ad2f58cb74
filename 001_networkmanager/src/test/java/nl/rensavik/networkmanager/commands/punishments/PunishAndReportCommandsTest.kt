/*
 * Tests /punish, /report and /reports on one started proxy, with pre-punishments written straight
 * into nm_pre_punishments. start first removes leftover punishment rows and prtest_
 * pre-punishments, then opens the harness with the punishment, pre-punishment, report and
 * permission modules on. It inserts two pre-punishments, reads back the generated id of one, and
 * reloads punishments. Each test joins its own players, grants rights through /nmperms, types the
 * commands, and compares the printed lines with the rows punishmentRows returns. stop closes the
 * harness before deleting those rows again.
 */
package nl.rensavik.networkmanager.commands.punishments

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/**
 * `/punish` with pre-punishments from nm_pre_punishments, `/report` and the `/reports` queue, typed
 * on the started plugin.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PunishAndReportCommandsTest {
    /**
     * Every player any test touches. Rows for them are cleared before and after the run, so
     * earlier rows never show up in punishmentRows.
     */
    private val names = arrayOf("PrStaff", "PrTarget", "PrReporter", "PrSuspect", "PrMod", "PrReporter2", "PrSuspect2")
    private lateinit var h: ProxyHarness
    /**
     * Generated id of prtest_mute, read after the insert so a test can pick that pre-punishment by
     * number as well as by name.
     */
    private var muteId = 0

    @BeforeAll
    fun start(@TempDir dir: Path) {
        deletePunishments(*names)
        // A setting_reports_cooldown of 60 surfaces in the report test as "Please wait 1 minutes".
        // command_report names the report command report.
        h = ProxyHarness(
            dir, mapOf(
                "module_punishments" to "1", "module_pre_punishments" to "1", "module_reports" to "1", "module_servermanager" to "0",
                "module_permissions_bungee" to "1", "command_report" to "report", "setting_reports_cooldown" to "60"
            )
        )
        // an admin adds two pre-punishments (the web panel's part) and reloads the punishments
        ProxyHarness.connection().use { connection ->
            connection.createStatement().use { it.execute("DELETE FROM nm_pre_punishments WHERE name LIKE 'prtest_%'") }
            // prtest_hack has a server and a duration of 3600000, which the stored row later shows
            // as 3600. Its reason holds %punisher-server%, which is filled in with the punisher's
            // server. prtest_mute has no server and -1 as its duration.
            connection.createStatement().use {
                it.execute("INSERT INTO nm_pre_punishments(name, type, duration, server, reason) VALUES ('prtest_hack', 4, 3600000, 'survival', 'Hacking on %punisher-server%'), ('prtest_mute', 11, -1, NULL, 'Spam')")
            }
            muteId = connection.createStatement().use { st -> st.executeQuery("SELECT id FROM nm_pre_punishments WHERE name = 'prtest_mute'").use { it.next(); it.getInt(1) } }
        }
        h.run("server lobby", "server survival", "console networkmanager reload punishments")
    }

    @AfterAll
    fun stop() {
        h.close()
        deletePunishments(*names)
        ProxyHarness.connection().use { connection -> connection.createStatement().use { it.execute("DELETE FROM nm_pre_punishments WHERE name LIKE 'prtest_%'") } }
    }

    @Test
    fun `punish applies the pre-punishment the sender may use and refuses the others`() {
        // PrStaff may run /punish but may only use prtest_hack; no permission is granted for
        // prtest_mute.
        h.run(
            "join PrStaff survival", "join PrTarget survival", "console nmperms user PrStaff add networkmanager.command.punish",
            "console nmperms user PrStaff add networkmanager.punish.prtest_hack", "wait 500"
        )
        // The mute is tried by id as PrStaff and by name from the console. prtest_none does not
        // exist, and PrTarget has no /punish permission.
        val lines = h.run(
            "cmd PrStaff punish PrTarget prtest_hack", "cmd PrStaff punish PrTarget $muteId", "console punish PrTarget prtest_mute",
            "console punish PrTarget prtest_none", "cmd PrTarget punish PrStaff prtest_hack", "quit PrStaff", "quit PrTarget"
        )
        val text = lines.joinToString("\n")
        assertTrue(lines.any { it.startsWith("[PrStaff] You temporarily banned PrTarget until") && it.endsWith(": Hacking on survival") }, text)
        assertTrue("[PrTarget] You are temporarily banned from this server" in lines, text)
        assertTrue("[PrStaff] You do not have permission to use the punishment prtest_mute (#$muteId)." in lines, text)
        // The console is not stopped by a permission but by prtest_mute's NULL server.
        assertTrue("[console] The punishment #$muteId has no server set." in lines, text)
        assertTrue("[console] Invalid command argument: No punishment found for input 'prtest_none'." in lines, text)
        assertTrue("[PrTarget] I'm sorry, but you do not have permission to perform this command." in lines, text)
        // There is only one row: every refused or failed attempt stored nothing. The placeholder
        // became survival, the server PrStaff is on.
        assertEquals(listOf("4 survival 3600 0 1 Hacking on survival"), punishmentRows("PrTarget"))
    }

    @Test
    fun `report stores the report of a player and alerts staff, once a cooldown`() {
        // PrMod is on lobby while the report is made on survival, so the alert has to cross
        // servers.
        h.run(
            "join PrReporter survival", "join PrSuspect survival", "join PrMod lobby", "console nmperms user PrReporter add networkmanager.command.report",
            "console nmperms user PrMod add networkmanager.punishment.report.alert", "wait 500"
        )
        val lines = h.run(
            "cmd PrReporter report PrSuspect flying around", "cmd PrReporter report PrSuspect again", "cmd PrReporter report PrReporter me",
            "cmd PrSuspect report PrReporter x", "console report PrSuspect x", "quit PrReporter", "quit PrSuspect", "quit PrMod"
        )
        // The expected list is exact and ordered. The staff alert comes before the reporter's
        // confirmation, and the cooldown answers the second report. The self-report is answered as
        // such even though the cooldown is still running. Quit lines are filtered out.
        assertEquals(
            listOf(
                "[PrMod] [Reports] PrReporter reported PrSuspect on survival: flying around", "[PrReporter] You reported PrSuspect: flying around",
                "[PrReporter] Please wait 1 minutes before reporting again.", "[PrReporter] You cannot report yourself.",
                "[PrSuspect] I'm sorry, but you do not have permission to perform this command.",
                "[console] NMSender is not allowed to execute that command. Must be of type Player"
            ),
            lines.filter { !it.contains("disconnected") }
        )
        // Only the first report is stored, despite the four later attempts.
        assertEquals(listOf("19 survival 0 0 1 flying around"), punishmentRows("PrSuspect"))
    }

    @Test
    fun `reports lists the open reports and closes one`() {
        // A separate reporter and suspect keep PrReporter's 60-second cooldown from the earlier
        // test from refusing this report, because all tests share one harness.
        h.run(
            "join PrReporter2 survival", "join PrSuspect2 survival", "join PrMod lobby", "console nmperms user PrReporter2 add networkmanager.command.report",
            "console nmperms user PrMod add networkmanager.command.reports", "wait 500", "cmd PrReporter2 report PrSuspect2 spam here", "wait 300"
        )
        // 19 is the type number that leads this file's report rows, so the id found is that of the
        // new report.
        val id = lastPunishmentId("PrSuspect2", 19)
        // Raw string: the timestamp after "at" varies, so .+ matches it.
        val row = Regex("""\[PrMod] #$id PrSuspect2 reported by PrReporter2 on survival at .+: spam here""")
        val listed = h.run("cmd PrMod reports list")
        // The list must open with an "Open reports" header and contain the new report.
        assertTrue(listed.any { row.matches(it) } && listed.first().contains("Open reports"), listed.joinToString("\n"))
        // Closing twice checks the already-closed answer. 2147483647, Int.MAX_VALUE, is an id no
        // report has. PrReporter2 lacks the reports permission.
        val lines = h.run(
            "cmd PrMod reports close $id handled", "cmd PrMod reports close $id", "cmd PrMod reports close 2147483647",
            "cmd PrReporter2 reports list", "wait 300", "cmd PrMod reports list"
        )
        val text = lines.joinToString("\n")
        assertTrue("[PrMod] The report #$id has been closed." in lines && lines.none { "reported PrSuspect2" in it }, text)
        assertTrue("[PrMod] The report #$id is already closed." in lines, text)
        assertTrue("[PrMod] The report #2147483647 does not exist." in lines, text)
        assertTrue("[PrReporter2] I'm sorry, but you do not have permission to perform this command." in lines, text)
        assertTrue(lines.none { row.matches(it) }, text)
        // Closing keeps the row and only turns its fifth field from 1 to 0.
        assertEquals(listOf("19 survival 0 0 0 spam here"), punishmentRows("PrSuspect2"))
        h.run("quit PrReporter2", "quit PrSuspect2", "quit PrMod")
    }
}
