/*
 * Drives SimpleChat on two servers by feeding them actions and reading what each prints as
 * "[receiver] text" lines. Tests on server a read the lines their own actions printed through
 * runHere. Tests that expect a line on b note b's output size first and await that line past it.
 * Several tests toggle or reload the extension on a and restore it before they end, so the shared
 * servers stay in the setup state.
 */
package nl.rensavik.networkmanager.extensions.simplechat

import java.nio.file.Files
import java.nio.file.Path
import nl.rensavik.networkmanager.ProxyHarness
import nl.rensavik.networkmanager.messaging.NetworkProxy.Companion.uuid
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * SimpleChat on two servers sharing the local Redis ([ChatServer.SETTINGS]: chat blocked until
 * moved, global chat, mentions; formats default and vip): server a in this JVM, server b in a
 * process of its own with ChatCy. The proxy creates the players first. Operators hold every
 * permission (vip format, bypass of the move check, the toggle command).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SimpleChatIT {
    private lateinit var a: InJvmServer
    private lateinit var b: ServerProcess
    private lateinit var dir: Path

    @BeforeAll
    fun start(@TempDir dir: Path) {
        this.dir = dir
        val players = listOf("ChatAnn", "ChatBen", "ChatCy", "ChatDan", "ChatEve", "ChatFay", "ChatGus", "ChatHal", "ChatIda", "ChatJo", "ChatKai")
        // The use block closes the proxy before either server starts.
        ProxyHarness(dir.resolve("proxy")).use { proxy -> proxy.run("server lobby", *players.flatMap { listOf("join $it", "quit $it") }.toTypedArray()) }
        b = ServerProcess(dir, "b")
        a = InJvmServer(dir, "a")
        b.run("join ChatCy", "cmd ChatCy nosuchcommand")
        // The reply shows b is reading actions from its input, so later sends reach it; await
        // returns on that line or after 15 s.
        b.await(0, "[ChatCy] Unknown command. Type \"/help\" for help.")
    }

    @AfterAll
    fun stop() {
        // The guards let stop run when start failed partway, closing only what was created.
        if (::b.isInitialized) b.close()
        if (::a.isInitialized) a.close()
    }

    private fun text(lines: List<String>) = lines.joinToString("\n")

    @Test
    fun `chat is shown in the format the player's permission picks`() {
        // ChatAnn, as operator, gets the vip format (priority 10 over 0) and skips the move check;
        // ChatBen must move first. Both messages show with their first letter capitalised.
        val lines = a.runHere("join ChatAnn op", "join ChatBen", "move ChatBen", "chat ChatAnn hello everyone", "chat ChatBen hello everyone")
        assertTrue("[ChatBen] [VIP] ChatAnn » Hello everyone" in lines, text(lines))
        assertTrue("[ChatAnn] ChatBen » Hello everyone" in lines, text(lines))
    }

    @Test
    fun `a player who has not moved yet cannot chat`() {
        val lines = a.runHere("join ChatDan", "chat ChatDan too early", "move ChatDan", "chat ChatDan moved now")
        assertTrue("[ChatDan] You have to move before you can chat." in lines, text(lines))
        // Checks the capitalised form, as the message would show if it had gone through.
        assertFalse(lines.any { "Too early" in it }, text(lines))
        assertTrue("[ChatDan] ChatDan » Moved now" in lines, text(lines))
    }

    @Test
    fun `chat reaches the player on the other server`() {
        // Taken before acting, so the wait looks only at lines b prints afterwards.
        val from = b.output.size
        a.run("join ChatEve op", "chat ChatEve across the network")
        assertTrue("[ChatCy] [VIP] ChatEve » Across the network" in b.await(from, "[ChatCy] [VIP] ChatEve » Across the network"), text(b.output))
    }

    @Test
    fun `the global chat toggle keeps the player's chat on this server, and needs its permission`() {
        val from = b.output.size
        // ChatFay turns global chat off with globalchat and back on with the alias gc. ChatIda is
        // not an operator, so her globalchat is refused.
        val lines = a.runHere("join ChatFay op", "cmd ChatFay globalchat", "chat ChatFay stays here", "cmd ChatFay gc", "chat ChatFay goes out again",
            "join ChatIda", "cmd ChatIda globalchat")
        assertTrue("[ChatIda] I'm sorry, but you do not have permission to perform this command." in lines, text(lines))
        assertTrue("[ChatFay] Global chat disabled: your messages stay on this server." in lines, text(lines))
        assertTrue("[ChatFay] [VIP] ChatFay » Stays here" in lines, text(lines))
        val remote = b.await(from, "[ChatCy] [VIP] ChatFay » Goes out again")
        assertTrue("[ChatCy] [VIP] ChatFay » Goes out again" in remote, text(remote))
        // The line sent while global chat was off must never appear on b.
        assertFalse(remote.any { "Stays here" in it }, text(remote))
    }

    @Test
    fun `unloading the extension takes its chat format and command back, loading it brings them back`() {
        // While unloaded, chat falls back to the server's plain "<name> message" line without
        // capitalisation, and gc is unknown because its root command was deleted.
        val lines = a.runHere("join ChatJo op", "cmd ChatJo networkmanager extensions unload SimpleChat", "chat ChatJo plain now", "cmd ChatJo gc",
            "cmd ChatJo networkmanager extensions load SimpleChat", "chat ChatJo formatted again")
        assertTrue("[ChatJo] <ChatJo> plain now" in lines, text(lines))
        assertTrue("[ChatJo] Unknown command. Type \"/help\" for help." in lines, text(lines))
        assertTrue("[ChatJo] [VIP] ChatJo » Formatted again" in lines, text(lines))
    }

    @Test
    fun `with global chat off, as by default, the extension unloads cleanly too`() {
        val settings = dir.resolve("a/plugins/networkmanager/extensions/SimpleChat/settings.yml")
        a.run("join ChatKai op", "cmd ChatKai networkmanager extensions unload SimpleChat")
        // Written while the extension is unloaded, so the next load reads global chat off.
        Files.writeString(settings, ChatServer.SETTINGS.replace("global-chat:\n  enabled: true", "global-chat:\n  enabled: false"))
        val lines = a.runHere("cmd ChatKai networkmanager extensions load SimpleChat", "cmd ChatKai networkmanager extensions unload SimpleChat")
        // Restored and reloaded so later tests run with global chat on again.
        Files.writeString(settings, ChatServer.SETTINGS)
        a.run("cmd ChatKai networkmanager extensions load SimpleChat")
        assertTrue("[ChatKai] Unloaded SimpleChat extension." in lines, text(lines))
    }

    @Test
    fun `mentions complete the names of the players online, until they quit`() {
        a.run("join ChatGus", "join ChatHal")
        // The in-JVM runner exposes its server, so players' chat completions can be read directly;
        // b runs in another process, so this is only possible on a.
        val server = a.runner.server
        assertTrue("@ChatGus" in server.getPlayer(uuid("ChatHal")).customChatCompletions)
        assertTrue("@ChatHal" in server.getPlayer(uuid("ChatGus")).customChatCompletions)
        a.run("quit ChatHal")
        // ChatHal's completion must leave the remaining player once ChatHal quits.
        assertFalse("@ChatHal" in server.getPlayer(uuid("ChatGus")).customChatCompletions)
    }
}
