/*
 * Starts one proxy with LuckPerms loaded and checks that NetworkManagerProvider returns the
 * running plugin instance and that two context calculators are registered. It then closes the
 * harness and checks that the provider throws IllegalStateException and that the calculators are
 * gone. The system property only matters while the harness starts, and finally clears it so later
 * proxies start without LuckPerms.
 */
package nl.rensavik.networkmanager.hooks

import me.lucko.luckperms.standin.StandInLuckPerms
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/**
 * Job 106: NetworkManagerProvider hands callers the running plugin and nothing once it stopped;
 * stopping also withdraws the context calculators the LuckPerms hook registered (job 103).
 */
class ApiProviderTest {

    @Test
    fun `the provider gives the running plugin and fails after shutdown, which withdraws the LuckPerms calculators`(@TempDir dir: Path) {
        System.setProperty("standin.plugins", "LuckPerms")
        val h = try {
            ProxyHarness(dir, mapOf("module_permissions_bungee" to "1"))
        } finally {
            System.clearProperty("standin.plugins")
        }
        // The plugin instance is fetched so its registered calculators can be counted before and
        // after shutdown.
        val luckPerms = h.runner.proxy.pluginManager.getPlugin("luckperms").get().instance.get() as StandInLuckPerms

        assertSame(NMVelocityPlugin.INSTANCE, NetworkManagerProvider.get())
        assertEquals(2, luckPerms.calculators.size)
        // Closing the plugin both clears the provider and withdraws the calculators; the two
        // checks below see each effect.
        h.close()
        assertThrows(IllegalStateException::class.java) { NetworkManagerProvider.get() }
        assertEquals(0, luckPerms.calculators.size)
    }
}
