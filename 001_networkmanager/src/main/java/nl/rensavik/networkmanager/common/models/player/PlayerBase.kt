/*
 * Holds the platform-independent state and behaviour of a network player: identity and names,
 * session and AFK timing, messaging, and punishment lookups. Subclasses supply displayName,
 * online-mode and online-state checks. Every punishment query scans the plugin cache manager's
 * cached punishments, never storage. Each checks the player's uuid first and then their current
 * ip, and the PUNISHMENTS_IPBAN_BAN_IP_ONLY setting decides whether IP-type punishments also count
 * when matched by uuid. Playtime is built from lastlogin minus AFK spans recorded by joinAFK and
 * leaveAFK, and updatePlaytime folds that span into the stored total.
 */
package nl.rensavik.networkmanager.common.models.player

import java.util.Objects
import java.util.Optional
import java.util.UUID

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.title.Title

import nl.rensavik.networkmanager.api.event.events.player.PlayerUnloadedEvent
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.punishments.Punishment.Type
import nl.rensavik.networkmanager.api.models.tags.Tag
import nl.rensavik.networkmanager.api.utils.ProtocolVersion
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toComponent
import nl.rensavik.networkmanager.api.utils.adventure.toLegacy
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.models.servers.NMServerGroup
import nl.rensavik.networkmanager.common.models.title.ComponentTitle
import nl.rensavik.networkmanager.common.modules.CachedPlayersBase
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import kotlin.jvm.optionals.getOrNull

/**
 * uuid is the identity behind equals, hashCode and every punishment lookup. name is mutable and
 * feeds realName, userName, name() and the default displayName.
 */
abstract class PlayerBase(override val networkManagerPlugin: NetworkManagerPluginBase, override val uuid: UUID, override var name: String) : Player {
    override val playerSettings: NMPlayerSettings = NMPlayerSettings()

    override val realName: String get() = name
    /**
     * Prefixes the legacy colour string from nameColor; with the NAMECOLORS setting off that
     * string is empty, so userName equals realName.
     */
    override val userName: String get() = nameColor + realName
    /**
     * Both null and an empty nickname fall back to userName, so "" never shows as a name here.
     */
    override val nicknameOrUserName: String get() = if (nickName.isNullOrEmpty()) userName else nickName!!

    override fun name(): TextComponent = name.toComponent()

    override var nickName: String? = null
        set(value) {
            networkManagerPlugin.debug {  "Setting nickName of $name to $value" }
            field = value
            displayName = value?.parseLegacy() ?: name()
        }

    /**
     * Subclasses must provide these. isPlayerOnline gates every send method and decides whether
     * livePlaytime includes the current session.
     */
    abstract override var displayName: Component
    abstract fun isOnlineMode(): Boolean
    abstract fun isPlayerOnline(): Boolean

    /**
     * These defaults stay until the player's data is loaded. ip is compared by alts and by every
     * ban and mute lookup, so it should hold the real address before those are used.
     */
    override var ip = "invalid"
    override var country = "undefined"
    override var firstlogin: Long = 0
    /**
     * lastlogin is subtracted from System.currentTimeMillis in noAFKTime, so it must be an
     * epoch-millisecond timestamp of the current session's start.
     */
    override var lastlogin: Long = 0
    override var lastlogout: Long = 0
    override var playtime: Long = 0
    override var isOnline = false
    /**
     * While true, unload leaves the player cached unless force is passed.
     */
    override var isUpdate = false
    override var tag: Tag? = null
    override var protocolVersion = ProtocolVersion.SNAPSHOT
    /**
     * Evaluated when the object is constructed, so the cache manager and its languages must
     * already be loaded at that point.
     */
    override var language = networkManagerPlugin.cacheManager.cachedLanguages.getLanguage(1)

    /**
     * afkJoin is 0 when the player is not AFK, otherwise the millisecond timestamp the current AFK
     * span began. afkTime is the sum of AFK spans already closed by leaveAFK.
     */
    private var afkJoin: Long = 0
    private var afkTime: Long = 0

    override val vanished: Boolean
        get() {
            val premiumVanishHook = networkManagerPlugin.pluginHookManager.premiumVanishHook.getOrNull()
            if (premiumVanishHook != null && premiumVanishHook.isEnabled) {
                return premiumVanishHook.isVanished(this)
            }
            return false
        }

    /**
     * Example: playtime 10 000, lastlogin 60 000 ms ago, afkTime 5 000, and AFK for the last 15
     * 000 ms gives 10 000 + (60 000 − 5 000 − 15 000) = 50 000. Offline, it is just the stored 10
     * 000.
     */
    override val livePlaytime: Long get() = if (isPlayerOnline()) playtime + noAFKTime else playtime
    /**
     * returnColorCode yields a MiniMessage tag, which is parsed and converted to a legacy string
     * for prefixing plain-text names.
     */
    override val nameColor: String get() =  if (!networkManagerPlugin.cacheManager.cachedValues.getBoolean(Setting.NAMECOLORS)) "" else returnColorCode().parse().toLegacy()

    override var replyRecipientName: String? = null

    override val alts: List<String> get() {
        val cachedPlayers = networkManagerPlugin.cacheManager.cachedPlayers
        val playersDao = networkManagerPlugin.storage.dao.playersDao
        // Starts from stored names sharing this IP. Cached players are added when their ip
        // equals this ip, skipping names already listed.
        val alts = ArrayList(playersDao.getPlayerNamesByIP(ip))
        for (entry in cachedPlayers.players.entries) {
            val player = entry.value
            // The name check keeps this player out even when they are cached under the same ip.
            if (player.ip == ip && !alts.contains(player.name) && player.name != name) {
                alts.add(player.name)
            }
        }
        // Drops this player's own name if the stored lookup returned it. remove takes only the
        // first occurrence.
        alts.remove(name)
        return alts
    }

    /**
     * Every other send overload ends here or in a sibling with the same check, so output to an
     * offline player is dropped silently rather than queued.
     */
    override fun sendMessage(component: Component) {
        if (!isPlayerOnline()) return
        audience.sendMessage(component)
    }

    override fun sendRichMessage(message: String) {
        // Parses the string as MiniMessage, whereas sendActionBar(String) below parses legacy
        // formatting.
        sendMessage(message.parse())
    }

    override fun sendActionBar(message: String) {
        sendActionBar(message.parseLegacy())
    }

    override fun sendActionBar(component: Component) {
        if (!isPlayerOnline()) return
        audience.sendActionBar(component)
    }

    /**
     * Takes an Adventure Title directly and is not part of the Player interface. The API overload
     * below converts to it.
     */
    fun sendTitle(title: Title) {
        if (!isPlayerOnline()) return
        audience.showTitle(title)
    }

    override fun sendTitle(title: nl.rensavik.networkmanager.api.models.title.Title) {
        // Only ComponentTitle can be turned into an Adventure title; any other Title
        // implementation is ignored without error.
        if (title !is ComponentTitle) {
            return
        }

        sendTitle(title.toAdventureTitle())
    }

    override fun clearTitle() {
        if (!isPlayerOnline()) return
        audience.clearTitle()
    }

    @Throws(UnsupportedOperationException::class)
    override fun updateTabHeaderAndFooter() {
        throw UnsupportedOperationException()
    }

    override fun sendMessage(translatableMessage: TranslatableMessage) {
        // Passes this player so the plugin can resolve the message for them before it goes through
        // the online check in sendMessage.
        sendMessage(networkManagerPlugin.getMessageComponent(this, translatableMessage))
    }

    override fun sendMessage(translatableMessage: TranslatableMessage, replacements: Map<String, Any?>) {
        sendMessage(networkManagerPlugin.getMessageComponent(this, translatableMessage, replacements))
    }

    override fun sendMessage(translatableMessage: TranslatableMessage, tagResolver: TagResolver) {
        sendMessage(networkManagerPlugin.getMessageComponent(this, translatableMessage, tagResolver))
    }

    override fun resetTag() {
        tag = null
    }

    /**
     * Returns on the first active match while iterating the cached map, without reading storage. A
     * uuid match on any ban type counts. An IP-ban type matched by uuid counts only when
     * PUNISHMENTS_IPBAN_BAN_IP_ONLY is off. Example: an IPBAN recorded on this uuid but another
     * address gives true with the setting off and false with it on.
     */
    override val isBanned: Boolean get() {
        val cachedValues = networkManagerPlugin.cacheManager.cachedValues
        val cachedPunishment = networkManagerPlugin.cacheManager.cachedPunishments
        for (punishment in cachedPunishment.punishments.values) {
            if (!punishment.isActive) continue
            if (punishment.uuid == uuid) {
                when (punishment.type) {
                    Type.GBAN,
                    Type.GTEMPBAN,
                    Type.BAN,
                    Type.TEMPBAN -> return true
                    else -> {
                        // With the setting off, non-ban types reach continue and skip the ip
                        // check. With it on, control falls through to the ip check below.
                        if (!cachedValues.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                            when (punishment.type) {
                                Type.GIPBAN, Type.GTEMPIPBAN, Type.IPBAN, Type.TEMPIPBAN -> return true
                                else -> continue
                            }
                        }
                    }
                }
            }
            // Catches IP bans issued to any account that share this player's current ip, whatever
            // uuid they were recorded on.
            if (punishment.ip == ip) {
                when (punishment.type) {
                    Type.GIPBAN, Type.GTEMPIPBAN, Type.IPBAN, Type.TEMPIPBAN -> return true
                    else -> continue
                }
            }
        }
        return false
    }

    /**
     * Mirrors isBanned for mute types, and also reads PUNISHMENTS_IPBAN_BAN_IP_ONLY to decide
     * whether IP mutes match by uuid.
     */
    override val isMuted: Boolean get() {
        val cachedValues = networkManagerPlugin.cacheManager.cachedValues
        val cachedPunishment = networkManagerPlugin.cacheManager.cachedPunishments
        for (punishment in cachedPunishment.punishments.values) {
            if (!punishment.isActive) continue
            if (punishment.uuid == uuid) {
                when (punishment.type) {
                    Type.GMUTE,
                    Type.GTEMPMUTE,
                    Type.MUTE,
                    Type.TEMPMUTE -> return true
                    else -> {
                        if (!cachedValues.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                            when (punishment.type) {
                                Type.GIPMUTE,  Type.GTEMPIPMUTE, Type.IPMUTE, Type.TEMPIPMUTE -> return true
                                else -> continue
                            }
                        }
                    }
                }
            }
            if (punishment.ip == ip) {
                when (punishment.type) {
                    Type.GIPMUTE, Type.GTEMPIPMUTE, Type.IPMUTE, Type.TEMPIPMUTE -> return true
                    else -> continue
                }
            }
        }
        return false
    }

    /**
     * Like getActiveBan but limited to the global types GBAN, GTEMPBAN, GIPBAN and GTEMPIPBAN. The
     * first active match in map iteration order is returned.
     */
    override val globalActiveBan: Optional<Punishment> get() {
        val values = networkManagerPlugin.cacheManager.cachedValues
        val pun = networkManagerPlugin.cacheManager.cachedPunishments
        for (punishment in pun.punishments.values) {
            if (!punishment.isActive) continue
            if (punishment.uuid == uuid) {
                if (punishment.type == Type.GBAN || punishment.type == Type.GTEMPBAN) {
                    return Optional.of(punishment)
                }

                if (!values.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                    if (punishment.type == Type.GIPBAN || punishment.type == Type.GTEMPIPBAN) {
                        return Optional.of(punishment)
                    }
                }
            }
            if (punishment.ip == ip) {
                if (punishment.type == Type.GIPBAN || punishment.type == Type.GTEMPIPBAN) {
                    return Optional.of(punishment)
                }
            }
        }
        return Optional.empty()
    }

    /**
     * Considers only active punishments whose server field is set, and returns only BAN, TEMPBAN,
     * IPBAN or TEMPIPBAN, so global bans never appear here.
     */
    override fun getServerActiveBan(server: String?): Optional<Punishment> {
        val values = networkManagerPlugin.cacheManager.cachedValues
        val pun = networkManagerPlugin.cacheManager.cachedPunishments
        val cachedServers = networkManagerPlugin.cacheManager.cachedServers
        // Matches the punishment's server itself, or a server group that contains the given server
        val serverPredicate: (String?) -> Boolean = { punishmentServer ->
            if (punishmentServer.equals(server, true)) {
                true
            } else if (values.getBoolean(Module.SERVERMANAGER) && punishmentServer != null) {
                (cachedServers.getServerGroup(punishmentServer) as NMServerGroup?)
                    ?.servers
                    ?.any { it.serverName.equals(server, ignoreCase = true) } ?: false
            } else {
                false
            }
        }
        
        // Filters to active server-scoped entries before the uuid and ip checks, so the loop needs
        // no isActive test.
        val punishments = pun.getPunishments { punishment -> punishment.server != null && punishment.isActive && serverPredicate(punishment.server) }
        for (punishment in punishments) {
            if (punishment.uuid == uuid) {
                when (punishment.type) {
                    Type.BAN, Type.TEMPBAN -> return Optional.of(punishment)
                    else -> {
                        if (!values.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                            when (punishment.type) {
                                Type.IPBAN, Type.TEMPIPBAN -> return Optional.of(punishment)
                                else -> continue
                            }
                        }
                    }
                }
            }
            if (punishment.ip == ip) {
                when (punishment.type) {
                    Type.IPBAN, Type.TEMPIPBAN -> return Optional.of(punishment)
                    else -> continue
                }
            }
        }
        return Optional.empty()
    }

    /**
     * Same rules as globalActiveBan with GMUTE, GTEMPMUTE, GIPMUTE and GTEMPIPMUTE, again
     * returning the first match in iteration order.
     */
    override val globalActiveMute: Optional<Punishment> get() {
        val cachedValues = networkManagerPlugin.cacheManager.cachedValues
        val pun = networkManagerPlugin.cacheManager.cachedPunishments
        for (punishment in pun.punishments.values) {
            if (punishment.isActive) {
                if (punishment.uuid == uuid) {
                    when (punishment.type) {
                        Type.GMUTE, Type.GTEMPMUTE -> return Optional.of(punishment)
                        else -> {
                            if (!cachedValues.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                                when (punishment.type) {
                                    Type.GIPMUTE, Type.GTEMPIPMUTE -> return Optional.of(punishment)
                                    else -> continue
                                }
                            }
                        }
                    }
                }
                if (punishment.ip == ip) {
                    when (punishment.type) {
                        Type.GIPMUTE, Type.GTEMPIPMUTE -> return Optional.of(punishment)
                        else -> continue
                    }
                }
            }
        }
        return Optional.empty()
    }

    /**
     * Same server and group matching as getServerActiveBan, returning only MUTE, TEMPMUTE, IPMUTE
     * or TEMPIPMUTE.
     */
    override fun getServerActiveMute(server: String?): Optional<Punishment> {
        val values = networkManagerPlugin.cacheManager.cachedValues
        val pun = networkManagerPlugin.cacheManager.cachedPunishments
        val cachedServers = networkManagerPlugin.cacheManager.cachedServers
        // Matches the punishment's server itself, or a server group that contains the given server
        val serverPredicate: (String?) -> Boolean = { punishmentServer ->
            if (punishmentServer.equals(server, true)) {
                true
            } else if (values.getBoolean(Module.SERVERMANAGER) && punishmentServer != null) {
                (cachedServers.getServerGroup(punishmentServer) as NMServerGroup?)
                    ?.servers
                    ?.any { it.serverName.equals(server, ignoreCase = true) } ?: false
            } else {
                false
            }
        }

        val punishments = pun.getPunishments { punishment -> punishment.server != null && punishment.isActive && serverPredicate(punishment.server) }
        for (punishment in punishments) {
            if (punishment.uuid == uuid) {
                when (punishment.type) {
                    Type.MUTE, Type.TEMPMUTE -> return Optional.of(punishment)
                    else -> {
                        if (!values.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                            when (punishment.type) {
                                Type.IPMUTE, Type.TEMPIPMUTE -> return Optional.of(punishment)
                                else -> continue
                            }
                        }
                    }
                }
            }
            if (punishment.ip == ip) {
                when (punishment.type) {
                    Type.IPMUTE, Type.TEMPIPMUTE -> return Optional.of(punishment)
                    else -> continue
                }
            }
        }
        return Optional.empty()
    }

    /**
     * Same matching as isBanned, covering global and server bans, but returns the first matching
     * punishment instead of a boolean.
     */
    override fun getActiveBan(): Optional<Punishment> {
        val cachedValues = networkManagerPlugin.cacheManager.cachedValues
        val cachedPunishment = networkManagerPlugin.cacheManager.cachedPunishments
        for (punishment in cachedPunishment.punishments.values) {
            if (punishment.isActive) {
                if (punishment.uuid == uuid) {
                    when (punishment.type) {
                        Type.GBAN,
                        Type.GTEMPBAN,
                        Type.BAN,
                         Type.TEMPBAN -> return Optional.of(punishment)
                        else -> {
                            if (!cachedValues.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                                when (punishment.type) {
                                    Type.GIPBAN, Type.GTEMPIPBAN, Type.IPBAN, Type.TEMPIPBAN -> return Optional.of(punishment)
                                    else -> continue
                                }
                            }
                        }
                    }
                }
                if (punishment.ip == ip) {
                    when (punishment.type) {
                        Type.GIPBAN, Type.GTEMPIPBAN, Type.IPBAN, Type.TEMPIPBAN -> return Optional.of(punishment)
                        else -> continue
                    }
                }
            }
        }
        return Optional.empty()
    }

    override fun getActiveMute(): Optional<Punishment> {
        val cachedValues = networkManagerPlugin.cacheManager.cachedValues
        val cachedPunishment = networkManagerPlugin.cacheManager.cachedPunishments
        for (punishment in cachedPunishment.punishments.values) {
            if (punishment.isActive) {
                if (punishment.uuid == uuid) {
                    when (punishment.type) {
                        Type.GMUTE,
                        Type.GTEMPMUTE,
                        Type.MUTE,
                        Type.TEMPMUTE -> return Optional.of(punishment)
                        else -> {
                            // As in the other lookups, the setting being on skips only the uuid
                            // path, and the punishment's IP check below still applies.
                            if (!cachedValues.getBoolean(Setting.PUNISHMENTS_IPBAN_BAN_IP_ONLY)) {
                                when (punishment.type) {
                                    Type.GIPMUTE, Type.GTEMPIPMUTE, Type.IPMUTE, Type.TEMPIPMUTE -> return Optional.of(punishment)
                                    else -> continue
                                }
                            }
                        }
                    }
                }
                if (punishment.ip == ip) {
                    when (punishment.type) {
                        Type.GIPMUTE, Type.GTEMPIPMUTE, Type.IPMUTE, Type.TEMPIPMUTE -> return Optional.of(punishment)
                        else -> continue
                    }
                }
            }
        }
        return Optional.empty()
    }

    /**
     * Collects reasons of NOTE entries by uuid only, whether or not they are active. The ip is not
     * consulted.
     */
    override val notes: List<String> get() {
        val punishments = networkManagerPlugin.cacheManager.cachedPunishments.punishments.values
        return punishments.filter { it.uuid == uuid && it.type == Type.NOTE }
            .map { it.reason }
    }

    /**
     * Session length since lastlogin minus closed AFK spans and any open one. Example: 60 000 ms
     * online, 5 000 closed and 15 000 open AFK gives 40 000.
     */
    private val noAFKTime: Long get() = System.currentTimeMillis() - lastlogin - afkTime - currentAFKTime

    fun joinAFK() {
        // Repeated calls while already AFK keep the original start time.
        if (afkJoin == 0L) {
            afkJoin = System.currentTimeMillis()
        }
    }

    fun leaveAFK() {
        // A call while not AFK does nothing, so an unmatched leaveAFK cannot add time.
        if (afkJoin > 0) {
            afkTime += System.currentTimeMillis() - afkJoin
            afkJoin = 0
        }
    }

    /**
     * The open AFK span, counted live so noAFKTime is correct even before leaveAFK runs.
     */
    private val currentAFKTime: Long get() = if (afkJoin > 0) System.currentTimeMillis() - afkJoin else 0

    override fun returnColorCode(): String {
        // Checks permissions in a fixed order and the first hit wins: rainbow beats every single
        // colour, and a holder of both gold and red gets gold. With no colour permission it
        // returns "", which nameColor turns into no prefix.
        return if (hasPermission("networkmanager.color.rainbow")) {
            "<rainbow>"
        } else if (hasPermission("networkmanager.color.black")) {
            "<black>"
        } else if (hasPermission("networkmanager.color.dark_blue")) {
            "<dark_blue>"
        } else if (hasPermission("networkmanager.color.dark_green")) {
            "<dark_green>"
        } else if (hasPermission("networkmanager.color.dark_aqua")) {
            "<dark_aqua>"
        } else if (hasPermission("networkmanager.color.dark_red")) {
            "<dark_red>"
        } else if (hasPermission("networkmanager.color.dark_purple")) {
            "<dark_purple>"
        } else if (hasPermission("networkmanager.color.gold")) {
            "<gold>"
        } else if (hasPermission("networkmanager.color.gray")) {
            "<gray>"
        } else if (hasPermission("networkmanager.color.dark_gray")) {
            "<dark_gray>"
        } else if (hasPermission("networkmanager.color.blue")) {
            "<blue>"
        } else if (hasPermission("networkmanager.color.green")) {
            "<green>"
        } else if (hasPermission("networkmanager.color.aqua")) {
            "<aqua>"
        } else if (hasPermission("networkmanager.color.red")) {
            "<red>"
        } else if (hasPermission("networkmanager.color.light_purple")) {
            "<light_purple>"
        } else if (hasPermission("networkmanager.color.yellow")) {
            "<yellow>"
        } else if (hasPermission("networkmanager.color.white")) {
            "<white>"
        } else ""
    }

    fun updatePlaytime() {
        // Each call adds the full non-AFK span since lastlogin, not just the span since the
        // previous call.
        playtime += noAFKTime
    }

    override fun unload(force: Boolean) {
        // Reads as (not online and not isUpdate) or force, so force unloads even an online or
        // updating player.
        if (!networkManagerPlugin.isPlayerOnline(uuid, true) && !isUpdate || force) {
            // Removes the entry from the mutable cached players map; the debug line below is
            // logged whenever the condition holds, even if nothing was cached.
            val player = (networkManagerPlugin.cacheManager.cachedPlayers as CachedPlayersBase).players.remove(uuid)
            if (player != null) {
                PlayerUnloadedEvent(player)
            }
            networkManagerPlugin.debug { "<red>|  <gray>Unloaded player $name($uuid)." }
        }
    }

    override fun save(sameThread: Boolean) {
        // Delegates to the cached players module; sameThread is passed through unchanged.
        networkManagerPlugin.cacheManager.cachedPlayers.savePlayer(this, sameThread)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so two different subclasses with the same uuid
        // are never equal.
        if (other == null || javaClass != other.javaClass) return false
        val player = other as Player
        return uuid == player.uuid
    }

    override fun hashCode(): Int {
        // Hashes only uuid, matching equals, so cached maps and sets treat players with one uuid
        // as one entry.
        return Objects.hash(uuid)
    }
}
