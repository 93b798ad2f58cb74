/*
 * Integration test for the Tags extension. It first runs the proxy harness so the three players
 * exist in the database, then seeds 46 tags and starts one server harness with the extension jar
 * installed. The tests then drive commands, menu clicks and chat through `server.run`. Results are
 * checked directly against the `nm_tags` and `nm_players` rows through `query` and `update`.
 * Because the class lifecycle is per class, every test shares that single server and its database
 * rows, so a tag or player tag left by one test is visible to the next.
 */
package nl.rensavik.networkmanager.extensions.tags

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.ServerHarness
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content.InventoryContents
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.Bukkit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The plugin started on the stand-in server with the packed Tags jar (system property `tags.jar`)
 * in its extensions folder, after the proxy has created the players. 46 tags for every server are
 * there from the start, so the menu (45 tags a page) has at least two pages.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TagsIT {
    private lateinit var server: ServerHarness
    /**
     * A cast, so this throws if the runner's plugin is not `NetworkManager`.
     */
    private val plugin get() = server.runner.plugin as NetworkManager

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // Each player joins and quits the lobby once; for example, `ADMIN` expands to "join
        // TagsItAdmin lobby", "quit TagsItAdmin", which makes the `nm_players` rows the later
        // `playerTag` lookups need.
        ProxyHarness(dir.resolve("proxy")).use { proxy -> proxy.run("server lobby", *PLAYERS.flatMap { listOf("join $it lobby", "quit $it") }.toTypedArray()) }
        // Clears rows left by earlier runs, nulling players' tag ids before the tags are deleted
        // so no player row keeps pointing at a removed tag.
        update("UPDATE nm_players SET tagid = NULL WHERE username LIKE 'TagsIt%'")
        update("DELETE FROM nm_tags WHERE name LIKE 'tagsit%'")
        // Inserts names tagsitp0 to tagsitp45; with 45 tags a page, the 46th forces a second page.
        repeat(46) { update("INSERT INTO nm_tags(name, tag, description, server) VALUES (?, ?, '', 'all')", "tagsitp$it", "&7P$it") }

        val extensions = dir.resolve("server/plugins/NetworkManager/extensions")
        Files.createDirectories(extensions)
        // Copied before the server harness starts so the extension is in the folder when the
        // plugin loads.
        Files.copy(Path.of(System.getProperty("tags.jar")), extensions.resolve("Tags.jar"))
        server = ServerHarness(dir.resolve("server"), mapOf("module_tags" to "1"))
        // Only `ADMIN` joins with op.
        server.run("join $ADMIN op", "join $BOB", "join $CARL")
    }

    @AfterAll
    fun stop() = server.close()

    @Test
    fun `tags commands change the tags and player tags in the database`() {
        assertEquals(listOf("[$ADMIN] The tag &6VIP has been created."), server.run("cmd $ADMIN tags create tagsitvip &6VIP"))
        // `CONCAT_WS` keeps the empty description as an empty field, hence the double bar.
        assertEquals("&6VIP||all", tag("tagsitvip"))
        // A second create with the same name is refused and leaves the stored row unchanged.
        assertEquals(listOf("[$ADMIN] The tag tagsitvip already exists."), server.run("cmd $ADMIN tags create tagsitvip &6VIP"))

        server.run("cmd $ADMIN tag setdesc tagsitvip Very Important")
        assertEquals("&6VIP|Very Important|all", tag("tagsitvip"))

        server.run("cmd $ADMIN tags set $BOB tagsitvip")
        assertEquals("tagsitvip", playerTag(BOB))
        assertEquals(listOf("[$ADMIN] The player TagsItNobody could not be found!"), server.run("cmd $ADMIN tags set TagsItNobody tagsitvip"))
        server.run("cmd $ADMIN tags unset $BOB")
        assertNull(playerTag(BOB))

        // A tag written to the database by someone else is known after a reload.
        update("INSERT INTO nm_tags(name, tag, description, server) VALUES ('tagsitdb', 'DB', '', 'all')")
        // The tag inserted straight into the database is only picked up after this reload.
        server.run("cmd $ADMIN tags reload x")
        // The permission reply naming tagsitdb shows the plugin knows the reloaded tag.
        assertEquals(listOf("[$ADMIN] networkmanager.tag.tagsitdb"), server.run("cmd $ADMIN tags permission tagsitdb"))

        server.run("cmd $ADMIN tags delete tagsitvip")
        assertNull(tag("tagsitvip"))
    }

    @Test
    fun `the menu turns pages, sets and clears the tag and closes`() {
        server.run("cmd $ADMIN tags")
        assertEquals("§cTagsGUI", menu()!!.title)
        // Slot 53 goes to the next page and 45 back, as the page numbers checked here show.
        server.run("click $ADMIN 53")
        assertEquals(2, menu()!!.pagination().page())
        server.run("click $ADMIN 45")
        assertEquals(1, menu()!!.pagination().page())

        // The item's display name, without its `§o` prefix, is the tag name that clicking slot 0
        // stores.
        val name = menu()!!.get(0).get().itemStack.itemMeta.displayName.removePrefix("§o")
        assertEquals(1, server.run("click $ADMIN 0").count { it.startsWith("[$ADMIN] Your tag is now ") })
        assertEquals(name, playerTag(ADMIN))
        // A null menu means the click closed it.
        assertNull(menu())

        server.run("cmd $ADMIN tags")
        // Slot 52 clears the player's tag.
        assertEquals(listOf("[$ADMIN] Your tag has been removed."), server.run("click $ADMIN 52"))
        assertNull(playerTag(ADMIN))

        server.run("cmd $ADMIN tags 2 x")
        assertEquals(2, menu()!!.pagination().page())
        // Slot 49 closes the menu.
        server.run("click $ADMIN 49")
        assertNull(menu())
    }

    @Test
    fun `chat forces this server's tag on a player with its force permission`() {
        // Created for this server's own name rather than for all servers.
        server.run("cmd $ADMIN tags create tagsitforce &4Forced ${plugin.serverName}")
        Bukkit.getPlayer(uuid(CARL))!!.setPermission("networkmanager.tags.force.tagsitforce", true)
        // The chat message alone, with the force permission set, is what stores the tag for
        // `CARL`.
        server.run("chat $CARL hello")
        assertEquals("tagsitforce", playerTag(CARL))
    }

    private fun menu(): InventoryContents? = plugin.bootstrap.inventoryManager.getContents(uuid(ADMIN)).orElse(null)

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name, the id an offline-mode server gives that
     * player.
     */
    private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    /** The tag's text, description and server, or null without such a tag. */
    private fun tag(name: String): String? = query("SELECT CONCAT_WS('|', tag, description, server) FROM nm_tags WHERE name = ?", name)

    /**
     * The left join yields a null name when the player has no tag id.
     */
    private fun playerTag(player: String): String? =
        query("SELECT nm_tags.name FROM nm_players LEFT JOIN nm_tags ON nm_tags.id = nm_players.tagid WHERE username = ?", player)

    /**
     * Opens a connection per call and returns the first column of the first row, or null when
     * there is no row.
     */
    private fun query(sql: String, value: String): String? = ProxyHarness.connection().use { connection ->
        connection.prepareStatement(sql).use { ps ->
            ps.setString(1, value)
            ps.executeQuery().use { if (it.next()) it.getString(1) else null }
        }
    }

    private fun update(sql: String, vararg values: String) = ProxyHarness.connection().use { connection ->
        connection.prepareStatement(sql).use { ps ->
            values.forEachIndexed { i, value -> ps.setString(i + 1, value) }
            ps.executeUpdate()
        }
    }

    companion object {
        private const val ADMIN = "TagsItAdmin"
        private const val BOB = "TagsItBob"
        private const val CARL = "TagsItCarl"
        private val PLAYERS = listOf(ADMIN, BOB, CARL)
    }
}
