/*
 * Keeps an in-memory cache of punishments and pre-punishments keyed by id, fills it from the
 * storage DAO, and carries out new punishments across the network. reload() refreshes both maps,
 * starts or stops the shared PunishmentTask based on config and platform, and then posts a reload
 * event. executePunishment either applies a punishment locally (alerts, plus actions on the target
 * and, for ip types, on players sharing their IP) or hands it to a messaging handler. It then
 * inserts the punishment asynchronously and caches it under the id that storage returns.
 * updatePlayerPunishmentData checks a player's active ids against the cache and treats any unknown
 * id as a new punishment.
 */
package nl.rensavik.networkmanager.common.modules

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedPunishments
import nl.rensavik.networkmanager.api.event.events.CacheModuleReloadedEvent
import nl.rensavik.networkmanager.api.event.events.PunishmentEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.PrePunishment
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.data.ModuleData
import nl.rensavik.networkmanager.common.messaging.handlers.PlayerPunishmentMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadModuleMessageHandler
import nl.rensavik.networkmanager.common.models.punishments.NMPunishment
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.tasks.PunishmentTask
import nl.rensavik.networkmanager.common.utils.Methods

class NMCachedPunishments(val plugin: NetworkManagerPluginBase) : CacheModule(ModuleName.PUNISHMENTS), CachedPunishments {
    /**
     * Keyed by punishment id and written both by reload and by the completion callback of the
     * storage future in executePunishment, so it must stay a concurrent map.
     */
    override val punishments = ConcurrentHashMap<Int, Punishment>()
    override val prePunishments = ConcurrentHashMap<Int, PrePunishment>()
    /**
     * One task instance is kept across reloads, so every reload starts or stops this same object.
     */
    private var punishmentTask = PunishmentTask(plugin)

    override fun reload() {
        val cachedValues = plugin.cacheManager.cachedValues
        // toSet copies the live key view, so puts made while the query runs do not change this
        // snapshot.
        val cachedBefore = punishments.keys.toSet()
        val result = plugin.storage.dao.punishmentsDao.getPunishments()
        plugin.debug("Caching ${result.size} punishments...")
        // Entries cached before the query that storage no longer returns are dropped; ones cached
        // while it ran stay. The rest are merged in with putAll.
        val loaded = result.associateBy { it.id }
        // Example: cached {1,2,3} and storage returns {2,3,4}; id 1 is removed here, then putAll
        // replaces 2 and 3 and adds 4.
        punishments.keys.removeAll(cachedBefore - loaded.keys)
        punishments.putAll(loaded)
        if (cachedValues.getBoolean(Module.PRE_PUNISHMENTS)) {
            val resultPrePunishments = plugin.storage.dao.punishmentsDao.getPrePunishments()
            // Only runs when the pre-punishment flag is on, and only merges by id; nothing is
            // removed from prePunishments here.
            prePunishments.putAll(resultPrePunishments.associateBy { it.id })
        }

        // The task starts only when the punishments flag is on and the platform is a proxy; with
        // the flag on but no proxy, the task is neither started nor stopped.
        if (cachedValues.getBoolean(Module.PUNISHMENTS)) {
            if (plugin.platformType.isProxy) {
                punishmentTask.start()
            }
        } else {
            punishmentTask.stop()
        }

        // Posted only after both maps and the task state have been updated.
        plugin.eventBus.post(CacheModuleReloadedEvent(this, ModuleName.PUNISHMENTS))
    }

    /**
     * Returns true only when storage finds the id; on null any existing cached entry is left as it
     * was.
     */
    override fun reload(id: Int): Boolean {
        var success = false
        val result = plugin.storage.dao.punishmentsDao.getPunishment(id)
        if (result != null) {
            punishments[id] = result
            success = true
        } else {
            plugin.logger.severe("There seems to be an issue with punishment #$id")
        }
        return success
    }

    fun addPunishment(punishment: Punishment) {
        // Overwrites any entry that already has this id.
        punishments[punishment.id] = punishment
    }

    override fun getPunishment(type: Punishment.Type): List<Punishment> = punishments.values.filter { it.type == type }

    /**
     * Iteration order of a ConcurrentHashMap is not defined, so when several punishments match,
     * which one is returned is not fixed.
     */
    override fun getPunishment(predicate: (Punishment) -> Boolean) = punishments.values.find(predicate)

    override fun getPunishments(predicate: (Punishment) -> Boolean): List<Punishment> = punishments.values.filter(predicate)

    override fun getPunishment(id: Int): Punishment? = punishments[id]

    /**
     * Linear scan that returns the first pre-punishment whose name matches exactly,
     * case-sensitive.
     */
    override fun getPrePunishment(name: String) = getPrePunishment { it.name == name }

    override fun getPrePunishment(id: Int) = prePunishments[id]

    override fun getPrePunishment(predicate: (PrePunishment) -> Boolean) = prePunishments.values.find(predicate)

    override fun createPunishmentBuilder(): Punishment.Builder {
        return NMPunishment.Builder(plugin)
    }

    override fun executePunishment(punishment: Punishment) {
        // NOTE punishments skip all alerting and dispatch but are still stored below.
        if (punishment.type != Punishment.Type.NOTE) {
            if (!plugin.isRedisBungee && !plugin.platformType.isBukkitBased) {
                if (plugin.messagingServiceManager.hasService()) {
                    val handler = plugin.messagingServiceManager.getHandler(ReloadModuleMessageHandler::class)
                    handler.send(ModuleData("PUNISHMENTS", plugin.bootstrap.serverId))
                }

                if (!plugin.platformType.isBukkitBased) {
                    sendPunishmentAlert(punishment)
                    val cachedPlayers = plugin.cacheManager.cachedPlayers
                    val player = cachedPlayers.getPlayer(punishment.uuid)
                    val punishmentType = punishment.type.name.lowercase(Locale.ROOT)
                    // Any type whose lowercased name contains "ip" counts as an IP punishment, and
                    // it is applied to every cached player sharing the target's IP.
                    if (punishmentType.contains("ip") && player != null) {
                        cachedPlayers.getPlayersByIP(player.ip).forEach {
                            it.executePunishmentActions(punishment)
                        }
                    }
                    player?.executePunishmentActions(punishment)
                }
            } else {
                val handler = plugin.messagingServiceManager.getHandler(PlayerPunishmentMessageHandler::class)
                handler.send(punishment)
            }
        }

        // The insert runs off the caller's thread; the passed punishment keeps its own id, and
        // only the rebuilt copy carries the generated one.
        val future = plugin.scheduler.future {
            plugin.storage.dao.punishmentsDao.insertPunishment(
                punishment.type.id,
                punishment.uuid,
                punishment.punisher,
                punishment.time,
                punishment.end,
                punishment.reason,
                punishment.ip,
                punishment.server,
                punishment.isSilent,
                punishment.isActive
            )
        }
        // When the insert fails, the error is logged and no id comes back, so nothing is cached
        // and no PunishmentEvent is posted. Only the first generated id is used.
        future.whenComplete { ids, error ->
            if (error != null) {
                plugin.logger.severe("Failed to store punishment for ${punishment.uuid}: ${error.message}")
            }
            if (ids != null && ids.isNotEmpty()) {
                val id = ids.first().toInt()
                val updatedPunishment = punishment.toBuilder().id(id).build()
                punishments[id] = updatedPunishment
                plugin.eventBus.post(PunishmentEvent(updatedPunishment))
            }
        }
    }

    override fun updatePlayerPunishmentData(player: Player) {
        val cachedPlayers = plugin.cacheManager.cachedPlayers
        // Ids that are already cached are skipped entirely, so a punishment that is already known
        // is not alerted or applied again.
        plugin.storage.dao.punishmentsDao.getIdsOfActivePunishments(player.uuid).forEach {
            val punishmentId = it.toInt()
            val newPunishment = getPunishment(punishmentId) == null
            if (newPunishment) {
                // The result is not used directly; success is checked by reading the cache again
                // just below.
                reload(punishmentId)
                plugin.logger.info("|  Found new punishment with id: $punishmentId")
                val punishment = getPunishment(punishmentId)
                if (punishment == null) {
                    plugin.logger.warning("|  Punishment was null even tho it was new!")
                    // This return skips just this id; the remaining active ids are still processed.
                    return@forEach
                }
                plugin.debug(punishment.toString())
                if (punishment.type != Punishment.Type.NOTE) {
                    // On RedisBungee the punishment is passed to the message handler instead of
                    // being applied on this instance.
                    if (plugin.isRedisBungee) {
                        val handler = plugin.messagingServiceManager.getHandler(PlayerPunishmentMessageHandler::class)
                        handler.send(punishment)
                    } else {
                        sendPunishmentAlert(punishment)
                        val punishmentType = punishment.type.name.lowercase(Locale.ROOT)
                        if (punishmentType.contains("ip")) {
                            cachedPlayers.getPlayersByIP(player.ip).forEach { otherPlayer ->
                                otherPlayer.executePunishmentActions(punishment)
                            }
                        }
                        player.executePunishmentActions(punishment)
                    }
                }
                // Posted for every new punishment, NOTE included, after any actions have been
                // applied.
                plugin.eventBus.post(PunishmentEvent(punishment))
            }
        }
    }

    override fun sendPunishmentAlert(punishment: Punishment) {
        val punishType = punishment.type.toString().lowercase(Locale.ROOT)
        // The permission is built from the type's lowercased toString, so each type has its own
        // alert permission; the admin permission also qualifies.
        val perm1 = "networkmanager.punishment.$punishType.alert"
        val perm2 = "networkmanager.admin"
        // REPORT always uses the report alert. Other active types need a "lang_<type>_alert"
        // message, or error() throws and no alert goes out. Inactive punishments use the unpunish
        // alert.
        val messageName = when {
            punishment.type == Punishment.Type.REPORT -> {
                Message.REPORT_ALERT
            }

            punishment.isActive -> {
                val messageKey = "lang_${punishType}_alert"
                val message = Message.getMessageByKey(messageKey) ?: error("The message $messageKey does not exist!")
                message
            }

            else -> {
                Message.UNPUNISH_ALERT
            }
        }

        val cachedPlayers = plugin.cacheManager.cachedPlayers
        val placeholders = TagResolver.builder()
        // The server tags are added only when the target is loaded and has a server; otherwise
        // those tags are not defined for the message.
        cachedPlayers.getIfLoaded(punishment.uuid)?.server?.also {
            placeholders.tag("servername", Tag.preProcessParsed(it))
            placeholders.tag("player_servername", Tag.preProcessParsed(it))
        }
        val globalPlaceholders = placeholders.build()

        // A receiver must be online, have notify enabled and hold one of the two permissions.
        // Silent punishments also need the silent alert permission. Tags and text are built per
        // receiver in that receiver's language.
        cachedPlayers.players.values.forEach { receiver ->
            if (receiver.isOnline && receiver.playerSettings.isNotify) {
                if (receiver.anyPermission(perm1, perm2)) {
                    if (punishment.isSilent && !receiver.hasPermission("networkmanager.punishment.silent.alert")) return@forEach

                    val punishmentTags = Methods.getPunishmentPlaceholdersMapped(punishment, receiver.language).toTagResolver(true)
                    val message = plugin.getMessage(receiver.language, messageName)
                    val alert = message.parse(TagResolver.resolver(globalPlaceholders, punishmentTags))
                    receiver.sendMessage(alert)
                }
            }
        }
    }
}
