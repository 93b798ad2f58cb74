package nl.rensavik.networkmanager

import com.velocitypowered.proxy.standin.ProxyRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.Properties

/**
 * The plugin started on the stand-in proxy runner against the local MariaDB (database `test`, or
 * the one the system property `nm.test.db` names), as the README's start does, with [config] applied
 * to the default settings file. Values (module and command toggles, settings) are written to
 * nm_values before the start, as an admin would.
 */
class ProxyHarness(dir: Path, values: Map<String, String> = emptyMap(), config: (String) -> String = { it }) : AutoCloseable {
    private val buffer = ByteArrayOutputStream()
    val runner = ProxyRunner(dir.resolve("plugins").resolve("networkmanager"), PrintStream(buffer, true, Charsets.UTF_8))

    init {
        val dataDir = dir.resolve("plugins").resolve("networkmanager")
        if (database != "test") connection("").use { it.createStatement().execute("CREATE DATABASE IF NOT EXISTS `$database`") }
        Files.createDirectories(dataDir)
        Files.writeString(dataDir.resolve("config.yml"), config(javaClass.getResource("/config.yml")!!.readText().replace("database: test", "database: $database")))
        setValues(values)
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

    companion object {
        val database: String = System.getProperty("nm.test.db", "test")

        /** Through the driver itself: the plugin takes its driver out of DriverManager when it stops. */
        fun connection(db: String = database): Connection =
            nl.rensavik.networkmanager.lib.mariadb.Driver().connect("jdbc:mariadb://127.0.0.1:3306/$db", Properties().apply { put("user", "root"); put("password", "") })

        fun setValues(values: Map<String, String>) {
            if (values.isEmpty()) return
            connection().use { connection ->
                connection.prepareStatement("CREATE TABLE IF NOT EXISTS nm_values (`variable` VARCHAR(128) NOT NULL PRIMARY KEY, `value` TEXT, `version` VARCHAR(16) DEFAULT NULL, `description` TEXT)").use { it.execute() }
                connection.prepareStatement("INSERT INTO nm_values(variable, value, version) VALUES (?, ?, '2.2.0') ON DUPLICATE KEY UPDATE value = VALUES(value)").use { ps ->
                    for ((variable, value) in values) {
                        ps.setString(1, variable)
                        ps.setString(2, value)
                        ps.addBatch()
                    }
                    ps.executeBatch()
                }
            }
        }
    }
}
