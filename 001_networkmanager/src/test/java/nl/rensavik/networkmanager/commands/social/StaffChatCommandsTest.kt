/*
 * Starts one proxy with admin and staff chat switched on, three players and three permission
 * levels (StfAdmin everything, StfBob staff chat only, StfCarol nothing), then types commands and
 * chat through the harness and checks the lines each player received. The per-class lifecycle lets
 * the non-static start and stop share one harness across all tests. Each test flips every mode it
 * toggles back again (on then off, or off then on), so the tests can run in any order against the
 * same players.
 */
package nl.rensavik.networkmanager.commands.social

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Staff chat typed on the started plugin: adminchat, staffchat and the notify toggles. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StaffChatCommandsTest {
    /**
     * Set once in start and shared by every test; stop closes it.
     */
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Map `+` lets the right-hand side win on a duplicate key, so these entries override
        // baseValues; each command value lists a name and an alias, e.g. "adminchat, ac".
        h = ProxyHarness(dir, baseValues + mapOf(
            "command_adminchat_enabled" to "1", "command_adminchat" to "adminchat, ac", "setting_adminchat_shortcut" to "!",
            "command_staffchat_enabled" to "1", "command_staffchat" to "staffchat, sc", "setting_staffchat_shortcut" to "@",
            "setting_antiswear_adminchat" to "0", "setting_antiswear_staffchat" to "0", "module_party" to "0"
        ))
        // Runs before the joins, so each player starts without settings or modes kept from an
        // earlier run.
        forgetPlayers("StfAdmin", "StfBob", "StfCarol")
        // The wait gives the granted permissions time to take effect before the first test types
        // anything.
        h.run("server lobby", "server survival", "join StfAdmin lobby", "join StfBob lobby", "join StfCarol lobby",
            "console nmperms user StfAdmin add *", "console nmperms user StfBob add networkmanager.command.staffchat", "wait 500")
    }

    @AfterAll
    fun stop() = h.close()

    @Test
    fun `adminchat sends to admins only and toggles admin chat mode`() {
        // With text, adminchat sends one message; without text (here via the ac alias) it toggles
        // the mode, so "secret plans" goes to admin chat and, after the second toggle, "public
        // words" goes to public chat.
        val lines = h.run("cmd StfAdmin adminchat hello admins", "cmd StfAdmin ac", "chat StfAdmin secret plans", "cmd StfAdmin adminchat",
            "chat StfAdmin public words", "cmd StfBob adminchat hi")
        assertHas(lines, "[StfAdmin] [AdminChat] StfAdmin: hello admins", "[StfAdmin] Admin chat has been enabled.", "[StfAdmin] [AdminChat] StfAdmin: secret plans",
            "[StfAdmin] Admin chat has been disabled.", "[StfCarol] StfAdmin: public words", noPermission("StfBob"))
        // StfBob has staff but not admin permission, so he must not see admin chat; StfCarol must
        // not see chat sent while the mode was on.
        assertLacks(lines, "[StfBob] [AdminChat] StfAdmin: hello admins", "[StfCarol] StfAdmin: secret plans")
    }

    @Test
    fun `staffchat sends to staff only and toggles staff chat mode`() {
        // Same shape as the admin test: the sender sees his own staff message, "sc" toggles the
        // mode on and the bare command toggles it off.
        val lines = h.run("cmd StfBob staffchat hi staff", "cmd StfBob sc", "chat StfBob in staff mode", "cmd StfBob staffchat", "cmd StfCarol staffchat hi")
        assertHas(lines, "[StfAdmin] [StaffChat] StfBob: hi staff", "[StfBob] [StaffChat] StfBob: hi staff", "[StfBob] Staff chat has been enabled.",
            "[StfAdmin] [StaffChat] StfBob: in staff mode", "[StfBob] Staff chat has been disabled.", noPermission("StfCarol"))
        assertLacks(lines, "[StfCarol] [StaffChat] StfBob: hi staff", "[StfCarol] StfBob: in staff mode")
    }

    @Test
    fun `notify turns a staff member's notifications off and on`() {
        // Bare notify and the notifications alias each flip all notifications, so "while away"
        // misses StfAdmin and "back" reaches him; the two identical staffchat calls flip that
        // setting off and on again, and an unknown name gives an argument error.
        val lines = h.run("cmd StfAdmin notify", "cmd StfBob staffchat while away", "cmd StfAdmin notifications", "cmd StfBob staffchat back",
            "cmd StfAdmin notify staffchat StfBob", "cmd StfAdmin notify staffchat StfBob", "cmd StfAdmin notify Nobody", "cmd StfCarol notify")
        assertHas(lines, "[StfAdmin] Notifications have been disabled.", "[StfBob] [StaffChat] StfBob: while away", "[StfAdmin] Notifications have been enabled.",
            "[StfAdmin] [StaffChat] StfBob: back", "[StfAdmin] Staff chat notifications are now disabled.", "[StfAdmin] Staff chat notifications are now enabled.",
            "[StfAdmin] Invalid command argument: No player found for input 'Nobody'.", noPermission("StfCarol"))
        assertLacks(lines, "[StfAdmin] [StaffChat] StfBob: while away")
    }
}
