package nl.rensavik.networkmanager.api.models.player

import java.util.Optional
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType
import nl.rensavik.networkmanager.api.models.tags.Tag
import nl.rensavik.networkmanager.api.models.title.Title
import nl.rensavik.networkmanager.api.utils.ProtocolVersion
import nl.rensavik.networkmanager.api.utils.Sound
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy

/**
 * A player known to the network, online or not. Times are epoch milliseconds, playtime is in
 * milliseconds.
 */
interface Player : Sender {
    override var name: String
    /**
     * The account name, without colours or nickname.
     */
    val realName: String
    /**
     * The name with the player's name colour in front.
     */
    val userName: String
    val nicknameOrUserName: String
    var nickName: String?
    /**
     * The nickname with its legacy colour codes parsed, or null without a nickname.
     */
    val nickNameComponent: Component?
        get() = nickName?.parseLegacy()
    var displayName: Component
    val nameColor: String
    override var language: Language
    val playerSettings: PlayerSettings

    var ip: String
    var country: String
    var firstlogin: Long
    var lastlogin: Long
    var lastlogout: Long
    var playtime: Long
    /**
     * Stored playtime plus the running session, excluding AFK time.
     */
    val livePlaytime: Long
    var isOnline: Boolean
    /**
     * Set when the player has changes that still need to be saved.
     */
    var isUpdate: Boolean
    var tag: Tag?
    var protocolVersion: ProtocolVersion
    val vanished: Boolean
    var replyRecipientName: String?

    /**
     * Name of the server the player is on, or null when not on a server.
     */
    val server: String?
    val serverDisplay: Component
    val ping: Int

    val alts: List<String>
    val notes: List<String>
    val isBanned: Boolean
    val isMuted: Boolean
    val globalActiveBan: Optional<Punishment>
    val globalActiveMute: Optional<Punishment>

    fun name(): TextComponent

    fun getActiveBan(): Optional<Punishment>
    fun getActiveMute(): Optional<Punishment>
    fun getServerActiveBan(server: String?): Optional<Punishment>
    fun getServerActiveMute(server: String?): Optional<Punishment>
    fun executePunishmentActions(punishment: Punishment)
    fun generateBanMessage(punishment: Punishment): Component

    fun sendActionBar(message: String)
    fun sendActionBar(component: Component)
    fun sendActionBar(message: String, duration: Int)
    fun sendActionBar(translatableMessage: TranslatableMessage)
    fun sendTitle(title: Title)
    fun clearTitle()
    fun updateTabHeaderAndFooter()
    fun playSound(sound: Sound)
    fun playSound(sound: String)

    fun connect(server: Server)
    /**
     * Sends the player to a server of the group, chosen by the group's balance method. The
     * callback gets the result of the connection and the chosen server.
     */
    fun connect(serverGroup: ServerGroup, callback: (Boolean, Server, Throwable?) -> Unit = { _, _, _ -> })
    fun connect(serverGroup: ServerGroup, balanceMethodType: BalanceMethodType, callback: (Boolean, Server, Throwable?) -> Unit = { _, _, _ -> })
    fun connectToServer(serverName: String, callback: (Boolean, Throwable?) -> Unit)

    @Deprecated("Use Components instead of Strings.")
    fun disconnect(reason: String?)
    fun disconnect(reason: Component?)
    fun disconnect(reason: TranslatableMessage)

    fun resetTag()
    /**
     * MiniMessage colour tag for the player's name, from the networkmanager.color.* permissions.
     */
    fun returnColorCode(): String
    fun save(sameThread: Boolean)
    fun unload(force: Boolean)
}
