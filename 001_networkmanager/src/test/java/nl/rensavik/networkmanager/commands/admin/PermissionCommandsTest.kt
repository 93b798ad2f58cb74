/*
 * Drives the plugin's /nmperms command through one shared ProxyHarness and checks two things: the
 * text each step prints and, for removals and deletions, the rows left in the nm_permissions
 * tables. start clears leftover rows for the Perm players and the permstaff group. It then opens a
 * single harness with two servers and two players that every test reuses, so tests affect each
 * other only through that shared state. Each test runs one script with h.run, searches the
 * returned lines, and passes them through text() as the failure message.
 */
package nl.rensavik.networkmanager.commands.admin

import java.nio.file.Path
import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The plugin's own permission command (/nmperms) typed on the started plugin; whether a player may
 * use /execute shows the effect. PermAlice and PermBob are on permhub, permside is the second
 * server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PermissionCommandsTest {
    private lateinit var h: ProxyHarness
    /**
     * Reply to a player who lacks networkmanager.command.execute. Tests find it by position in the
     * output, so it must equal the output line exactly, name tag included.
     */
    private val refused = "[PermBob] I'm sorry, but you do not have permission to perform this command."
    /**
     * Reply once the permission check passes. permnowhere names no registered server, so /execute
     * stops at the server lookup, and this answer proves the player was allowed without anything
     * running on a server.
     */
    private val allowed = "[PermBob] Could not find a server or proxy with the name permnowhere!"

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // The statements run in this order because the group-permission delete joins on
        // nm_permissions_groups to find permstaff's rows. Deleting the group row first would leave
        // its permissions behind.
        sql(
            "DELETE FROM nm_permissions_playerperms WHERE playeruuid IN (SELECT uuid FROM nm_permissions_players WHERE name LIKE 'Perm%')",
            "DELETE FROM nm_permissions_playergroups WHERE playeruuid IN (SELECT uuid FROM nm_permissions_players WHERE name LIKE 'Perm%')",
            "DELETE p FROM nm_permissions_groupperms p JOIN nm_permissions_groups g ON p.groupid = g.id WHERE g.name = 'permstaff'",
            "DELETE FROM nm_permissions_groups WHERE name = 'permstaff'",
        )
        // The permissions module is switched on ("1") and the server manager off ("0") for this
        // harness.
        h = ProxyHarness(dir, mapOf("module_permissions_bungee" to "1", "module_servermanager" to "0"))
        h.run("server permhub", "server permside", "join PermAlice permhub", "join PermBob permhub")
    }

    @AfterAll
    fun stop() = h.close()

    @Test
    fun `user permissions are added and removed`() {
        // The same execute is typed once after the grant and once after the removal. PermNobody
        // has never joined, so no UUID exists for it.
        val lines = h.run(
            "console nmperms user PermBob add networkmanager.command.execute", "cmd PermBob execute permnowhere say hi",
            "console nmperms user PermBob remove networkmanager.command.execute", "cmd PermBob execute permnowhere say hi",
            "console nmperms user PermNobody add networkmanager.command.execute",
        )
        assertTrue("[console] NMPerms » Added permission networkmanager.command.execute." in lines, text(lines))
        assertTrue(allowed in lines, text(lines))
        assertTrue("[console] NMPerms » Removed permission networkmanager.command.execute." in lines, text(lines))
        // The refusal must come after the allowed reply. indexOf gives -1 for a missing line, so
        // this also fails when no refusal was printed.
        assertTrue(lines.indexOf(refused) > lines.indexOf(allowed), text(lines))
        assertTrue("[console] NMPerms » Could not find UUID for player PermNobody." in lines, text(lines))
        // A count of zero shows that removal deletes the row from nm_permissions_playerperms.
        assertEquals(0, count("SELECT COUNT(*) FROM nm_permissions_playerperms p JOIN nm_permissions_players u ON p.playeruuid = u.uuid WHERE u.name = 'PermBob'"))
    }

    @Test
    fun `an expiry is typed in the default date format, user answers name the player`() {
        // The last argument is the expiry in day-month-year form, and the reply repeats it
        // unchanged.
        val lines = h.run(
            "console nmperms user PermAlice add networkmanager.command.execute all all 31-12-2030", "console nmperms user PermAlice prefix set [A]",
            "console nmperms user PermAlice delete",
        )
        assertTrue("[console] NMPerms » Added permission networkmanager.command.execute until 31-12-2030." in lines, text(lines))
        assertTrue("[console] NMPerms » The prefix of PermAlice has been set to [A]." in lines, text(lines))
        assertTrue("[console] NMPerms » Player PermAlice has been deleted." in lines, text(lines))
    }

    @Test
    fun `a group passes its permissions to its members until it is deleted`() {
        // The first delete, without confirm, only asks for confirmation. permnosuch is never
        // created, and the final execute comes after the confirmed delete.
        val lines = h.run(
            "console nmperms group permstaff create", "console nmperms group permstaff add networkmanager.command.execute",
            "console nmperms user PermBob addgroup permstaff", "cmd PermBob execute permnowhere say hi",
            "console nmperms group permnosuch add networkmanager.command.execute",
            "console nmperms group permstaff delete", "console nmperms group permstaff delete confirm", "cmd PermBob execute permnowhere say hi",
        )
        assertTrue("[console] NMPerms » Group permstaff has been created." in lines, text(lines))
        assertTrue("[console] NMPerms » Added group permstaff." in lines && allowed in lines, text(lines))
        assertTrue("[console] NMPerms » Group permnosuch does not exist." in lines, text(lines))
        assertTrue("[console] NMPerms » You are about to delete a group. Confirm with /nmp group permstaff delete confirm" in lines, text(lines))
        // The refusal must follow the allowed reply, so the permission PermBob held through
        // permstaff ends with the group.
        assertTrue(lines.indexOf(refused) > lines.indexOf(allowed), text(lines))
        assertEquals(0, count("SELECT COUNT(*) FROM nm_permissions_groups WHERE name = 'permstaff'"))
    }

    @Test
    fun `verbose shows the permission checks that match the filter while it is on`() {
        val lines = h.run(
            "cmd PermBob nmperms verbose on", "console nmperms user PermAlice add networkmanager.permissions.verbose",
            "cmd PermAlice nmperms verbose on networkmanager.command.execute", "cmd PermBob execute permnowhere say hi",
            "cmd PermAlice nmperms verbose off", "cmd PermBob execute permnowhere say hi",
        )
        // take(1) pins the refusal as the very first output line, since PermBob holds no verbose
        // permission at that point.
        assertTrue("[PermBob] You do not have permission to do this!" in lines.take(1), text(lines))
        assertTrue("[PermAlice] Enabled verbose logging for permissions matching: networkmanager.command.execute" in lines, text(lines))
        val checks = lines.filter { it.startsWith("[PermAlice] VB > PermBob - networkmanager.command.execute") }
        // Every verbose line PermAlice receives must contain "execute", so checks outside the
        // filter must not reach her.
        assertTrue(checks.isNotEmpty() && lines.none { it.startsWith("[PermAlice] VB >") && "execute" !in it }, text(lines))
        // The disable reply comes after the last check, so the execute typed after "off" produced
        // no verbose line.
        assertTrue(lines.indexOf("[PermAlice] Disabled verbose logging.") > lines.indexOf(checks.last()), text(lines))
    }

    private fun text(lines: List<String>) = lines.joinToString("\n")

    /**
     * Reads column 1 of the first row, which suits COUNT(*) queries because they always return
     * exactly one row.
     */
    private fun count(query: String): Int = ProxyHarness.connection().use { c -> c.createStatement().use { s -> s.executeQuery(query).use { it.next(); it.getInt(1) } } }

    /**
     * Each statement runs inside runCatching, so a failing one is skipped and the rest still run.
     */
    private fun sql(vararg statements: String) = ProxyHarness.connection().use { c ->
        c.createStatement().use { s -> statements.forEach { runCatching { s.execute(it) } } }
    }
}
