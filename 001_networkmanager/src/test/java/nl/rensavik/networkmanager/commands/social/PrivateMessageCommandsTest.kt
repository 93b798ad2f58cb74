/*
 * Starts one plugin with private messaging, ignore and socialspy enabled and three players on two
 * servers. It then types messaging commands and checks the returned lines and the
 * nm_players_ignored rows. PmAdmin holds every permission, PmBob may message and toggle, and
 * PmCarol may ignore and toggle but not message. Reply follows whoever messaged last, so the order
 * of commands within a test matters.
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

/** Private messages typed on the started plugin: msg, reply, msgtoggle, ignore and socialspy. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PrivateMessageCommandsTest {
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // The global target restriction lets PmBob on survival message PmCarol on lobby.
        h = ProxyHarness(dir, baseValues + mapOf(
            "command_msg_enabled" to "1", "command_msg" to "msg, tell, w, whisper", "command_reply" to "reply, r",
            "setting_msg_target_restriction" to "global", "command_ignore_enabled" to "1", "command_ignore" to "ignore",
            "command_socialspy_enabled" to "1", "command_socialspy" to "socialspy, spy"
        ))
        forgetPlayers("PmAdmin", "PmBob", "PmCarol")
        val bob = listOf("msg", "msgtoggle").map { "console nmperms user PmBob add networkmanager.command.$it" }
        // PmCarol has no msg node, which is why her message to PmBob is refused.
        val carol = listOf("ignore", "msgtoggle").map { "console nmperms user PmCarol add networkmanager.command.$it" }
        h.run("server lobby", "server survival", "join PmAdmin lobby", "join PmBob survival", "join PmCarol lobby",
            "console nmperms user PmAdmin add *", *(bob + carol).toTypedArray(), "wait 500")
    }

    @AfterAll
    fun stop() = h.close()

    @Test
    fun `msg delivers a private message to a player on another server`() {
        // Messaging oneself, an unknown name and a missing message are each answered with their
        // own error.
        val lines = h.run("cmd PmBob msg PmCarol hi carol", "cmd PmBob tell PmBob self", "cmd PmBob msg Nobody hey", "cmd PmBob msg PmCarol",
            "cmd PmCarol msg PmBob hi")
        assertHas(lines, "[PmBob] [me -> PmCarol] hi carol", "[PmCarol] [PmBob -> me] hi carol", "[PmBob] You cannot send a message to yourself!",
            "[PmBob] Invalid command argument: No player found for input 'Nobody'.", "[PmBob] Invalid command syntax. Correct command syntax is: msg <target> <message>.",
            noPermission("PmCarol"))
    }

    @Test
    fun `reply answers the last private message`() {
        // PmCarol's reply goes to PmBob because his ping was her last message. PmAdmin has
        // received none, so he has nobody to reply to.
        val lines = h.run("cmd PmBob msg PmCarol ping", "cmd PmCarol reply pong", "cmd PmBob r again", "cmd PmAdmin reply hello")
        assertHas(lines, "[PmBob] [PmCarol -> me] pong", "[PmCarol] [me -> PmBob] pong", "[PmCarol] [PmBob -> me] again",
            "[PmAdmin] There is nobody to reply to.")
    }

    @Test
    fun `msgtoggle turns receiving private messages off and on`() {
        // While PmCarol's receiving is off, PmBob's message is turned away with a notice to him.
        // Only "back", sent after the second toggle, arrives.
        val lines = h.run("cmd PmCarol msgtoggle PmCarol false", "cmd PmBob msg PmCarol are you there", "cmd PmCarol msgtoggle PmBob true",
            "cmd PmBob msg PmCarol back", "cmd PmCarol msgtoggle Nobody")
        assertHas(lines, "[PmCarol] You have private messages disabled.", "[PmBob] PmCarol has private messages disabled.",
            "[PmCarol] You can receive private messages again.", "[PmCarol] [PmBob -> me] back",
            "[PmCarol] Invalid command argument: No player found for input 'Nobody'.")
        assertLacks(lines, "[PmCarol] [PmBob -> me] are you there", "[PmBob] You have private messages disabled.")
    }

    @Test
    fun `ignore keeps an ignored player's messages out and lists the ignored`() {
        val ignoring = h.run("cmd PmCarol ignore PmBob", "cmd PmCarol ignore", "cmd PmBob msg PmCarol hello?", "cmd PmCarol ignore PmAdmin", "cmd PmCarol ignore Nobody")
        // Only PmBob is stored, since PmAdmin cannot be ignored and Nobody matches no player.
        assertEquals(listOf(uuid("PmBob")), query("SELECT ignored_uuid FROM nm_players_ignored WHERE uuid = ?", uuid("PmCarol")))
        // Ignoring PmBob again removes him; PmBob lacks the ignore node.
        val lines = ignoring + h.run("cmd PmCarol ignore PmBob", "cmd PmBob ignore PmCarol")
        // "Ignored players: PmBob " keeps a trailing space after the last name.
        assertHas(lines, "[PmCarol] You are now ignoring PmBob.", "[PmCarol] Ignored players: PmBob ", "[PmBob] You cannot message PmCarol, this player is ignoring you.",
            "[PmCarol] You cannot ignore PmAdmin.", "[PmCarol] Invalid command argument: No player found for input 'Nobody'.",
            "[PmCarol] You are no longer ignoring PmBob.", noPermission("PmBob"))
        assertEquals(emptyList<String>(), query("SELECT ignored_uuid FROM nm_players_ignored WHERE uuid = ?", uuid("PmCarol")))
    }

    @Test
    fun `socialspy shows other players' private messages while it is on`() {
        // spy is the second name of socialspy and turns it back off, so "secret two" must not
        // reach PmAdmin.
        val lines = h.run("cmd PmAdmin socialspy", "cmd PmBob msg PmCarol secret", "cmd PmAdmin spy", "cmd PmBob msg PmCarol secret two",
            "cmd PmAdmin socialspy Nobody", "cmd PmCarol socialspy")
        assertHas(lines, "[PmAdmin] Social spy has been enabled.", "[PmAdmin] [Spy] PmBob -> PmCarol: secret", "[PmAdmin] Social spy has been disabled.",
            "[PmAdmin] Invalid command argument: No player found for input 'Nobody'.", noPermission("PmCarol"))
        assertLacks(lines, "[PmAdmin] [Spy] PmBob -> PmCarol: secret two")
    }
}
