/*
 * Checks that the console messaging test and staff chat cross between two proxies over RabbitMQ.
 * One proxy runs in this JVM and the other in a process of its own, and both are started once for
 * the whole class. Setup registers the MariaDB driver and hands the module and command values to
 * ProxyHarness.setValues. It then lets the process proxy define its server, join its player and
 * settle before the in-JVM proxy does the same. Each check first notes the current output size, so
 * that only lines printed after the action are searched.
 */
package nl.rensavik.networkmanager.messaging

import java.nio.file.Path
import java.sql.DriverManager
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.lib.mariadb.Driver
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * Two proxies on the local RabbitMQ (messaging service RABBITMQ, RedisBungee on both): rmqa in
 * this JVM with RmqAlice, rmqb in a process of its own with RmqBob, both with every permission.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RabbitMQMessagingTest {
    private lateinit var a: InJvmProxy
    private lateinit var b: ProxyProcess

    @BeforeAll
    fun start(@TempDir dir: Path) {
        DriverManager.registerDriver(Driver())
        ProxyHarness.setValues(
            mapOf(
                "module_permissions_bungee" to "1", "module_punishments" to "1", "module_servermanager" to "0", "maintenance_enabled" to "0",
                "command_staffchat_enabled" to "1", "command_staffchat" to "staffchat, sc",
            )
        )
        a = InJvmProxy(dir, "rmqa", "RABBITMQ")
        b = ProxyProcess(dir, "rmqb", "RABBITMQ")
        b.runAndSettle("server rmqlobby", "join RmqBob", "console nmperms user RmqBob add *")
        a.run("server rmqlobby", "join RmqAlice", "console nmperms user RmqAlice add *")
    }

    @AfterAll
    fun stop() {
        // Process first, then the in-JVM proxy, and each only if setup got far enough to assign
        // it, so a failed start does not also fail here.
        if (::b.isInitialized) b.close()
        if (::a.isInitialized) a.close()
    }

    @Test
    fun `the messaging test and staff chat travel through RabbitMQ`() {
        val fromA = a.output.size
        var fromB = b.output.size
        a.run("console nm test messaging")
        assertTrue("[console] Sent test message using RabbitMQ." in a.output.drop(fromA), a.output.drop(fromA).joinToString("\n"))
        assertTrue("[console] Received messaging test data from rmqa by Console!" in b.await(fromB, "[console] Received messaging test data from rmqa by Console!"))
        assertTrue("[console] Received messaging test data from rmqb!" in a.await(fromA, "[console] Received messaging test data from rmqb!"))

        // The mark on msgb's output is taken again, so the staff chat wait cannot be satisfied by
        // lines left over from the messaging test.
        fromB = b.output.size
        a.run("cmd RmqAlice staffchat over rabbit")
        assertTrue("[RmqBob] [StaffChat] RmqAlice: over rabbit" in b.await(fromB, "[RmqBob] [StaffChat] RmqAlice: over rabbit"), (a.output + b.output).joinToString("\n"))
    }
}
