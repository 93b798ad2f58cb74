/*
 * Checks the networkmanager PlaceholderAPI expansion end to end. A first proxy run fills the
 * database by command with a permission group, punishments, tickets and two players who then quit,
 * and is closed. Direct SQL then sets playtimes and adds a language message. A server harness
 * starts with the same modules; the expansion class is loaded from the copied jar and registered,
 * and two players join. Each test resolves placeholders for a player and compares them with
 * literals or with counts taken from the same database.
 */
package nl.rensavik.networkmanager

import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The expansion, loaded from the packed jar (system property `papi.jar`) as PlaceholderAPI loads
 * one from its expansions folder and registered, answers `%networkmanager_...%` for a player on
 * the stand-in server from the started plugin and the database the proxy filled.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlaceholderExpansionIT {
    /**
     * Created in start and closed in stop, so every test talks to one running server.
     */
    private lateinit var server: ServerHarness
    /**
     * Given to both harnesses so that the proxy and the server enable the same modules.
     */
    private val modules = mapOf("module_permissions_bungee" to "1", "module_permissions_spigot" to "1",
        "module_punishments" to "1", "module_reports" to "1", "module_tickets" to "1")

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Grants PapiBen only the three ticket commands, so he can create and close tickets while
        // staying in the default group.
        val ticket = listOf("ticket", "ticket.create", "ticket.close").map { "console nmperms user PapiBen add networkmanager.command.$it" }
        ProxyHarness(dir.resolve("proxy"), modules).use {
            // The group is deleted first so one from an earlier run does not carry over.
            // PapiCleo's warn, kick and ban give the punishment totals something to count.
            it.run("console nmperms group papistaff delete confirm", "server lobby", "join PapiAnna", "join PapiBen", "join PapiCleo",
                "console nmperms group papistaff create", "console nmperms group papistaff setladder papiladder", "console nmperms group papistaff setrank 7",
                "console nmperms group papistaff prefix set &c[PapiStaff]", "console nmperms group papistaff add papi.fly",
                "console nmperms user PapiAnna addgroup papistaff", *ticket.toTypedArray(),
                "console warn PapiCleo be nice", "console kick PapiCleo lobby afk", "console ban PapiCleo lobby griefing", "wait 300")
            // Two tickets; one is closed below and one stays open, so that none of the ticket
            // totals is 0.
            val created = it.run("cmd PapiBen ticket create \"Lost\" my sword", "cmd PapiBen ticket create \"Found\" my sword")
            // For a line such as "[PapiBen] Your ticket #12 ..." this takes the text after # up to
            // the next space, giving "12".
            val id = created.first { line -> line.startsWith("[PapiBen] Your ticket #") }.substringAfter('#').substringBefore(' ')
            it.run("cmd PapiBen ticket close $id", "quit PapiAnna", "quit PapiBen", "wait 300")
        }
        // Playtimes in ms: 3,600,000,000 is 1000 hours, shown as 41 days 16 hours in the top list,
        // and 3,723,000 is 1 h 2 min 3 s.
        ProxyHarness.connection().use { c ->
            c.prepareStatement("UPDATE nm_players SET playtime = ? WHERE username = ?").use { ps ->
                listOf("PapiAnna" to 3_600_000_000L, "PapiBen" to 3_723_000L).forEach { (name, playtime) -> ps.setLong(1, playtime); ps.setString(2, name); ps.executeUpdate() }
            }
            // A message of the expansion's own (the plugin ships none under this key), as an admin adds it.
            c.prepareStatement("INSERT INTO nm_language_messages(language_id, `key`, message, version) SELECT id, 'lang_playtime_list', ?, '2.2.0' FROM nm_languages " +
                "ON DUPLICATE KEY UPDATE message = VALUES(message)").use { ps -> ps.setString(1, "&e%playername%&7: %playtime%"); ps.executeUpdate() }
        }

        val expansions = Files.createDirectories(dir.resolve("server/plugins/PlaceholderAPI/expansions"))
        val jar = Files.copy(Path.of(System.getProperty("papi.jar")), expansions.resolve("NetworkManager-Expansion.jar"))
        server = ServerHarness(dir.resolve("server"), modules)
        // The test's class loader is the parent, so PlaceholderExpansion resolves to the class the
        // test already has and the cast succeeds.
        val expansion = URLClassLoader(arrayOf(jar.toUri().toURL()), javaClass.classLoader)
            .loadClass("nl.rensavik.networkmanager.NetworkManagerPlaceholderAPIExpension").getConstructor().newInstance() as PlaceholderExpansion
        assertTrue(expansion.register())
        server.run("join PapiAnna", "join PapiBen")
    }

    @AfterAll
    fun stop() {
        server.close()
        // Turns module_permissions_spigot back off in the stored values, since this class switched
        // it on.
        ProxyHarness.setValues(mapOf("module_permissions_spigot" to "0"))
    }

    /** The text through PlaceholderAPI for the player, as `[papi] text`. */
    private fun papi(player: String, vararg placeholders: String): List<String> =
        placeholders.map { server.run("papi $player %networkmanager_$it%", settleMillis = 20).single() }

    private fun count(sql: String): Int = ProxyHarness.connection().use { c ->
        c.prepareStatement(sql).use { ps -> ps.executeQuery().use { it.next(); it.getInt(1) } }
    }

    @Test
    fun `player data of the requester`() {
        assertEquals(listOf("PapiAnna", "PapiAnna", "English", "1000h 0m 0s", "2").map { "[papi] $it" },
            papi("PapiAnna", "username", "nickname", "language", "playtime", "players"))
        // Live playtime adds the time since the last login to the stored 1000 hours.
        assertTrue(papi("PapiAnna", "liveplaytime").single().startsWith("[papi] 1000h "))
    }

    @Test
    fun `group and permission data`() {
        // group_papinone_id asks about a group that does not exist, which yields the error text.
        assertEquals(listOf("&c[PapiStaff]", "papistaff", "papistaff", "true", "false", "papiladder", "7", "Error: Group not found").map { "[papi] $it" },
            papi("PapiAnna", "prefix", "primarygroup", "groupname_papiladder", "has_permission_papi.fly", "has_permission_papi.walk",
                "group_papistaff_ladder", "group_papistaff_rank", "group_papinone_id"))
        // PapiBen reads PapiAnna's primary group through player_PapiAnna_, then his own, which is
        // default.
        assertEquals(listOf("[papi] papistaff", "[papi] default"), papi("PapiBen", "player_PapiAnna_primarygroup", "primarygroup"))
    }

    @Test
    fun `messages in the player's language, the key when missing`() {
        // A key with no message comes back as the key itself.
        assertEquals(listOf("[papi] dd-MM-yyyy HH:mm", "[papi] lang_papi_nosuch"), papi("PapiAnna", "message_lang_datetime_format", "message_lang_papi_nosuch"))
    }

    @Test
    fun `playtime top of the cached players`() {
        // Ranks by stored playtime, so PapiAnna's 1000 hours come first; 11 is outside the allowed
        // range of 1 to 10.
        assertEquals(listOf("§ePapiAnna§7: 41 days 16 hours", "§ePapiBen§7: 1 hours 2 minutes 3 seconds", "Please define an number between 1 - 10").map { "[papi] $it" },
            papi("PapiBen", "playtime_top_1", "playtime_top_2", "playtime_top_11"))
    }

    @Test
    fun `network totals of punishments`() {
        // Takes the types of punishments whose player is in nm_players, so the expectation follows
        // whatever the database holds, including rows from other runs.
        val types = ProxyHarness.connection().use { c ->
            c.prepareStatement("SELECT type FROM nm_punishments JOIN nm_players ON nm_players.uuid = nm_punishments.uuid").use { ps -> ps.executeQuery().use { generateSequence { if (it.next()) Punishment.Type.getType(it.getInt(1)) else null }.toList() } }
        }
        val bans = setOf("GBAN", "GTEMPBAN", "GIPBAN", "GTEMPIPBAN", "BAN", "TEMPBAN", "IPBAN", "TEMPIPBAN")
        // Mute names come from the ban names by replacing BAN with MUTE, e.g. GTEMPIPBAN becomes
        // GTEMPIPMUTE.
        val expected = listOf(types.size, types.count { it.name in bans }, types.count { it.name in bans.map { b -> b.replace("BAN", "MUTE") } },
            types.count { it == Punishment.Type.KICK }, types.count { it == Punishment.Type.WARN })
        // Bans, kicks and warns must each be above 0, so the comparison is not all zeros; mutes
        // may be 0.
        assertTrue(expected[1] > 0 && expected[3] > 0 && expected[4] > 0, expected.toString())
        assertEquals(expected.map { "[papi] $it" }, papi("PapiAnna", "total_punishments", "total_bans", "total_mutes", "total_kicks", "total_warns"))
    }

    @Test
    fun `network totals of tickets`() {
        val tickets = "SELECT COUNT(*) FROM nm_tickets_tickets JOIN nm_players ON creator = uuid"
        val expected = listOf(count(tickets), count("$tickets WHERE active = 0"), count("$tickets WHERE active = 1"))
        // Start left one open and one closed ticket, so each count should be above 0.
        assertTrue(expected.none { it == 0 }, expected.toString())
        assertEquals(expected.map { "[papi] $it" }, papi("PapiAnna", "total_tickets", "closed_tickets", "open_tickets"))
    }

    @Test
    fun `an unknown placeholder is left as it is`() {
        // The raw placeholder text is returned unchanged when the expansion does not know the
        // name.
        assertEquals(listOf("[papi] %networkmanager_papi_nosuch%"), papi("PapiAnna", "papi_nosuch"))
    }
}
