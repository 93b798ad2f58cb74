package nl.rensavik.networkmanager

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.bukkit.standin.ServerRunner

/**
 * The plugin started on the stand-in server runner against the local MariaDB, with the same
 * settings as [ProxyHarness] (database `test`, or the one the system property `nm.test.db`
 * names). The proxy sets the database up and creates the players: start a [ProxyHarness] on it
 * first. Values (module and command toggles, settings) are written to nm_values before the start.
 */
class ServerHarness(dir: Path, values: Map<String, String> = emptyMap()) : AutoCloseable {
    private val buffer = ByteArrayOutputStream()
    private val dataDir: Path = dir.resolve("plugins").resolve("NetworkManager")
    val runner = ServerRunner(dataDir, PrintStream(buffer, true, Charsets.UTF_8))

    init {
        if (ProxyHarness.database != "test") {
            Files.createDirectories(dataDir)
            val config = javaClass.getResource("/config.yml")!!.readText().replace("database: test", "database: ${ProxyHarness.database}")
            Files.writeString(dataDir.resolve("config.yml"), config)
        }
        ProxyHarness.setValues(values)
        runner.start()
    }

    /** Everything printed so far, one entry a line. */
    val output: List<String> get() = buffer.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }

    /**
     * Runs the input lines and returns what was printed while they ran, after the output has
     * settled (asynchronous work gets up to [settleMillis] of quiet).
     */
    fun run(vararg lines: String, settleMillis: Long = 300): List<String> {
        val before = output.size
        lines.forEach(runner::handle)
        var last = -1
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(settleMillis)
            val now = buffer.size()
            if (now == last) break
            last = now
        }
        return output.drop(before)
    }

    override fun close() = runner.shutdown()
}
