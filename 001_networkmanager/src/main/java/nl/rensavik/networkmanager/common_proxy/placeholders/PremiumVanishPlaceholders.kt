/*
 * Exposes PremiumVanish vanish data as placeholders in two forms: plain strings looked up by
 * parameter name, and MiniMessage tag resolvers for global and per-player use. Each method first
 * reads the optional PremiumVanish hook from the plugin hook manager. If that hook is absent, the
 * string lookup returns null and the resolver methods return an empty resolver. The resolver
 * methods also require the hook to report itself enabled, while the string lookup does not check
 * that flag.
 */
package nl.rensavik.networkmanager.common_proxy.placeholders

import net.kyori.adventure.text.minimessage.Context
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue
import net.kyori.adventure.text.minimessage.tag.resolver.Formatter
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.placeholders.PlaceholderHook
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import kotlin.jvm.optionals.getOrNull

class PremiumVanishPlaceholders(private val networkManager: NetworkManagerPluginProxyBase) : PlaceholderHook() {
    override val identifier: String
        get() = "premiumvanish"

    override fun onPlaceholderRequest(player: Player?, parameters: String): String? {
        // The hook is read again on every request, so a hook that becomes available later is
        // picked up without rebuilding this object.
        val premiumVanishHook = networkManager.pluginHookManager.premiumVanishHook.getOrNull() ?: return null

        when (parameters) {
            "bungeeplayercount" -> return premiumVanishHook.getBungeePlayerCount().toString()
            "vanishedplayers" -> return premiumVanishHook.getVanishedPlayerCount().toString()
            "serverplayercount" -> return player?.server?.let {
                premiumVanishHook.getServerPlayerCount(it).toString()
            }
            "isvanished" -> return if (player != null) premiumVanishHook.isVanished(player).toString() else null
        }

        // Suffixed form such as "serverplayercount_lobby" counts players on "lobby". Everything
        // after the prefix is passed on unchanged.
        if (parameters.startsWith("serverplayercount_")) {
            val serverName = parameters.removePrefix("serverplayercount_")
            return premiumVanishHook.getServerPlayerCount(serverName).toString()
        }
        return null
    }

    override fun globalPlaceholders(): TagResolver {
        val premiumVanishHook = networkManager.pluginHookManager.premiumVanishHook.getOrNull()
        // The vanished and global counts are turned into text once, when the resolver is built, so
        // they are a snapshot. The server count tag runs its lambda each time the tag is parsed,
        // and popOr makes parsing fail with the given message when no server argument is supplied.
        return if (premiumVanishHook != null && premiumVanishHook.isEnabled) TagResolver.resolver(
            Placeholder.parsed("premiumvanish_vanished_players", premiumVanishHook.getVanishedPlayerCount().toString()),
            Placeholder.parsed("premiumvanish_global_player_count", premiumVanishHook.getBungeePlayerCount().toString()),
            TagResolver.resolver(
                "premiumvanish_server_player_count"
            ) { argumentQueue: ArgumentQueue, _: Context? ->
                Tag.preProcessParsed(
                    premiumVanishHook.getServerPlayerCount(
                        argumentQueue.popOr("server argument is required!").value()
                    ).toString()
                )
            }
        ) else TagResolver.empty()
    }

    /**
     * Per-player resolver. The vanish state of the player is read when the resolver is built, and
     * the boolean choice tag picks its true or false branch from that value.
     */
    override fun playerPlaceholders(player: Player): TagResolver {
        val premiumVanishHook = networkManager.pluginHookManager.premiumVanishHook.getOrNull()
        return if (premiumVanishHook != null && premiumVanishHook.isEnabled) TagResolver.resolver(
            Formatter.booleanChoice("premiumvanish_is_vanished", premiumVanishHook.isVanished(player)),
            TagResolver.resolver(
                "premiumvanish_server_player_count"
            ) { argumentQueue: ArgumentQueue, _: Context? ->
                val server =
                    if (argumentQueue.hasNext()) argumentQueue.popOr("server argument is required!")
                        .value() else player.server
                // With no tag argument and no current server for the player, the tag resolves to
                // empty text instead of failing.
                if (server == null) return@resolver Tag.preProcessParsed("")
                Tag.preProcessParsed(premiumVanishHook.getServerPlayerCount(server).toString())
            }
        ) else TagResolver.empty()
    }
}
