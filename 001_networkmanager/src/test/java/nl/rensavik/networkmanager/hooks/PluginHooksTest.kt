/*
 * Starts one proxy with four plugins loaded and RedisBungee under the id hooksproxy. It puts
 * HkAnna on hklobby, HkBen and HkCleo on hkgames, and HkDan on hkside, and the expected counts
 * follow from this spread. Placeholders are resolved through a console test command, and a
 * player's message through a player command. Vanish is undone within its test. The LuckPerms and
 * UltraPermissions data added by tests stays on the proxy.
 */
package nl.rensavik.networkmanager.hooks

import com.velocitypowered.api.network.ProtocolVersion
import io.github.miniplaceholders.api.MiniPlaceholders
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
 * Jobs 95 to 100, 103 and 104: the placeholders resolved in messages (core, parseother,
 * redisbungee, premiumvanish, luckperms, the MiniPlaceholders expansion and its tags in NM
 * messages) and the hooks into LuckPerms (with its context calculators), PremiumVanish,
 * MiniPlaceholders, RedisBungee and UltraPermissions, each plugin's stand-in loaded on the proxy.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginHooksTest {
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        System.setProperty("standin.plugins", "LuckPerms,PremiumVanish,MiniPlaceholders,UltraPermissions")
        System.setProperty("standin.redisbungee", "hooksproxy")
        try {
            // The max-player amount of 77 shows up in the placeholder checks.
            h = ProxyHarness(dir, mapOf("module_permissions_bungee" to "1", "module_servermanager" to "0", "module_maxplayers" to "1",
                "setting_maxplayers_amount" to "77", "command_lookup_enabled" to "1", "command_lookup" to "lookup"))
        } finally {
            System.clearProperty("standin.plugins")
            System.clearProperty("standin.redisbungee")
        }
        h.run("server hklobby", "server hkgames", "server hkside", "join HkAnna hklobby", "join HkBen hkgames", "join HkCleo hkgames", "join HkDan hkside")
    }

    @AfterAll
    fun stop() {
        h.close()
        // Removes the expansion from MiniPlaceholders' static registry so it does not outlive this
        // proxy.
        MiniPlaceholders.getExpansionByName("networkmanager")?.unregister()
    }

    private fun placeholders(player: String, text: String): String =
        h.run("console networkmanager test placeholder $player $text").single { it.startsWith("[console]") }.removePrefix("[console] ")

    @Test
    fun `the hook manager loads a hook for each of these plugins on the proxy`() {
        val lines = h.run("console networkmanager about")

        // The hooks follow the Hooks: line, one per line as name and version, and must appear in
        // this order.
        assertEquals(listOf("LuckPerms", "PremiumVanish", "MiniPlaceholders", "UltraPermissions").map { "[console]  $it - standin" },
            lines.dropWhile { !it.startsWith("[console] Hooks:") }.drop(1))
    }

    @Test
    fun `core placeholders give the player, server, counts and group, an unknown server group says so`() {
        // 2 counts HkBen and HkCleo on hkgames. hknone is neither a server nor a group, so that
        // placeholder prints the error text.
        assertEquals("HkAnna on hklobby, max 77, 2 in hkgames, Invalid server or group name., group default",
            placeholders("HkAnna", "%playername% on %server%, max %maxplayers%, %players@hkgames% in hkgames, %players@hknone%, group %primarygroup%"))
    }

    @Test
    fun `parseother resolves a placeholder for another player, an unknown player is left as it is`() {
        // HkNobody is not online, so the whole placeholder is left as written.
        assertEquals("hkgames / %parseother_{HkNobody}_{server}%", placeholders("HkAnna", "%parseother_{HkBen}_{server}% / %parseother_{HkNobody}_{server}%"))
    }

    @Test
    fun `redisbungee placeholders give the proxy and a server's network players, an unknown one is left`() {
        // 2 counts HkBen and HkCleo on hkgames across the network; the unknown key nosuch stays
        // unchanged.
        assertEquals("hooksproxy 2 %redisbungee_x_nosuch_hkgames%", placeholders("HkAnna", "%redisbungee_proxy% %redisbungee_x_onlineplayers_hkgames% %redisbungee_x_nosuch_hkgames%"))
    }

    @Test
    fun `premiumvanish placeholders leave vanished players out, a server count needs a player`() {
        h.run("vanish HkCleo")
        val ben = placeholders("HkBen", "%premiumvanish_vanishedplayers% %premiumvanish_bungeeplayercount% %premiumvanish_serverplayercount_hkgames% %premiumvanish_isvanished%")
        val cleo = placeholders("HkCleo", "%premiumvanish_isvanished%")
        // --null resolves without a player, so the server count that needs one stays unresolved.
        val nobody = h.run("console networkmanager test placeholder --null %premiumvanish_serverplayercount%")
        // Vanish is undone so the other tests see HkCleo counted again.
        h.run("vanish HkCleo off")

        // With HkCleo vanished: 1 vanished player, 3 of 4 players on the proxy, 1 of 2 on hkgames,
        // and HkBen not vanished.
        assertEquals("1 3 1 false", ben)
        assertEquals("true", cleo)
        assertTrue("[console] %premiumvanish_serverplayercount%" in nobody, nobody.joinToString("\n"))
    }

    @Test
    fun `luckperms placeholders read the user's groups and meta in the contexts the calculators give, an unknown key is left`() {
        // The player-version context takes the name of the newest protocol, the version players
        // here join with. So hkvip applies, and hkold, tied to 1.8, does not.
        val version = nl.rensavik.networkmanager.api.utils.ProtocolVersion.getVersionName(ProtocolVersion.MAXIMUM_VERSION.protocol)
        h.run("luckperms group hkvip meta prefix [VIP]", "luckperms group hkvip parent hkmember", "luckperms user HkAnna parent hkvip player-version=$version",
            "luckperms user HkAnna parent hkold player-version=1.8", "luckperms user HkAnna meta rank gold")

        // hkmember is inherited through hkvip's parent. in_group_hkold is false because its
        // context does not match.
        assertEquals("[VIP] | hkvip | hkvip, hkmember | gold | false | %luckperms_nosuch%",
            placeholders("HkAnna", "%luckperms_prefix% | %luckperms_groups% | %luckperms_inherited_groups% | %luckperms_meta_rank% | %luckperms_in_group_hkold% | %luckperms_nosuch%"))
    }

    @Test
    fun `the networkmanager MiniPlaceholders expansion resolves in a player's message, an unknown group leaves the tag`() {
        // Grants the permission the minimessage test command needs before the player runs it.
        val lines = h.run("console nmperms user HkAnna add networkmanager.test.minimessage",
            "cmd HkAnna networkmanager test minimessage me <networkmanager_player_server> <networkmanager_max_players> [<networkmanager_group_rank:hknosuch>]")

        // hknosuch is not a group, so that tag is left in the message as written.
        assertTrue("[HkAnna] hklobby 77 [<networkmanager_group_rank:hknosuch>]" in lines, lines.joinToString("\n"))
    }

    @Test
    fun `a lookup shows the LuckPerms prefix, the UltraPermissions one where the player's group applies`() {
        // The hkadmin group and its [UP] prefix apply only on hklobby.
        h.run("luckperms user HkDan meta prefix [LP]", "ultrapermissions group hkadmin prefix [UP]", "ultrapermissions group hkadmin server hklobby",
            "ultrapermissions user HkDan group hkadmin")
        // On hkside the UltraPermissions group does not apply, so the LuckPerms prefix shows; on
        // hklobby the [UP] prefix shows instead.
        val elsewhere = h.run("switch HkDan hkside", "console lookup HkDan")
        val inLobby = h.run("switch HkDan hklobby", "console lookup HkDan")

        assertTrue("[console] Rank: [LP]" in elsewhere, elsewhere.joinToString("\n"))
        assertTrue("[console] Rank: [UP]" in inLobby, inLobby.joinToString("\n"))
    }
}
