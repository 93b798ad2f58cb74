/*
 * Models one punishment record and its builder. Builder.build checks that type, uuid and punisher
 * are set, and toBuilder copies every field back into a new Builder for edits. punish passes this
 * object to the punishments cache. unban changes the unbanner fields and isActive in place, writes
 * the change on an async task and, on a NetworkManagerPluginBase with a messaging service, asks
 * the other servers to reload punishments. Whenever no plugin reference is held, the global one
 * from NetworkManagerProvider is used.
 */
package nl.rensavik.networkmanager.common.models.punishments

import java.util.UUID
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.common.messaging.data.ModuleData
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadModuleMessageHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * A punishment as stored in nm_punishments. The plugin reference is not serialized, so a copy
 * received through messaging must get setNetworkManagerPlugin before punish or unban.
 */
class NMPunishment(
    plugin: NetworkManagerPlugin?,
    override val id: Int,
    override val type: Punishment.Type,
    override val uuid: UUID,
    override val username: String?,
    override val punisher: UUID,
    override val punisherName: String?,
    override var unbanner: UUID?,
    override var unbannerName: String?,
    override val time: Long,
    override val end: Long,
    override val ip: String,
    override val server: String?,
    override val reason: String,
    override var unbanReason: String?,
    override val isSilent: Boolean,
    override var isActive: Boolean
) : Punishment {
    /**
     * A JVM transient field, so serializers that honor the modifier leave it out, and the copy
     * they rebuild holds null here.
     */
    @Transient
    private var plugin: NetworkManagerPlugin? = plugin

    fun setNetworkManagerPlugin(networkManagerPlugin: NetworkManagerPlugin) {
        plugin = networkManagerPlugin
    }

    /**
     * Prefers the stored reference and only then asks NetworkManagerProvider, so a copy without a
     * plugin still resolves one.
     */
    private fun plugin(): NetworkManagerPlugin = plugin ?: NetworkManagerProvider.get()

    /**
     * Hands the punishment to the punishments cache, which alerts staff, applies it to the
     * player(s), stores it and caches the stored copy.
     */
    override fun punish() {
        plugin().cacheManager.cachedPunishments.executePunishment(this)
    }

    /**
     * Marks the punishment inactive and records who lifted it and why. A null unbanner means it
     * ran out by itself: it is stored but no unpunish alert goes to staff. The storage write runs
     * async, after which the other servers are told to reload their punishments.
     */
    override fun unban(unbanner: UUID?, reason: String?) {
        // Resolved once, so the async task and the alert below both use the same plugin instance.
        val plugin = plugin()
        // These fields change before the async write is scheduled, so undoPunishment and the alert
        // both see the new unbanner, name and reason.
        isActive = false
        this.unbanner = unbanner
        // The name is looked up in the players cache only for a real unbanner; a null unbanner
        // leaves the name null as well.
        this.unbannerName = unbanner?.let { plugin.cacheManager.cachedPlayers.getName(it) }
        this.unbanReason = reason

        // unban returns before this task finishes, so the alert below can go out before the row is
        // updated in storage.
        plugin.scheduler.runAsync {
            plugin.storage.dao.punishmentsDao.undoPunishment(this)
            // Reload messaging needs the common plugin base; on any other NetworkManagerPlugin the
            // task stops after the storage write.
            val base = plugin as? NetworkManagerPluginBase ?: return@runAsync
            if (base.messagingServiceManager.hasService()) {
                // The PUNISHMENTS reload carries this server's id and is sent only after
                // undoPunishment has returned.
                base.messagingServiceManager.getHandler(ReloadModuleMessageHandler::class)
                    .send(ModuleData("PUNISHMENTS", base.bootstrap.serverId))
            }
        }

        // An alert goes out only for a lift with a known unbanner, never for a REPORT, and never
        // on a Bukkit-based platform.
        if (unbanner != null && type != Punishment.Type.REPORT && !plugin.platformType.isBukkitBased) {
            plugin.cacheManager.cachedPunishments.sendPunishmentAlert(this)
        }
    }

    /**
     * Passes on the field as it is, possibly null, so the rebuilt punishment falls back to the
     * provider's plugin as this one does.
     */
    override fun toBuilder(): Builder = Builder(plugin)
        .id(id)
        .type(type)
        .uuid(uuid)
        .username(username)
        .punisher(punisher)
        .punisherName(punisherName)
        .unbanner(unbanner)
        .unbannerName(unbannerName)
        .time(time)
        .end(end)
        .ip(ip)
        .server(server)
        .reason(reason)
        .unbanReason(unbanReason)
        .silent(isSilent)
        .active(isActive)

    override fun toString(): String =
        "NMPunishment(id=$id, type=$type, uuid=$uuid, username=$username, punisher=$punisher, punisherName=$punisherName, " +
            "unbanner=$unbanner, unbannerName=$unbannerName, time=$time, end=$end, ip='$ip', server=$server, reason='$reason', " +
            "unbanReason=$unbanReason, silent=$isSilent, active=$isActive)"

    /**
     * Type, uuid and punisher must be set before build(). A new punishment defaults to id -1
     * (not stored yet), no end (-1), active and not silent.
     */
    class Builder(private val plugin: NetworkManagerPlugin?) : Punishment.Builder {
        private var id: Int = -1
        private var type: Punishment.Type? = null
        private var uuid: UUID? = null
        private var username: String? = null
        private var punisher: UUID? = null
        private var punisherName: String? = null
        private var unbanner: UUID? = null
        private var unbannerName: String? = null
        /**
         * Taken when the Builder is created, not at build(), so a builder kept for a while stamps
         * that earlier moment unless time() is called.
         */
        private var time: Long = System.currentTimeMillis()
        private var end: Long = -1
        private var ip: String = ""
        private var server: String? = null
        private var reason: String = ""
        private var unbanReason: String? = null
        private var silent: Boolean = false
        private var active: Boolean = true

        override fun id(id: Int): Builder = apply { this.id = id }
        override fun type(type: Punishment.Type): Builder = apply { this.type = type }
        override fun uuid(uuid: UUID): Builder = apply { this.uuid = uuid }
        override fun username(username: String?): Builder = apply { this.username = username }
        override fun punisher(punisher: UUID): Builder = apply { this.punisher = punisher }
        override fun punisherName(punisherName: String?): Builder = apply { this.punisherName = punisherName }
        override fun unbanner(unbanner: UUID?): Builder = apply { this.unbanner = unbanner }
        override fun unbannerName(unbannerName: String?): Builder = apply { this.unbannerName = unbannerName }
        override fun time(time: Long): Builder = apply { this.time = time }
        override fun end(end: Long): Builder = apply { this.end = end }
        override fun ip(ip: String): Builder = apply { this.ip = ip }
        override fun server(server: String?): Builder = apply { this.server = server }
        override fun reason(reason: String): Builder = apply { this.reason = reason }
        override fun unbanReason(unbanReason: String?): Builder = apply { this.unbanReason = unbanReason }
        override fun silent(silent: Boolean): Builder = apply { this.silent = silent }
        override fun active(active: Boolean): Builder = apply { this.active = active }

        /**
         * Each requireNotNull throws IllegalArgumentException with its message when that field was
         * never set; no other field is checked, so end may even lie before time.
         */
        override fun build(): NMPunishment = NMPunishment(
            plugin,
            id,
            requireNotNull(type) { "A punishment needs a type" },
            requireNotNull(uuid) { "A punishment needs the punished player's uuid" },
            username,
            requireNotNull(punisher) { "A punishment needs a punisher" },
            punisherName,
            unbanner,
            unbannerName,
            time,
            end,
            ip,
            server,
            reason,
            unbanReason,
            silent,
            active
        )
    }
}
