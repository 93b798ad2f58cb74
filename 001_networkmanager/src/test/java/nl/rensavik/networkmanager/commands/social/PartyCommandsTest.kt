/*
 * Starts one plugin with the party module and three players on two servers, then types party
 * commands and checks the returned lines. PtyAnna holds every permission, while PtyBob and
 * PtyCarol get only the party nodes listed in start. Both tests end with PtyBob leaving, which
 * removes the two-member party, so either test can run first.
 */
package nl.rensavik.networkmanager.commands.social

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Parties typed on the started plugin: the party subcommands and partychat. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PartyCommandsTest {
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // The party chat filters are set to 0, and the expected lines carry the messages exactly
        // as typed.
        h = ProxyHarness(dir, baseValues + mapOf(
            "module_party" to "1", "command_party" to "party, p", "setting_party_maxsize" to "8",
            "setting_antiswear_party" to "0", "setting_anticaps_party" to "0", "setting_antispam_party" to "0", "setting_antiad_party" to "0"
        ))
        forgetPlayers("PtyAnna", "PtyBob", "PtyCarol")
        val bob = listOf("party", "party.join", "party.leave", "party.chat", "party.status", "partychat").map { "console nmperms user PtyBob add networkmanager.command.$it" }
        // PtyCarol lacks party.status, so her status command is the one refused. She is also never
        // invited, so her join is not expected to succeed.
        val carol = listOf("party", "party.join", "partychat").map { "console nmperms user PtyCarol add networkmanager.command.$it" }
        h.run("server lobby", "server survival", "join PtyAnna lobby", "join PtyBob survival", "join PtyCarol lobby",
            "console nmperms user PtyAnna add *", *(bob + carol).toTypedArray(), "wait 500")
    }

    @AfterAll
    fun stop() = h.close()

    @Test
    fun `party invite, join, status, chat and leave`() {
        // The error cases are leaving before joining any party, inviting oneself and inviting an
        // unknown name. Once PtyBob leaves, PtyAnna is alone and the party is removed.
        val lines = h.run("cmd PtyBob party leave", "cmd PtyAnna party invite PtyBob", "cmd PtyAnna p invite PtyAnna", "cmd PtyAnna party invite Nobody",
            "cmd PtyBob party join PtyAnna", "cmd PtyCarol party join PtyAnna", "cmd PtyBob party status", "cmd PtyBob party chat hello party",
            "cmd PtyCarol party status", "cmd PtyBob party leave", "cmd PtyAnna party status")
        assertHas(lines, "[PtyBob] You are not in a party.", "[PtyBob] Party » PtyAnna invited you to their party. [Join]", "[PtyAnna] Party » You invited PtyBob to your party.",
            "[PtyAnna] You cannot invite yourself.", "[PtyAnna] Invalid command argument: No player found for input 'Nobody'.",
            "[PtyBob] Party » You joined the party of PtyAnna.", "[PtyAnna] Party » PtyBob joined the party.",
            "[PtyBob] Party (2/-)", "[PtyBob] Leader: PtyAnna", "[PtyBob] - PtyBob (survival)", "[PtyAnna] Party » PtyBob: hello party",
            noPermission("PtyCarol"), "[PtyAnna] Party » PtyBob left the party.", "[PtyAnna] Party » The party has been removed because it is empty.",
            "[PtyAnna] You are not in a party.")
        assertLacks(lines, "[PtyCarol] Party » You joined the party of PtyAnna.")
    }

    @Test
    fun `partychat sends to the party and toggles party chat mode`() {
        // pc toggles party chat mode: the chat line typed while it is on reaches the party, and
        // the one after the second toggle is public.
        val lines = h.run("cmd PtyAnna party invite PtyBob", "cmd PtyBob party join PtyAnna", "cmd PtyBob partychat hi all", "cmd PtyBob pc",
            "chat PtyBob in party mode", "cmd PtyBob pc", "chat PtyBob in public", "cmd PtyCarol partychat hi", "cmd PtyBob party leave")
        assertHas(lines, "[PtyAnna] Party » PtyBob: hi all", "[PtyBob] Party chat has been enabled.", "[PtyAnna] Party » PtyBob: in party mode",
            "[PtyBob] Party chat has been disabled.", "[PtyBob] PtyBob: in public", "[PtyCarol] You are not in a party.")
        assertLacks(lines, "[PtyBob] PtyBob: in party mode", "[PtyAnna] Party » PtyBob: in public")
    }
}
