/*
 * Writes a velocity.toml with lobby and survival and starts one plugin with the player utility
 * commands. Each test then types these commands and checks the returned lines or nm_players rows.
 * InfAdmin holds every permission, InfBob the nodes of seven of the commands, and InfCarol none.
 * InfDave plays briefly and leaves before the others join, which gives an offline player with
 * playtime. Tests that move a player or set a nickname undo it at their end, because glist, find
 * and the other tests expect the starting servers and no nickname.
 */
package nl.rensavik.networkmanager.commands.social

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * Player utilities typed on the started plugin: nick, realname, find, glist, seen, ping, playtime,
 * whereami, the lobby command and the slash-server commands. The servers are in the proxy's
 * velocity.toml, so they exist when the plugin starts.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlayerInfoCommandsTest {
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        Files.writeString(dir.resolve("velocity.toml"), "[servers]\nlobby = \"127.0.0.1:25566\"\nsurvival = \"127.0.0.1:25567\"\n")
        val commands = listOf("nickname" to "nickname, nick", "find" to "find", "glist" to "glist", "seen" to "seen", "ping" to "ping",
            "playtime" to "playtime, pt", "whereami" to "whereami", "lobbyserver" to "lobby, hub")
        // Each pair becomes two values, so "ping" to "ping" gives command_ping_enabled = 1 and
        // command_ping = ping.
        h = ProxyHarness(dir, baseValues + commands.flatMap { (c, names) -> listOf("command_${c}_enabled" to "1", "command_$c" to names) } + mapOf(
            "command_lobbyserver_server" to "lobby", "module_slashserver" to "1", "setting_nickname_use_filter" to "0",
            "setting_nickname_maxlength" to "16", "setting_nickname_allowed_characters_regex" to "[a-zA-Z0-9_]+"
        ))
        forgetPlayers("InfAdmin", "InfBob", "InfCarol", "InfDave")
        val bob = listOf("nickname", "find", "glist", "seen", "ping", "playtime", "whereami").map { "console nmperms user InfBob add networkmanager.command.$it" }
        // InfDave's 1100 ms online are what the playtime test later checks as at least 1000.
        h.run("join InfDave survival", "wait 1100", "quit InfDave", "join InfAdmin lobby", "join InfBob survival", "join InfCarol lobby",
            "console nmperms user InfAdmin add *", *bob.toTypedArray(), "wait 500")
    }

    @AfterAll
    fun stop() = h.close()

    /**
     * single() expects exactly one row; the result is null once the nickname has been removed.
     */
    private fun nickname(name: String) = query("SELECT nickname FROM nm_players WHERE uuid = ?", uuid(name)).single()

    @Test
    fun `nick sets, shows and resets a nickname`() {
        val lines = h.run("cmd InfBob nick", "cmd InfBob nick Bobby", "cmd InfBob nick")
        assertEquals("Bobby", nickname("InfBob"))
        // "bad name!" breaks the [a-zA-Z0-9_]+ rule, and ThisNicknameIsTooLong has 21 characters
        // against the maximum of 16. Naming InfCarol as the target is refused for InfBob.
        val more = h.run("cmd InfBob nick \"bad name!\"", "cmd InfBob nick ThisNicknameIsTooLong", "cmd InfBob nick Carl InfCarol",
            "cmd InfAdmin nick reset InfBob")
        assertHas(lines + more, "[InfBob] You do not have a nickname.", "[InfBob] The nickname of InfBob is now Bobby.", "[InfBob] Your nickname is Bobby.",
            "[InfBob] This nickname contains characters that are not allowed.", "[InfBob] This nickname is too long.", noPermission("InfBob"),
            "[InfAdmin] The nickname of InfBob has been removed.")
        assertEquals(null, nickname("InfBob"))
    }

    @Test
    fun `realname tells who is behind a nickname`() {
        // Asked with the player name InfBob, realname answers with the nickname Robert. The last
        // command resets the nickname so later tests see none.
        val lines = h.run("cmd InfAdmin nick Robert InfBob", "cmd InfAdmin realname InfBob", "console whois InfBob", "cmd InfAdmin realname Nobody",
            "cmd InfCarol realname InfBob", "cmd InfAdmin nick reset InfBob")
        assertHas(lines, "[InfAdmin] Robert is InfBob.", "[console] Robert is InfBob.", "[InfAdmin] Invalid command argument: No player found for input 'Nobody'.",
            noPermission("InfCarol"))
    }

    @Test
    fun `find tells the server of an online player only`() {
        // InfDave is offline, so find answers him as it would an unknown player.
        val lines = h.run("cmd InfBob find InfCarol", "console find InfBob", "cmd InfBob find InfDave", "cmd InfCarol find InfBob")
        assertHas(lines, "[InfBob] InfCarol is online on lobby.", "[console] InfBob is online on survival.",
            "[InfBob] Invalid command argument: No player found for input 'InfDave'.", noPermission("InfCarol"))
    }

    @Test
    fun `glist lists every server with its players`() {
        val lines = h.run("cmd InfBob glist", "cmd InfCarol glist")
        assertHas(lines, "[InfBob] survival (1): InfBob", "[InfBob] Total players online: 3", noPermission("InfCarol"))
        // InfAdmin and InfCarol are both on lobby in no fixed order, so only the prefix is
        // checked.
        assertTrue(lines.any { it.startsWith("[InfBob] lobby (2): ") }, lines.joinToString("\n"))
    }

    @Test
    fun `seen tells since when a player is online or offline`() {
        val lines = h.run("cmd InfBob seen InfCarol", "cmd InfBob seen InfDave", "cmd InfBob seen Nobody", "cmd InfCarol seen InfBob")
        assertTrue(lines.any { it.startsWith("[InfBob] InfCarol has been Online for ") }, lines.joinToString("\n"))
        assertTrue(lines.any { it.startsWith("[InfBob] InfDave has been Offline for ") }, lines.joinToString("\n"))
        assertHas(lines, "[InfBob] Invalid command argument: No player found for input 'Nobody'.", noPermission("InfCarol"))
    }

    @Test
    fun `ping shows the own ping, and another's with permission`() {
        val lines = h.run("cmd InfBob ping", "cmd InfBob ping InfAdmin", "cmd InfAdmin ping InfBob", "cmd InfBob ping Nobody", "cmd InfCarol ping")
        // InfBob holds only the base ping node. The expected count of two shows that "ping
        // InfAdmin" answers with his own ping.
        assertEquals(2, lines.count { it == "[InfBob] Your ping is 0ms." }, lines.joinToString("\n"))
        assertHas(lines, "[InfAdmin] The ping of InfBob is 0ms.", "[InfBob] Invalid command argument: No player found for input 'Nobody'.", noPermission("InfCarol"))
    }

    @Test
    fun `playtime shows and resets playtime`() {
        // Reads InfDave's stored playtime; !! makes the test fail if the column is null.
        val dave = { query("SELECT playtime FROM nm_players WHERE uuid = ?", uuid("InfDave")).single()!!.toLong() }
        assertTrue(dave() >= 1000)
        // InfBob naming InfCarol is refused; the reset sets InfDave's playtime to 0, which is
        // checked at the end.
        val lines = h.run("cmd InfBob playtime", "cmd InfBob pt InfCarol", "cmd InfAdmin playtime InfDave", "cmd InfAdmin playtime reset InfDave",
            "cmd InfAdmin playtime top", "cmd InfAdmin playtime Nobody")
        assertTrue(lines.any { it.startsWith("[InfBob] Your playtime is ") }, lines.joinToString("\n"))
        assertTrue(lines.any { it.startsWith("[InfAdmin] The playtime of InfDave is ") }, lines.joinToString("\n"))
        assertHas(lines, noPermission("InfBob"), "[InfAdmin] You've reset the playtime of InfDave", "[InfAdmin] ---------------- Top playtime (1/1) ----------------",
            "[InfAdmin] Invalid command argument: No player found for input 'Nobody'.")
        assertEquals(0L, dave())
    }

    @Test
    fun `whereami tells the own server`() {
        val lines = h.run("cmd InfBob whereami", "console whereami", "cmd InfCarol whereami")
        // whereami needs a player sender, so the console is refused by type, not by permission.
        assertHas(lines, "[InfBob] You are on survival.", "[console] NMSender is not allowed to execute that command. Must be of type Player", noPermission("InfCarol"))
    }

    @Test
    fun `lobby sends a player to the lobby server`() {
        // The second command uses the hub alias and finds InfBob already there. switch returns him
        // to survival, where glist and find expect him.
        val lines = h.run("cmd InfBob lobby", "cmd InfBob hub", "cmd InfBob whereami", "console lobby", "switch InfBob survival")
        assertHas(lines, "[InfBob] Connecting you to lobby...", "[InfBob] You are already connected to lobby!", "[InfBob] You are on lobby.",
            "[console] NMSender is not allowed to execute that command. Must be of type Player")
    }

    @Test
    fun `a server's name is a command that sends there`() {
        // The server-name command answers with its own messages rather than the shared
        // no-permission line. Switching InfAdmin back keeps lobby at two players for glist.
        val lines = h.run("cmd InfAdmin survival", "cmd InfAdmin survival", "cmd InfCarol survival", "console survival", "switch InfAdmin lobby")
        assertHas(lines, "[InfAdmin] Connecting you to survival...", "[InfAdmin] You are already connected to survival!",
            "[InfCarol] You do not have permission to do this!", "[console] This command can only be executed by a player!")
    }
}
