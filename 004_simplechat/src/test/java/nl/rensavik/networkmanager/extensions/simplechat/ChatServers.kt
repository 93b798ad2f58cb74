package nl.rensavik.networkmanager.extensions.simplechat

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import nl.rensavik.networkmanager.messaging.NetworkProxy
import org.bukkit.standin.ServerRunner

/**
 * One server of a network of two on this machine: the plugin started by the stand-in server
 * runner against the test database with the messaging service REDIS, and the packed SimpleChat
 * jar (system property `simplechat.jar`) with [SETTINGS] in its extensions folder. The plugin
 * keeps static state, so one server runs in this JVM ([InJvmServer]), the other in a process of
 * its own ([ServerProcess]).
 */
abstract class ChatServer : AutoCloseable {
    abstract val output: List<String>

    abstract fun run(vararg actions: String)

    /**
     * Waits (up to 15 s) until [line] is printed after the first [from] lines; returns the lines
     * printed after them.
     */
    fun await(from: Int, line: String): List<String> {
        val deadline = System.currentTimeMillis() + 15000
        while (line !in output.drop(from) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return output.drop(from)
    }

    companion object {
        const val SETTINGS = """
config-version: 1
chat:
  block-until-moved: true
global-chat:
  enabled: true
playerMention:
  enabled: true
  sound:
    sound: entity.experience_orb.pickup
  actionbar:
    enabled: false
placeholders:
  arrow: '»'
formats:
  default:
    priority: 0
    format: '<player_name> <arrow> <message>'
  vip:
    priority: 10
    format: '[VIP] <player_name> <arrow> <message>'
"""

        fun dataDir(dir: Path, id: String): Path {
            val dataDir = NetworkProxy.dataDir(dir, id, "REDIS")
            val config = dataDir.resolve("config.yml")
            Files.writeString(config, Files.readString(config).replace("server-name: lobby", "server-name: $id"))
            val extensions = Files.createDirectories(dataDir.resolve("extensions/SimpleChat")).parent
            Files.copy(Path.of(System.getProperty("simplechat.jar")), extensions.resolve("SimpleChat.jar"))
            Files.writeString(extensions.resolve("SimpleChat/settings.yml"), SETTINGS)
            return dataDir
        }
    }
}

/** The server started in this JVM. */
class InJvmServer(dir: Path, id: String) : ChatServer() {
    private val buffer = ByteArrayOutputStream()
    val runner = ServerRunner(dataDir(dir, id), PrintStream(buffer, true, Charsets.UTF_8))

    init {
        runner.start()
    }

    override val output: List<String> get() = buffer.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }

    /** Runs the actions; what they print is returned. */
    fun runHere(vararg actions: String): List<String> {
        val from = output.size
        run(*actions)
        return output.drop(from)
    }

    override fun run(vararg actions: String) = actions.forEach(runner::handle)

    override fun close() = runner.shutdown()
}

/** The server started in a process of its own with the class path of this JVM. */
class ServerProcess(dir: Path, id: String) : ChatServer() {
    private val lines = CopyOnWriteArrayList<String>()
    private val process: Process
    private val input get() = process.outputStream

    init {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ServerRunner::class.java.name, dataDir(dir, id).toString())
            .redirectError(dir.resolve("$id.log").toFile()).start()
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
