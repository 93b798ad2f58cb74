package nl.rensavik.networkmanager.messaging

import com.velocitypowered.proxy.standin.ProxyRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import nl.rensavik.networkmanager.ProxyHarness

/**
 * One proxy of a network of two on this machine: the plugin started by the stand-in runner with
 * RedisBungee installed under [proxyId], so the proxies see each other's players through the
 * local Redis. The plugin keeps static state, so only one proxy runs in this JVM ([InJvmProxy]);
 * the other runs in a process of its own ([ProxyProcess]).
 */
abstract class NetworkProxy(val proxyId: String) : AutoCloseable {
    abstract val output: List<String>

    abstract fun run(vararg actions: String)

    /**
     * Waits (up to 15 s) until [line] is printed after the first [from] lines; returns the lines
     * printed after them.
     */
    fun await(from: Int, line: String): List<String> {
        val deadline = System.currentTimeMillis() + 15000
        while (line !in output.drop(from) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        Thread.sleep(200)
        return output.drop(from)
    }

    /** Runs the actions and then waits until the console has answered a probe after them. */
    fun runAndSettle(vararg actions: String): List<String> {
        val from = output.size
        run(*actions, "console nm test value module_punishments")
        return await(from, "[console] module_punishments: 1")
    }

    companion object {
        /** The data directory with a config.yml for the test database and the messaging service. */
        fun dataDir(dir: Path, proxyId: String, messaging: String): Path {
            val dataDir = dir.resolve(proxyId).resolve("plugins").resolve("networkmanager")
            Files.createDirectories(dataDir)
            val config = NetworkProxy::class.java.getResource("/config.yml")!!.readText()
                .replace("database: test", "database: ${ProxyHarness.database}")
                .replace("messaging-service: PLUGINMESSAGING", "messaging-service: $messaging")
            Files.writeString(dataDir.resolve("config.yml"), config)
            return dataDir
        }

        fun uuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    }
}

/** The proxy started in this JVM, as ProxyHarness starts it. */
class InJvmProxy(dir: Path, proxyId: String, messaging: String) : NetworkProxy(proxyId) {
    private val buffer = ByteArrayOutputStream()
    val runner = ProxyRunner(dataDir(dir, proxyId, messaging), PrintStream(buffer, true, Charsets.UTF_8))

    init {
        System.setProperty("standin.redisbungee", proxyId)
        try {
            runner.start()
        } finally {
            System.clearProperty("standin.redisbungee")
        }
    }

    override val output: List<String> get() = buffer.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }

    override fun run(vararg actions: String) = actions.forEach(runner::handle)

    override fun close() = runner.shutdown()
}

/** The proxy started in a process of its own with the class path of this JVM. */
class ProxyProcess(dir: Path, proxyId: String, messaging: String) : NetworkProxy(proxyId) {
    private val lines = CopyOnWriteArrayList<String>()
    private val process: Process
    private val input get() = process.outputStream

    init {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        process = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), "-Dstandin.redisbungee=$proxyId",
            ProxyRunner::class.java.name, dataDir(dir, proxyId, messaging).toString()
        ).redirectError(dir.resolve("$proxyId.log").toFile()).start()
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }
    }

    override val output: List<String> get() = lines.filter { it.isNotEmpty() }

    override fun run(vararg actions: String) {
        input.write(actions.joinToString("") { it + "\n" }.toByteArray())
        input.flush()
    }

    override fun close() {
        input.close()
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroy()
    }
}
