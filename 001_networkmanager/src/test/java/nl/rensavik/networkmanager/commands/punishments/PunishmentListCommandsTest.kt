/*
 * Starts one plugin with the punishments module and its list commands, then has each test punish a
 * player of its own and read the list built from those rows. Because each test uses its own
 * player, one test's rows never show in another's list. deletePunishments clears these players'
 * rows before the start and again after the close. Punishment inserts run asynchronously, so every
 * test waits after punishing before it reads a list or the table.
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
 * `/banlist`, `/history`, `/warnings` and `/lookup` typed on the started plugin, read from the
 * punishments cache the punishment commands fill.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PunishmentListCommandsTest {
    /**
     * Every player a test punishes or that does the looking; PlNobody is left out because no row
     * is ever written for it.
     */
    private val names = arrayOf("PlBanned", "PlHist", "PlWarned", "PlLooker", "PlLookee")
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Runs before the plugin starts, so on a fresh database it finds no nm_punishments table
        // and returns. Otherwise it removes leftover rows that would break counts such as "History
        // of PlHist (3)".
        deletePunishments(*names)
        h = ProxyHarness(
            dir, mapOf(
                "module_punishments" to "1", "module_servermanager" to "0", "module_permissions_bungee" to "1", "command_lookup_enabled" to "1",
                "command_lookup" to "lookup", "command_warnings" to "warnings", "command_ban" to "ban", "command_unban" to "unban",
                "command_warn" to "warn", "command_note" to "note", "command_mute" to "mute", "command_unmute" to "unmute"
            )
        )
        h.run("server lobby", "server survival")
    }

    @AfterAll
    fun stop() {
        h.close()
        deletePunishments(*names)
    }

    @Test
    fun `banlist shows the active bans, newest first, until lifted`() {
        h.run("join PlBanned survival", "console ban PlBanned survival griefing here", "wait 300")
        // Reads the newest row of type 3 for PlBanned straight from the table, since asynchronous
        // inserts make the id unpredictable.
        val id = lastPunishmentId("PlBanned", 3)
        // The timestamp varies, so ".+" takes it; "expires Never" is what this ban, given with no
        // duration, must show.
        val row = Regex("""\[console] #$id PlBanned - ban by Console on .+, expires Never: griefing here""")
        val listed = h.run("console banlist")
        // The ban row must sit directly under the "Active bans" header.
        assertTrue(listed[0].contains("Active bans") && row.matches(listed[1]), listed.joinToString("\n"))
        val lifted = h.run("console unban PlBanned survival", "wait 300", "console banlist", "quit PlBanned")
        // After the unban, no returned line may match the same row.
        assertTrue(lifted.none { row.matches(it) }, lifted.joinToString("\n"))
    }

    @Test
    fun `history shows every punishment of a player, active or not`() {
        val lines = h.run(
            "join PlHist", "quit PlHist", "console warn PlHist be nice", "console note PlHist watch him", "console mute PlHist lobby spam here",
            "wait 300", "console unmute PlHist lobby", "wait 300", "console history PlHist"
        )
        // Skips what comes before the header and blanks each timestamp. The lazy match stops at
        // the first ": ", so "by Console on <time>: be nice" becomes "by Console on T: be nice".
        val history = lines.dropWhile { !it.contains("History of PlHist (3)") }.map { it.replace(Regex(" on .+?: "), " on T: ") }
        // Rows come newest first, with the unmuted mute shown as Inactive. The id prefix is cut,
        // so "[console] #42 mute - ..." is compared as "#mute - ...".
        assertEquals(
            listOf("#mute - by Console on T: spam here (Inactive)", "#note - by Console on T: watch him (Active)", "#warn - by Console on T: be nice (Active)"),
            history.subList(1, 4).map { it.replace(Regex("""^\[console] #\d+ """), "#") }, lines.joinToString("\n")
        )
    }

    @Test
    fun `warnings shows only the warnings of a player`() {
        val lines = h.run("join PlWarned", "quit PlWarned", "console warn PlWarned first one", "console note PlWarned a note", "console warn PlWarned second one", "wait 300", "console warnings PlWarned")
        val warnings = lines.dropWhile { !it.contains("Warnings of PlWarned (2)") }
        // The two warnings come newest first and the "---" footer follows right after them, so the
        // note is not listed.
        assertTrue(warnings[1].endsWith(": second one") && warnings[2].endsWith(": first one") && warnings[3].startsWith("[console] ---"), lines.joinToString("\n"))
    }

    @Test
    fun `lookup shows a player's state and hides the IP without permission`() {
        h.run(
            "join PlLooker", "join PlLookee survival", "console nmperms user PlLooker add networkmanager.command.lookup", "wait 500",
            "console note PlLookee looks sus", "console mute PlLookee survival spam here", "wait 300"
        )
        val lines = h.run("cmd PlLooker lookup PlLookee", "console lookup PlLookee", "quit PlLooker", "quit PlLookee")
        val text = lines.joinToString("\n")
        // Each expected line must equal a whole returned line. The player with the lookup
        // permission sees "IP: HIDDEN", while the console sees the address.
        for (line in listOf("[PlLooker] Lookup of PlLookee", "[PlLooker] IP: HIDDEN", "[PlLooker] Muted: true", "[PlLooker] Notes: looks sus.", "[console] IP: 127.0.0.1")) {
            assertTrue(line in lines, text)
        }
    }

    @Test
    fun `mistakes are answered`() {
        h.run("join PlLooker")
        // Covers an unknown target, a missing target, page 0 below the range 1 to Int.MAX_VALUE, a
        // player without the banlist permission, and a missing lookup target.
        val lines = h.run("console history PlNobody", "console warnings", "console banlist 0", "cmd PlLooker banlist", "cmd PlLooker lookup", "quit PlLooker")
        // The quit's disconnect notice is filtered out, so only the five answers are compared.
        assertEquals(
            listOf(
                "[console] Invalid command argument: No player found for input 'PlNobody'.",
                "[console] Invalid command syntax. Correct command syntax is: warnings <target> [page].",
                "[console] Invalid command argument: '0' is not a valid number in the range 1 to 2147483647.",
                "[PlLooker] I'm sorry, but you do not have permission to perform this command.",
                "[PlLooker] Invalid command syntax. Correct command syntax is: lookup <target>."
            ),
            lines.filter { !it.contains("disconnected") }
        )
    }
}
