/*
 * Starts one plugin with the chat moderation commands, helpop and tickets enabled and three
 * players on two servers. Each test then types commands and checks the returned lines and database
 * rows. ModAdmin holds every permission, ModBob only the helpop and ticket nodes, and ModCarol
 * none, which is what makes ModBob and ModCarol the senders that get refused. All tests share
 * these players and the plugin, so the chatlock test unlocks survival again before it ends.
 */
package nl.rensavik.networkmanager.commands.social

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Chat moderation typed on the started plugin: chatlock, clearchat, chatlog, commandspy, helpop, ticket. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModerationCommandsTest {
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Each command lists its names comma-separated, and the tests also type the second name
        // (lockchat, cc, cspy). The 60-second cooldowns show up in replies as "1 minutes".
        h = ProxyHarness(dir, baseValues + mapOf(
            "command_chatlock_enabled" to "1", "command_chatlock" to "chatlock, lockchat",
            "command_clearchat_enabled" to "1", "command_clearchat" to "clearchat, cc",
            "command_chatlog_enabled" to "1", "command_chatlog" to "chatlog", "setting_chatlog_cooldown" to "60",
            "command_commandspy_enabled" to "1", "command_commandspy" to "commandspy, cspy",
            "module_helpop" to "1", "command_helpop" to "helpop", "setting_helpop_cooldown" to "60",
            "module_tickets" to "1"
        ))
        forgetPlayers("ModAdmin", "ModBob", "ModCarol")
        // Yields five console commands such as "console nmperms user ModBob add
        // networkmanager.command.helpop".
        val bob = listOf("helpop", "ticket", "ticket.create", "ticket.info", "ticket.reply").map { "console nmperms user ModBob add networkmanager.command.$it" }
        h.run("server lobby", "server survival", "join ModAdmin lobby", "join ModBob survival", "join ModCarol lobby",
            "console nmperms user ModAdmin add *", *bob.toTypedArray(), "wait 500")
    }

    @AfterAll
    fun stop() = h.close()

    @Test
    fun `chatlock locks one server's chat, lists it and unlocks it`() {
        // A second chatlock on the same server unlocks it. ModBob is on survival, so his first
        // line is held back, while ModCarol's line on lobby goes through.
        val lines = h.run("cmd ModAdmin chatlock survival", "chat ModBob hello", "chat ModCarol on lobby", "cmd ModAdmin chatlock list",
            "cmd ModAdmin chatlock survival", "chat ModBob again", "cmd ModAdmin chatlock nosuch", "cmd ModBob lockchat")
        assertHas(lines, "[ModAdmin] You locked the chat on survival.", "[ModBob] The chat is locked right now.", "[ModCarol] ModCarol: on lobby",
            "[ModAdmin] 1. - survival", "[ModAdmin] You unlocked the chat on survival.", "[ModBob] ModBob: again",
            "[ModAdmin] Invalid command argument: No server found for input 'nosuch'.", noPermission("ModBob"))
        assertLacks(lines, "[ModBob] ModBob: hello")
    }

    @Test
    fun `clearchat clears the chat of the players on one server`() {
        val lines = h.run("cmd ModAdmin clearchat survival", "cmd ModAdmin cc nosuch", "cmd ModCarol clearchat")
        // ModBob, on survival, must get exactly 100 lines that are blank after his tag. ModCarol
        // on lobby gets neither these lines nor the cleared notice.
        assertEquals(100, lines.count { it.trim() == "[ModBob]" }, lines.joinToString("\n"))
        assertHas(lines, "[ModBob] The chat on survival has been cleared.", "[ModAdmin] You cleared the chat on survival.",
            "[ModAdmin] Invalid command argument: No server found for input 'nosuch'.", noPermission("ModCarol"))
        assertLacks(lines, "[ModCarol] The chat on survival has been cleared.")
    }

    @Test
    fun `chatlog stores a chat log of the target and then waits out its cooldown`() {
        val lines = h.run("cmd ModAdmin chatlog ModBob", "cmd ModAdmin chatlog ModBob", "cmd ModAdmin chatlog Nobody")
        // The id is the text after the last slash of the creation reply.
        val id = lines.first { it.startsWith("[ModAdmin] Chat log created: ") }.substringAfterLast('/')
        // The stored server is lobby, ModAdmin's server, although the tracked ModBob is on
        // survival.
        assertEquals(listOf(uuid("ModAdmin"), uuid("ModBob"), "lobby"), query("SELECT creator, tracked, server FROM nm_chatlogs WHERE uuid = ?", id))
        assertHas(lines, "[ModAdmin] Please wait 1 minutes before creating another chat log.", "[ModAdmin] Invalid command argument: No player found for input 'Nobody'.")
    }

    @Test
    fun `commandspy shows other players' commands while it is on`() {
        val lines = h.run("cmd ModAdmin commandspy", "cmd ModBob spawn home", "cmd ModAdmin cspy", "cmd ModBob spawn again",
            "cmd ModAdmin commandspy Nobody", "cmd ModBob commandspy")
        assertHas(lines, "[ModAdmin] Command spy has been enabled.", "[ModAdmin] [CommandSpy] ModBob (survival): /spawn home",
            "[ModAdmin] Command spy has been disabled.", "[ModAdmin] Invalid command argument: No player found for input 'Nobody'.", noPermission("ModBob"))
        assertLacks(lines, "[ModAdmin] [CommandSpy] ModBob (survival): /spawn again")
    }

    @Test
    fun `helpop alerts staff, stores the request and then waits out its cooldown`() {
        // The second request falls within the 60-second cooldown, yet the empty one is still
        // answered with the syntax message.
        val lines = h.run("cmd ModBob helpop I lost my way", "cmd ModBob helpop again", "cmd ModBob helpop", "cmd ModCarol helpop hi")
        assertHas(lines, "[ModBob] Your request has been sent to the staff: I lost my way", "[ModAdmin] [HelpOP] ModBob (survival): I lost my way",
            "[ModBob] Please wait 1 minutes before sending another request.", "[ModBob] Invalid command syntax. Correct command syntax is: helpop <message>.",
            noPermission("ModCarol"))
        // Only ModBob's newest nm_helpop row is compared, so rows from earlier requests do not
        // matter.
        assertEquals(listOf("I lost my way", "survival"), query("SELECT message, server FROM nm_helpop WHERE requester = ? ORDER BY id DESC LIMIT 1", uuid("ModBob")))
    }

    @Test
    fun `ticket is created, answered and closed`() {
        val created = h.run("cmd ModBob ticket create \"Lost items\" I lost my sword")
        // From "[ModBob] Your ticket #17 has been created: Lost items" this takes "17".
        val id = created.first { it.startsWith("[ModBob] Your ticket #") }.substringAfter('#').substringBefore(' ')
        assertHas(created, "[ModBob] Your ticket #$id has been created: Lost items")
        // ModBob's reply after the close gets the closed message, ticket 99999999 is expected not
        // to exist, and ModCarol lacks the ticket list node.
        val lines = h.run("cmd ModBob ticket info $id", "cmd ModAdmin ticket reply $id We will look", "cmd ModAdmin ticket close $id",
            "cmd ModBob ticket reply $id thanks", "cmd ModBob ticket info 99999999", "cmd ModCarol ticket list")
        assertHas(lines, "[ModBob] Message: I lost my sword", "[ModAdmin] Successfully replied to ticket #$id",
            "[ModBob] [Tickets] ModAdmin replied to your ticket #$id (Lost items): We will look", "[ModAdmin] Successfully closed ticket #$id.",
            "[ModBob] The ticket #$id is closed.", "[ModBob] The ticket #99999999 does not exist.", noPermission("ModCarol"))
    }
}
