/*
 * Handles the proxy login lifecycle of players on Velocity. onLogin does its work in an async
 * EventTask. It records the login, loads or creates the player record, and denies the connection
 * for network-wide bans, maintenance mode or failed record creation. For allowed players it flags
 * alts sharing an IP with a banned account and posts login events. Every denied UUID is kept in
 * the shared deniedLogin set, so onDisconnect skips saving those players. onPostLogin disconnects
 * anyone without a loaded record. onDisconnect (EARLY) saves player state, and onDisconnectLate
 * (LATE) broadcasts the unload and refreshes the server cache.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.EventTask
import com.velocitypowered.api.event.PostOrder
import com.velocitypowered.api.event.ResultedEvent.ComponentResult
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.DisconnectEvent
import com.velocitypowered.api.event.connection.LoginEvent
import com.velocitypowered.api.event.connection.PostLoginEvent

import java.util.Collections
import java.util.UUID

import nl.rensavik.networkmanager.api.event.events.player.AsyncPlayerLoginEvent
import nl.rensavik.networkmanager.api.event.events.player.PlayerDisconnectEvent
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.utils.Cooldown
import nl.rensavik.networkmanager.api.utils.ProtocolVersion
import nl.rensavik.networkmanager.api.utils.ServerMode
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.messaging.data.PlayerLoadUnloadData
import nl.rensavik.networkmanager.common.messaging.handlers.LoadUnloadPlayerMessageHandler
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.common_proxy.listeners.AbstractLoginListener
import nl.rensavik.networkmanager.common_proxy.login.NMLoginData
import nl.rensavik.networkmanager.common_proxy.utils.ProxyUtils
import kotlin.jvm.optionals.getOrNull
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.player.NMPlayer

class LoginListener(private val networkManager: NMVelocityPlugin) : AbstractLoginListener(networkManager) {
    /**
     * Template whose <pluginprefix> tag is filled by parse with the console's PLUGIN_PREFIX
     * component; the same denial text is used in onLogin and onPostLogin.
     */
    private val cancelReason = "<pluginprefix> <red>An error occurred while creating your user data!<br><br><gray>Please try again or contact a server administrator!"
    /**
     * Synchronized because onLogin adds to it from the async task while onDisconnect removes from
     * it on the disconnect event. A UUID stays here until that player's disconnect is handled.
     */
    private val deniedLogin = Collections.synchronizedSet(hashSetOf<UUID>())

    /**
     * Getters re-read cacheManager on each access instead of holding the cache captured at
     * construction.
     */
    private val cachedPlayers get() = networkManager.cacheManager.cachedPlayers
    private val cachedValues get() = networkManager.cacheManager.cachedValues

    @Subscribe
    fun onLogin(event: LoginEvent): EventTask {
        val proxiedPlayer = event.player
        val name = proxiedPlayer.username
        val uuid = proxiedPlayer.uniqueId
        networkManager.debug { "<red>|  <gray>LoginEvent $name/$uuid" }
        val time = System.currentTimeMillis()

        val cachedLanguages = networkManager.cacheManager.cachedLanguages
        val nmCachedPunishments = networkManager.cacheManager.cachedPunishments


        // Returning this task makes Velocity wait for it before finishing the login, so setting
        // event.result inside the task still decides whether the player may join.
        val task = EventTask.async {
            // Throws IllegalStateException when no IP can be read; this happens before any try
            // block, so it is not turned into the cancelReason denial below.
            val playerIP = ProxyUtils.getIPFromSocketAddress(proxiedPlayer.remoteAddress) ?: error("Could not gather all player information from connection!")
            // The login row is written before any ban or maintenance check, so denied attempts are
            // recorded as well.
            networkManager.storage.dao.loginDao.insertLogin(
                NMLoginData(
                    uuid = uuid,
                    protocolVersion = proxiedPlayer.protocolVersion.protocol,
                    loginTime = System.currentTimeMillis(),
                    ip = playerIP,
                    virtualHost = proxiedPlayer.virtualHost.getOrNull()?.hostString,
                )
            )

            val defaultLanguageName = cachedValues.getString(Setting.LANGUAGE_DEFAULT)
            // A null result is treated as an unknown player and takes the new-user branch.
            var player = cachedPlayers.onLogin(uuid)
            networkManager.debug { "<red>|  <gray>LoginEvent $name is Player present: ${player != null}" }

            var isNew = false
            if (player == null) { // New User
                isNew = true
                // Falls back to the language with id 1 when the configured default name is not
                // found; if that lookup also throws, the exception leaves the task.
                val defaultLanguage = try {
                    cachedLanguages.getLanguage(defaultLanguageName)
                } catch (ex: LanguageNotFoundException) {
                    networkManager.logger.warning("${ex.message} ($uuid - $defaultLanguageName)")
                    cachedLanguages.getLanguage(1)
                }

                try {
                    // New players get first and last login set to now and are marked online at
                    // creation, so the returning-player update further down is skipped for them.
                    player = NMPlayer(networkManager, uuid, name).apply {
                        firstlogin = System.currentTimeMillis()
                        lastlogin = System.currentTimeMillis()
                        language = defaultLanguage
                        ip = playerIP
                        protocolVersion = ProtocolVersion.getByProtocol(proxiedPlayer.protocolVersion.protocol)
                        isOnline = true
                    }
                    cachedPlayers.createPlayer(player)
                    cachedPlayers.players[player.uuid] = player
                    player.openSession()
                } catch (ex: Exception) {
                    println(ex.localizedMessage)
                    cachedPlayers.players.remove(uuid)
                    // Leaving player null makes the check below return early, skipping the ban and
                    // maintenance steps.
                    player = null
                    event.result = ComponentResult.denied(
                        parse(
                            cancelReason,
                            mapOf("pluginprefix" to networkManager.getMessageComponent(cachedPlayers.console, Message.PLUGIN_PREFIX)),
                        ),
                    )
                    deniedLogin.add(uuid)
                }
            } else { // Known user
                // Returning players only get IP, name and protocol refreshed here; lastlogin, the
                // online flag and the session are updated later, and only if the login is still
                // allowed.
                player.isUpdate = true
                player.ip = playerIP
                player.name = proxiedPlayer.username
                player.protocolVersion = ProtocolVersion.getByProtocol(proxiedPlayer.protocolVersion.protocol)
            }

            if (player == null) {
                event.result = ComponentResult.denied(
                    parse(
                        cancelReason,
                        mapOf("pluginprefix" to networkManager.getMessageComponent(cachedPlayers.console, Message.PLUGIN_PREFIX)),
                    ),
                )
                deniedLogin.add(uuid)
                return@async
            }

            // Punishment
            val opPunishment = player.globalActiveBan
            if (opPunishment.isPresent) {
                networkManager.debug { "<red>|  <gray>Player <red>${player.realName} <gray>tried to join but has some type of Ban!" }

                val punishment = opPunishment.get()
                // Only bans with no server, which apply network-wide, block the proxy login;
                // server-scoped bans are left to other handling.
                if (punishment.server == null) {
                    // A temporary ban whose end time is already past is lifted and the login
                    // continues, e.g. end = 1000 with now = 2000 gets unbanned. Permanent bans are
                    // never lifted here.
                    if (punishment.type.isTemp && punishment.end < System.currentTimeMillis()) {
                        // Expired ban
                        punishment.unban(null, null)
                    } else {
                        // Not expired ban
                        event.result = ComponentResult.denied(player.generateBanMessage(punishment))

                        // The console and staff alert is throttled per player by a cooldown
                        // started with 5. Repeated attempts inside it are still denied but send no
                        // alert.
                        if (cachedValues.getBoolean(Setting.NOTIFY_BANNED_PLAYER_JOIN) && !Cooldown.isInCooldown(player.uuid, "notify-banned-player-join")) {
                            cachedPlayers.console.sendMessage(
                                Message.JOINBANNED_ALERT,
                                Methods.getPunishmentPlaceholdersMapped(punishment, cachedPlayers.console.language),
                            )
                            notifyStaffBannedJoin(player, punishment)
                            Cooldown(player.uuid, "notify-banned-player-join", 5).start()
                        }

                        deniedLogin.add(uuid)
                        networkManager.debug { "<red>|  <gray>Player <red>${player.name} <gray>tried to join but has an Temporary Ban! ${event.result}" }
                    }
                }
            }
            // Maintenance is only checked if no ban denied the login already; either the bypass
            // permission or the admin permission lets the player through.
            if (event.result.isAllowed && cachedValues.getBoolean(Setting.MAINTENANCE_ENABLED) && !proxiedPlayer.hasPermission("networkmanager.maintenance.bypass") && !proxiedPlayer.hasPermission("networkmanager.admin")) {
                val reason = networkManager.getMessageComponent(player, Message.MAINTENANCE_JOINERROR)
                event.result = ComponentResult.denied(reason)
                notifyStaffMaintenanceMode(player)
                deniedLogin.add(uuid)
            } else if (event.result.isAllowed) { // No ban
                // Done only for allowed returning players; new players had these values set when
                // created.
                if (!isNew) { // Player isn't new update lastlogin
                    player.lastlogin = System.currentTimeMillis()
                    player.isOnline = true
                    player.openSession()
                    player.save(true)
                    cachedPlayers.sendUpdatePlayerLastLogin(player)
                }
            }

            if (event.result.isAllowed) {
                val punishmentTypesForCheck = arrayOf(
                    Punishment.Type.GBAN,
                    Punishment.Type.GTEMPBAN,
                    Punishment.Type.GIPBAN,
                    Punishment.Type.GTEMPIPBAN,
                )
                // Finds an active global ban of one of these four types on the same IP but a
                // different UUID. Such an alt only triggers a staff notice and a debug line; the
                // login is not blocked.
                val duplicate = nmCachedPunishments.getPunishment { punishment ->
                    punishmentTypesForCheck.any { it == punishment.type } && punishment.ip == player.ip && player.uuid != punishment.uuid && punishment.isActive
                }

                if (duplicate != null) {
                    notifyStaffDupeIPJoin(player, duplicate)
                    networkManager.debug { "<red>| <gray>Player <red>${player.name} <yellow>(${player.uuid}) <gray>joined but has an alt (<red>${duplicate.username}<gray>) that is banned (<red>${duplicate.type}<gray>)." }
                }

                // The premium flag, taken from Velocity's online-mode state, is stored only in
                // MIXED server mode.
                if (networkManager.serverMode == ServerMode.MIXED) {
                    networkManager.storage.dao.playersDao.setPlayerPremium(uuid, event.player.isOnlineMode)
                }

                // The second argument is true for returning players and false for new ones.
                networkManager.eventBus.post(AsyncPlayerLoginEvent(player, !isNew))
                // With RedisBungee the player UUID and this proxy's serverId are sent through the
                // load/unload handler; onDisconnectLate sends the same message type when the
                // player leaves.
                if (networkManager.isRedisBungee) {
                    val messagingServiceHandler = networkManager.messagingServiceManager.getHandler(LoadUnloadPlayerMessageHandler::class)
                    val data = PlayerLoadUnloadData(player.uuid, networkManager.bootstrap.serverId)
                    messagingServiceHandler.send(data)
                }

                // Country lookups are cached per IP in geoCache, so geoManager is queried only the
                // first time an IP is seen.
                player.country = geoCache.getOrPut(playerIP) { networkManager.geoManager.countryCode(playerIP) }
            }

            networkManager.debug { "<red>|  <gray>LoginEvent of <red>$name <gray>($uuid) took <red>${System.currentTimeMillis() - time}ms" }
        }
        return task
    }

    /**
     * LATE order lets other PostLogin listeners run first.
     */
    @Subscribe(order = PostOrder.LATE)
    fun onPostLogin(event: PostLoginEvent) {
        networkManager.debug { "<red>|  <gray>PostLoginEvent ${event.player.username}/${event.player.uniqueId}" }
        val time = System.currentTimeMillis()
        val proxiedPlayer = event.player
        // A null result means the async login did not leave a loaded record, so the player is
        // disconnected with the same cancelReason text.
        val player = cachedPlayers.getIfLoaded(proxiedPlayer.uniqueId)

        if (player == null) {
            proxiedPlayer.disconnect(
                (parse(
                    cancelReason,
                    mapOf("pluginprefix" to networkManager.getMessageComponent(cachedPlayers.console, Message.PLUGIN_PREFIX)),
                )),
            )
            return
        }

        onPostLoginLate(player)

        networkManager.debug { "<red>|  <gray>PostLogin event of <red>${proxiedPlayer.username} <yellow>(${proxiedPlayer.uniqueId}) <gray>took <red>${System.currentTimeMillis() - time}ms" }
    }

    /**
     * EARLY order saves player state before onDisconnectLate sends the unload message and
     * refreshes the server cache.
     */
    @Subscribe(order = PostOrder.EARLY)
    fun onDisconnect(event: DisconnectEvent) {
        val name = event.player.username
        val uuid = event.player.uniqueId
        // Usage is registered before the denied-login check, so it also happens for players whose
        // login was refused.
        cachedPlayers.houseKeeper.registerUsage(uuid)

        val time = System.currentTimeMillis()
        networkManager.debug { "<red>|  <gray>PlayerDisconnectEvent $name/$uuid" }

        // remove returns true only for UUIDs denied in onLogin; their entry is cleared and nothing
        // is saved for them.
        if (deniedLogin.remove(uuid)) {
            networkManager.debug { "<red>|  <gray>PlayerDisconnectEvent of <red>$name <yellow>($uuid) <gray>took <red>${System.currentTimeMillis() - time}ms. Login denied!" }
            return
        }

        val cachedSessions = networkManager.cacheManager.cachedSessions
        val player = cachedPlayers.getIfLoaded(uuid) as NMPlayer?
        if (player != null) {
            networkManager.debug { "<red>|  <gray>PlayerDisconnectEvent player=$player" }
            player.lastlogout = System.currentTimeMillis()
            player.leaveAFK()
            player.updatePlaytime()
            player.closeSession()
            // Sessions lasting 1000 ms or less are dropped from the cache, e.g. start 0 and end
            // 800 is removed while end 1500 is kept.
            cachedSessions.getSession(uuid)?.let { session ->
                if ((session.end - session.start) <= 1000L) {
                    cachedSessions.sessions.remove(session)
                }
            }
            player.isOnline = false
            // The player leaves any party before PlayerDisconnectEvent is posted.
            val partyByPlayer = networkManager.partyManager.getPartyByPlayer(player)
            partyByPlayer?.leaveParty(player)
            networkManager.eventBus.post(PlayerDisconnectEvent(player))

            // When the login lookup produced "undefined" (matched ignoring case), the country is
            // looked up again. The new value overwrites the geoCache entry for that IP.
            if (player.country.equals("undefined", true)) {
                val country = networkManager.geoManager.countryCode(player.ip)
                geoCache.put(player.ip, country)
                player.country = country
            }

            player.save(false)
        }

        networkManager.debug { "<red>|  <gray>PlayerDisconnectEvent of <red>$name <yellow>($uuid) <gray>took <red>${System.currentTimeMillis() - time}ms" }
    }

    @Subscribe(order = PostOrder.LATE)
    fun onDisconnectLate(event: DisconnectEvent) {
        if (networkManager.isRedisBungee) {
            val messagingServiceHandler = networkManager.messagingServiceManager.getHandler(LoadUnloadPlayerMessageHandler::class)
            val data = PlayerLoadUnloadData(event.player.uniqueId, networkManager.bootstrap.serverId)
            messagingServiceHandler.send(data)
        }

        // The server cache refresh is scheduled with a delay of 1 instead of run inline, so it
        // happens after the current disconnect handling.
        networkManager.scheduler.runDelayed({
            networkManager.cacheManager.cachedServers.updateServerCache()
        }, 1L)
    }

    /**
     * Notifies every loaded player who has notifications enabled and holds the maintenance-join
     * permission. Each gets the message in their own language, filled with the joining player's
     * placeholders.
     */
    private fun notifyStaffMaintenanceMode(joiningPlayer: Player) {
        cachedPlayers
            .getLoaded { it.playerSettings.isNotify }
            .filter { it.hasPermission("networkmanager.notify.maintenance_join") }
            .forEach { target ->
                val message = networkManager.getMessage(target.language, Message.MAINTENANCEMODE_JOIN_NOTIFY).parse(joiningPlayer)
                target.sendMessage(message)
            }
    }
}
