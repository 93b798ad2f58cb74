/*
 * Each test gets a fresh directory. A ProxyHarness first stores players, permissions or servers in
 * the shared database and is closed. A ServerHarness then starts the plugin on the server side,
 * and the test reads its output or calls its messaging handlers directly with doHandle and a JSON
 * payload instead of a real message. The scope test changes nm_servers, nm_server_groups and
 * module_servermanager and puts them back in a finally block.
 */
package nl.rensavik.networkmanager.spigot

import java.nio.file.Path
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.ServerHarness
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.data.PermissionReloadData
import nl.rensavik.networkmanager.common.messaging.handlers.ExecuteCommandHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPermissionPlayerMessageHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The plugin starts on the stand-in server against the proxy's database: a player who joined the
 * network through the proxy joins the server, and the plugin's own command answers there.
 */
class ServerStartTest {

    @Test
    fun `starts on the server and answers networkmanager about typed by a player`(@TempDir dir: Path) {
        // The player has to exist in the database already, so he joins and quits the proxy before
        // the server starts.
        ProxyHarness(dir.resolve("proxy")).use { it.run("server lobby", "join ServerStartSam", "quit ServerStartSam") }

        val lines = ServerHarness(dir.resolve("server")).use {
            it.run("join ServerStartSam op", "cmd ServerStartSam networkmanager about")
        }

        val text = lines.joinToString("\n")
        assertTrue("[ServerStartSam] Developers » ExampleDev" in lines, text)
        assertTrue("[ServerStartSam] Platform » Paper 1.21.8-standin" in lines, text)
        assertTrue(lines.any { it.startsWith("[ServerStartSam] Database » MariaDB") }, text)
    }

    @Test
    fun `runs a command the proxy sends to this server's name or to all, not one for another server`(@TempDir dir: Path) {
        ProxyHarness(dir.resolve("proxy")).use { it.run("server lobby") }

        ServerHarness(dir.resolve("server")).use { server ->
            val handler = (server.runner.plugin as NetworkManager).messagingServiceManager.getHandler(ExecuteCommandHandler::class)
            // Pairs of sendTo and whether the command must run: lobby and all are accepted, and
            // survival is a different server and must be ignored.
            for ((sendTo, runs) in listOf("survival" to false, "lobby" to true, "all" to true)) {
                val from = server.output.size
                // The payload is written by hand in the handler's JSON shape, and the output is
                // marked first, so only this command's result counts.
                handler.doHandle("{\"command\":\"networkmanager about\",\"sendTo\":\"$sendTo\"}")
                server.run()
                assertEquals(runs, "[console] Developers » ExampleDev" in server.output.drop(from), sendTo)
            }
        }
    }

    @Test
    fun `with PERMISSIONS_SPIGOT a permission given on the proxy for this server counts here, until a reload message takes it back`(@TempDir dir: Path) {
        ProxyHarness(dir.resolve("proxy"), mapOf("module_permissions_bungee" to "1")).use {
            it.run("server lobby", "join SrvPermBob", "console nmperms user SrvPermBob delete", "console nmperms user SrvPermBob add networkmanager.about lobby", "quit SrvPermBob")
        }

        ServerHarness(dir.resolve("server"), mapOf("module_permissions_spigot" to "1")).use { server ->
            val plugin = server.runner.plugin as NetworkManager
            assertTrue("[SrvPermBob] Developers » ExampleDev" in server.run("join SrvPermBob", "cmd SrvPermBob networkmanager about"), server.output.joinToString("\n"))
            val uuid = plugin.getPlayerUUID("SrvPermBob")!!
            // The permission is removed in the database only, so the server keeps allowing it
            // until the reload message below tells it to re-read SrvPermBob.
            ProxyHarness.connection().use { c -> c.prepareStatement("DELETE FROM nm_permissions_playerperms WHERE playeruuid = ?").use { it.setString(1, uuid.toString()); it.executeUpdate() } }
            plugin.messagingServiceManager.getHandler(ReloadPermissionPlayerMessageHandler::class).doHandle(MessagingServiceManager.gson.toJson(PermissionReloadData(uuid, "proxy", "proxy")))
            assertTrue("[SrvPermBob] I'm sorry, but you do not have permission to perform this command." in server.run("cmd SrvPermBob networkmanager about"))
        }
    }

    @Test
    fun `with the server manager a permission scoped to another server counts not here, one scoped to a server group holding this server does`(@TempDir dir: Path) {
        ProxyHarness(dir.resolve("proxy"), mapOf("module_permissions_bungee" to "1")).use {
            it.run("server lobby", "join SrvScopeCy", "console nmperms user SrvScopeCy delete", "console nmperms user SrvScopeCy add networkmanager.about srvscope",
                "console nmperms user SrvScopeCy add networkmanager.extensions.list survival", "quit SrvScopeCy")
        }
        // Rows from earlier runs are removed before the servers are inserted, and again in the
        // finally block.
        val forget = arrayOf("DELETE FROM nm_servers WHERE servername IN ('lobby', 'survival')", "DELETE FROM nm_server_groups WHERE groupname = 'srvscope'")
        // Group srvscope stores lobby's generated id as a bracketed list, built with CONCAT from
        // the row just inserted.
        sql(*forget, "INSERT INTO nm_servers(servername, ip, port) VALUES ('lobby', '127.0.0.1', 25780), ('survival', '127.0.0.1', 25781)",
            "INSERT INTO nm_server_groups(groupname, servers) SELECT 'srvscope', CONCAT('[', id, ']') FROM nm_servers WHERE servername = 'lobby'")
        try {
            ServerHarness(dir.resolve("server"), mapOf("module_permissions_spigot" to "1", "module_servermanager" to "1")).use { server ->
                val lines = server.run("join SrvScopeCy", "cmd SrvScopeCy networkmanager about")
                assertTrue("[SrvScopeCy] Developers » ExampleDev" in lines, server.output.joinToString("\n"))
                val uuid = (server.runner.plugin as NetworkManager).getPlayerUUID("SrvScopeCy")!!
                // The permission scoped to survival must not count here, while
                // networkmanager.about scoped to srvscope did.
                assertFalse(server.runner.server.getPlayer(uuid).hasPermission("networkmanager.extensions.list"))
            }
        } finally {
            // Also sets module_servermanager back to 0 in nm_values, so later tests start without
            // the server manager.
            sql(*forget, "UPDATE nm_values SET value = '0' WHERE variable = 'module_servermanager'")
        }
    }

    private fun sql(vararg statements: String) = ProxyHarness.connection().use { c -> statements.forEach { c.createStatement().execute(it) } }
}
