/*
 * Types the ban, mute, kick, warn, note and lifting commands on one shared harness. For each it
 * checks the text sent to the console and the target, where the target ends up (serverOf), and the
 * nm_punishments rows punishmentRows returns. start registers every punishment command name from
 * Command, sets the punishment settings, and registers lobby then survival. Each test uses its own
 * target names, so tests sharing the harness never read each other's rows. As the asserted rows
 * show, each row reads: type, server ("-" when global), duration in seconds, 1 for -s, 1 while
 * active, then the reason.
 */
package nl.rensavik.networkmanager.commands.punishments

import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.api.values.Command
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/**
 * The 24 punishment commands typed by the console (and players) on the started plugin: each
 * stores its nm_punishments row and acts on the target as NMPlayer.executePunishmentActions says
 * (lobby, registered first, is the default server).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PunishmentCommandsTest {
    /**
     * Every target in any test. Rows for them are cleared before and after the run, so nothing
     * from earlier runs enters the row lists.
     */
    private val names = arrayOf(
        "PcBan", "PcTempBan", "PcGBan", "PcGTempBan", "PcIpBan", "PcIpMute", "PcMute", "PcTempMute", "PcGMute", "PcGTempMute",
        "PcKick", "PcGKick", "PcWarn", "PcUnBan", "PcUnMute", "PcStaff", "PcExempt"
    )
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        deletePunishments(*names)
        // Takes every Command entry from BAN through REPORT by declaration order and maps its
        // config variable to its default name. Moving an entry into or out of that range changes
        // which commands get registered.
        val commandNames = Command.entries.filter { it.ordinal in Command.BAN.ordinal..Command.REPORT.ordinal }.associate { it.variable to it.defaultValue }
        // warning_expire_after 7d gives warnings a stored duration of 604800 = 7 × 86400 seconds,
        // as the warn test checks.
        h = ProxyHarness(
            dir, commandNames + mapOf(
                "module_punishments" to "1", "module_servermanager" to "0", "module_permissions_bungee" to "1",
                "setting_punishments_require_reason" to "0", "setting_punishments_warning_expire_after" to "7d", "setting_punishments_ipban_ban_ip_only" to "0"
            )
        )
        h.run("server lobby", "server survival")
    }

    @AfterAll
    fun stop() {
        h.close()
        deletePunishments(*names)
    }

    /**
     * Name of the player's current server, or "offline" when the proxy has no such player or the
     * player is on no server.
     */
    private fun serverOf(name: String) = h.runner.proxy.getPlayer(name).flatMap { it.currentServer }.map { it.serverInfo.name }.orElse("offline")

    @Test
    fun `ban tempban gban and gtempban store the ban and disconnect the target or move it to the default server`() {
        // PcBan is banned on lobby, the server it is on; the other three are on survival.
        val lines = h.run(
            "join PcBan lobby", "join PcTempBan survival", "join PcGBan survival", "join PcGTempBan survival",
            "console ban PcBan lobby griefing here", "console tempban PcTempBan 1h survival cheating here",
            "console gban PcGBan xray here", "console gtempban PcGTempBan 2d -s alt account"
        )
        val text = lines.joinToString("\n")
        assertTrue("[console] You banned PcBan: griefing here" in lines, text)
        assertTrue("[PcBan] disconnected: You are banned from this server" in lines, text)
        assertTrue("[PcTempBan] You are temporarily banned from this server" in lines, text)
        // The tempban on survival moves PcTempBan to lobby rather than disconnecting it.
        assertEquals("lobby", serverOf("PcTempBan"))
        assertTrue("[PcGBan] disconnected: You are banned from the network" in lines, text)
        assertTrue("[PcGTempBan] disconnected: You are temporarily banned from the network" in lines, text)
        assertEquals(listOf("3 lobby -1 0 1 griefing here"), punishmentRows("PcBan"))
        assertEquals(listOf("4 survival 3600 0 1 cheating here"), punishmentRows("PcTempBan"))
        assertEquals(listOf("1 - -1 0 1 xray here"), punishmentRows("PcGBan"))
        // 2d is stored as 172800 = 2 × 86400 seconds, and -s sets the fourth field to 1.
        assertEquals(listOf("2 - 172800 1 1 alt account"), punishmentRows("PcGTempBan"))
        // PcTempBan is the only one of the four still connected, so it is quit here.
        h.run("quit PcTempBan")
    }

    @Test
    fun `ip bans hit the target's IP and are lifted by unban and gunban`() {
        // All four IP bans hit one player. unban and gunban are each typed twice because each call
        // lifts one of the two matching bans.
        val lines = h.run(
            "join PcIpBan survival", "console ipban PcIpBan survival evading ban", "console tempipban PcIpBan survival 1h evading ban",
            "console gipban PcIpBan evading ban", "console gtempipban PcIpBan 1d evading ban", "wait 300",
            "console unban PcIpBan survival", "console unban PcIpBan survival", "console gunban PcIpBan", "console gunban PcIpBan"
        )
        val text = lines.joinToString("\n")
        // Matching on the prefix and suffix lets any text stand between the name tag and the
        // message.
        assertTrue(lines.any { it.startsWith("[PcIpBan]") && it.endsWith("You are IP-banned from this server") }, text)
        assertTrue("[console] You IP-banned PcIpBan on the whole network: evading ban" in lines, text)
        assertTrue("[console] You removed the tempipban of PcIpBan." in lines, text)
        // All four rows remain, each with its fifth field at 0. The 1d and 1h durations read 86400
        // and 3600.
        assertEquals(
            listOf("5 - -1 0 0 evading ban", "6 - 86400 0 0 evading ban", "7 survival -1 0 0 evading ban", "8 survival 3600 0 0 evading ban"),
            punishmentRows("PcIpBan")
        )
    }

    @Test
    fun `ip mutes stop the chat of the target's IP until unmute and gunmute lift them`() {
        val muted = h.run(
            "join PcIpMute survival", "console ipmute PcIpMute survival spam here", "console tempipmute PcIpMute survival 10m spam here",
            "console gipmute PcIpMute spam here", "console gtempipmute PcIpMute 5m spam here", "wait 300", "chat PcIpMute hello"
        )
        assertTrue("[console] You temporarily IP-muted PcIpMute until" in muted.joinToString("\n"), muted.joinToString("\n"))
        // No line may end with the chat text, so the message reached nobody.
        assertTrue(muted.none { it.endsWith("PcIpMute: hello") }, muted.joinToString("\n"))
        // Two unmute and two gunmute calls lift the server and network pairs. The chat typed
        // afterwards is shown back to the sender.
        val lifted = h.run("console unmute PcIpMute survival", "console unmute PcIpMute survival", "console gunmute PcIpMute", "console gunmute PcIpMute", "wait 300", "chat PcIpMute hello", "quit PcIpMute")
        assertTrue("[PcIpMute] PcIpMute: hello" in lifted, lifted.joinToString("\n"))
        // 5m and 10m are stored as 300 and 600 seconds.
        assertEquals(
            listOf("13 - -1 0 0 spam here", "14 - 300 0 0 spam here", "15 survival -1 0 0 spam here", "16 survival 600 0 0 spam here"),
            punishmentRows("PcIpMute")
        )
    }

    @Test
    fun `mute tempmute gmute and gtempmute stop the target's chat`() {
        val targets = listOf("PcMute", "PcTempMute", "PcGMute", "PcGTempMute")
        // The spreads expand to one join, one chat and one quit step per target, placed around the
        // four mute commands.
        val lines = h.run(
            *targets.map { "join $it survival" }.toTypedArray(),
            "console mute PcMute survival spam here", "console tempmute PcTempMute 10m survival spam here",
            "console gmute PcGMute spam here", "console gtempmute PcGTempMute 1h spam here", "wait 300",
            *targets.map { "chat $it hi" }.toTypedArray(), *targets.map { "quit $it" }.toTypedArray()
        )
        val text = lines.joinToString("\n")
        // The reason line must appear exactly twice; one more or one fewer fails.
        assertEquals(2, lines.count { it == "[PcMute] You are muted on this server. Reason: spam here" }, text)
        // Temporary mutes are matched on the start of the line only, so whatever follows may vary.
        assertTrue(lines.any { it.startsWith("[PcTempMute] You are temporarily muted on this server.") }, text)
        assertEquals(2, lines.count { it == "[PcGMute] You are muted on the network. Reason: spam here" }, text)
        assertTrue(lines.any { it.startsWith("[PcGTempMute] You are temporarily muted on the network.") }, text)
        // No chat line from any of the four muted targets was delivered.
        assertTrue(lines.none { it.endsWith(": hi") }, text)
        assertEquals(listOf("11 survival -1 0 1 spam here"), punishmentRows("PcMute"))
        assertEquals(listOf("12 survival 600 0 1 spam here"), punishmentRows("PcTempMute"))
        assertEquals(listOf("9 - -1 0 1 spam here"), punishmentRows("PcGMute"))
        assertEquals(listOf("10 - 3600 0 1 spam here"), punishmentRows("PcGTempMute"))
    }

    @Test
    fun `kick moves the target to the default server and gkick disconnects it`() {
        val lines = h.run("join PcKick survival", "join PcGKick survival", "console kick PcKick survival afk here", "console gkick PcGKick afk here")
        val text = lines.joinToString("\n")
        assertTrue("[console] You kicked PcKick: afk here" in lines, text)
        assertTrue("[PcKick] You have been kicked from this server" in lines, text)
        // kick on survival sends PcKick to lobby, so it stays online and is quit at the end.
        assertEquals("lobby", serverOf("PcKick"))
        assertTrue("[PcGKick] disconnected: You have been kicked from the network" in lines, text)
        assertEquals(listOf("17 survival 0 0 1 afk here"), punishmentRows("PcKick"))
        // gkick's row has server "-"; both kicks store a duration of 0.
        assertEquals(listOf("21 - 0 0 1 afk here"), punishmentRows("PcGKick"))
        h.run("quit PcKick")
    }

    @Test
    fun `warn tells the target and expires after the set time, a silent note is only stored`() {
        // PcWarn joins without a server argument, and the note carries -s.
        val lines = h.run("join PcWarn", "console warn PcWarn be nice", "console note PcWarn -s watch him", "quit PcWarn")
        val text = lines.joinToString("\n")
        assertTrue("[PcWarn] You have been warned by Console. Reason: be nice" in lines, text)
        assertTrue("[console] You added a note to PcWarn: watch him" in lines, text)
        // Only one non-disconnect line reaches PcWarn, the warning; the silent note is stored but
        // never shown to the player.
        assertEquals(1, lines.count { it.startsWith("[PcWarn]") && !it.contains("disconnected") }, text)
        // The warning's 604800 comes from warning_expire_after 7d. The note stores 0 as its
        // duration and 1 for -s.
        assertEquals(listOf("18 - 604800 0 1 be nice", "20 - 0 1 1 watch him"), punishmentRows("PcWarn"))
    }

    @Test
    fun `unban unmute gunban and gunmute lift the active punishment and do not act on the player again`() {
        // PcUnBan joins and quits first so it is banned while offline. A name that never joined is
        // rejected, as PcNobody in the last test shows.
        h.run(
            "join PcUnBan", "quit PcUnBan", "join PcUnMute survival", "console ban PcUnBan survival x y", "console gban PcUnBan x y",
            "console mute PcUnMute survival x y", "console gmute PcUnMute x y", "wait 300"
        )
        // The second gunmute finds no active gmute left to lift.
        val lines = h.run(
            "console unban PcUnBan survival appeal accepted", "console gunban PcUnBan appeal accepted", "console unmute PcUnMute survival",
            "console gunmute PcUnMute", "console gunmute PcUnMute", "wait 300", "chat PcUnMute free", "quit PcUnMute"
        )
        // Exact order: one removal reply per lift, then "not punished" for the repeated gunmute,
        // then PcUnMute's own chat shown back to it.
        assertEquals(
            listOf(
                "[console] You removed the ban of PcUnBan.", "[console] You removed the gban of PcUnBan.", "[console] You removed the mute of PcUnMute.",
                "[console] You removed the gmute of PcUnMute.", "[console] This player is not punished.", "[PcUnMute] PcUnMute: free"
            ),
            lines.filter { it.startsWith("[console]") || it.startsWith("[PcUnMute]") }
        )
        // The lifted punishments stay stored with the fifth field at 0.
        assertEquals(listOf("1 - -1 0 0 x y", "3 survival -1 0 0 x y"), punishmentRows("PcUnBan"))
        assertEquals(listOf("9 - -1 0 0 x y", "11 survival -1 0 0 x y"), punishmentRows("PcUnMute"))
    }

    @Test
    fun `mistakes are answered and punish nobody`() {
        // PcStaff may tempban for at most one day, and PcExempt is exempt from kicks.
        h.run(
            "join PcStaff survival", "join PcExempt survival", "console nmperms user PcStaff add networkmanager.command.tempban",
            "console nmperms user PcStaff add networkmanager.punishments.timelimit.1d", "console nmperms user PcExempt add networkmanager.punishment.kick.exempt", "wait 500"
        )
        // Each step hits a different refusal: an unknown player, missing arguments, no /ban
        // permission, the unparsable duration 1x, 2d above the 1d limit, and a kick on an exempt
        // target.
        val lines = h.run(
            "console ban PcNobody lobby x", "console tempban PcExempt", "cmd PcExempt ban PcStaff lobby x",
            "cmd PcStaff tempban PcExempt 1x survival x", "cmd PcStaff tempban PcExempt 2d survival x", "console kick PcExempt survival x",
            "quit PcStaff", "quit PcExempt"
        )
        assertEquals(
            listOf(
                "[console] Invalid command argument: No player found for input 'PcNobody'.",
                "[console] Invalid command syntax. Correct command syntax is: tempban <target> <duration> <server> [-s] [reason].",
                "[PcExempt] I'm sorry, but you do not have permission to perform this command.",
                "[PcStaff] Invalid duration! Use for example 30s, 10m, 2h or 7d.",
                "[PcStaff] You cannot punish for longer than 1 days.",
                "[console] You cannot punish PcExempt."
            ),
            lines.filter { !it.contains("disconnected") }
        )
        // None of the refused commands stored a row for either player.
        assertEquals(emptyList<String>(), punishmentRows("PcExempt") + punishmentRows("PcStaff"))
    }
}
