/*
 * Builds an extension jar from a Java source in the test resources before the harness starts, so
 * the plugin finds the jar at startup. The tests then drive the extension commands from the
 * console and check the printed lines. Both tests share one proxy and one player. The second test
 * ends by loading the extension again, so the proxy is left with it enabled in either order. The
 * command lines are filtered before comparison, so unrelated plugin output does not upset the
 * expected list.
 */
package nl.rensavik.networkmanager.extensions

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider

/**
 * Jobs 105 and 107: an extension jar in the data folder's extensions/ is loaded and enabled at the
 * start, and listed, reloaded, unloaded and loaded again by /networkmanager extensions; while
 * enabled it uses the plugin's API (a placeholder hook, the event bus). The jar is built here from
 * the Java source in the test resources and an extension.yml.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExtensionsTest {
    private lateinit var h: ProxyHarness

    @BeforeAll
    fun start(@TempDir dir: Path) {
        // The jar has to be in the extensions folder before the harness starts, since extensions
        // load at startup.
        buildExtension(dir.resolve("build"), dir.resolve("plugins/networkmanager/extensions/hookstest.jar"))
        h = ProxyHarness(dir, mapOf("module_permissions_bungee" to "1"))
        // The server and player are needed by the chat and placeholder test.
        h.run("server extlobby", "join ExtAnna")
    }

    @AfterAll
    fun stop() = h.close()

    @Test
    fun `the extension loads at the start and is listed, reloaded, unloaded and loaded again, a missing one is reported`() {
        // One run collects every answer in order. The extension is named HooksTest from
        // extension.yml, except when loading by file name, which uses hookstest. nosuch has no
        // jar, which covers the missing case.
        val lines = h.run("console networkmanager extensions list", "console networkmanager extensions reloadconfig HooksTest",
            "console networkmanager extensions reload HooksTest", "console networkmanager about", "console networkmanager extensions unload HooksTest",
            "console networkmanager extensions list", "console networkmanager extensions load nosuch", "console networkmanager extensions load hookstest",
            "console networkmanager extensions list")

        // Checked against the whole output, because the startup enable was printed before this run
        // began.
        assertTrue("[console] HooksTest enabled" in h.output, h.output.joinToString("\n"))
        // Only lines that name HooksTest, contain extension or show the Extensions count are kept.
        // The about line gives the name and version 1.0 taken from extension.yml.
        assertEquals(listOf(
            "[console] Extensions (1) » HooksTest",
            "[console] Reloading the config(s) HooksTest...", "[console] HooksTest configs reloaded",
            "[console] Extension config(s) of HooksTest have successfully been reloaded!",
            "[console] Reloading the HooksTest...", "[console] HooksTest disabled", "[console] HooksTest enabled",
            "[console] Extension HooksTest successfully reloaded!",
            "[console]  HooksTest - 1.0",
            "[console] HooksTest disabled", "[console] Unloaded HooksTest extension.", "[console] Extensions (0) » None",
            "[console] Could not find the nosuch extension in the extensions folder!",
            "[console] HooksTest enabled", "[console] Loaded the hookstest extension!", "[console] Extensions (1) » HooksTest",
        ), lines.filter { it.contains("HooksTest") || it.contains("extension") || it.contains("Extensions (") })
    }

    @Test
    fun `the enabled extension hears chat through the event bus and supplies its placeholders, until it is unloaded`() {
        val enabled = h.run("chat ExtAnna hello there", "console networkmanager test placeholder ExtAnna %hookstest_value%")
        // After the unload, the placeholder comes back unchanged and no heard line answers the
        // chat.
        val unloaded = h.run("console networkmanager extensions unload HooksTest", "console networkmanager test placeholder ExtAnna %hookstest_value%",
            "chat ExtAnna anyone")
        // Loaded again so the shared proxy still has the extension enabled for the other test.
        h.run("console networkmanager extensions load hookstest")

        assertTrue("[console] HooksTest heard ExtAnna: hello there" in enabled && "[console] ext-value" in enabled, enabled.joinToString("\n"))
        assertTrue("[console] %hookstest_value%" in unloaded && unloaded.none { it.contains("heard") }, unloaded.joinToString("\n"))
    }

    /** Compiles the extension's source against the plugin and packs it with its extension.yml. */
    private fun buildExtension(classes: Path, jar: Path) {
        val source = classes.resolve("HooksTestExtension.java")
        Files.createDirectories(classes)
        Files.writeString(source, javaClass.getResource("/extensions/HooksTestExtension.java")!!.readText())
        // Compiles against this JVM's class path so the plugin's API classes resolve; the compiler
        // returns 0 on success.
        val result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", System.getProperty("java.class.path"), source.toString())
        assertEquals(0, result, "the test extension does not compile")
        // Deleting the source means the walk below packs only compiled classes.
        Files.delete(source)
        Files.createDirectories(jar.parent)
        JarOutputStream(Files.newOutputStream(jar)).use { out ->
            out.putNextEntry(JarEntry("extension.yml"))
            // main must name the compiled class. The name here is what the commands and output
            // lines use.
            out.write("name: HooksTest\nmain: nl.rensavik.networkmanager.hookstest.HooksTestExtension\nversion: 1.0\nauthors: [hooks]\n".toByteArray())
            Files.walk(classes).filter { Files.isRegularFile(it) }.forEach { file ->
                out.putNextEntry(JarEntry(classes.relativize(file).joinToString("/")))
                out.write(Files.readAllBytes(file))
            }
        }
    }
}
