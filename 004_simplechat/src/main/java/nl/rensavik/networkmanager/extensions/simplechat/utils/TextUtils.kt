package nl.rensavik.networkmanager.extensions.simplechat.utils

import java.time.Duration

import net.kyori.adventure.text.Component
import net.kyori.adventure.title.Title

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.replace
import nl.rensavik.networkmanager.extensions.simplechat.SimpleChat
import nl.rensavik.networkmanager.extensions.simplechat.models.Format

import org.bukkit.Bukkit

/**
 * Builds chat lines from the formats and the text settings of settings.yml.
 */
class TextUtils(private val simpleChat: SimpleChat) {

    /**
     * The format's line for the player, with `<message>` the message: capitalised when it is long
     * enough, keywords replaced, mentions of online players (`@name`) coloured and the mentioned
     * players notified. The format also gets the player's placeholders and the `placeholders` of
     * settings.yml as tags. The message itself stays plain text.
     */
    fun buildFormat(player: Player, format: Format, message: String): Component {
        val settings = simpleChat.settings
        val text = if (settings.grammarCapitalizeEnabled && message.length >= settings.grammarCapitalizeMinLength) {
            message.replaceFirstChar { it.uppercaseChar() }
        } else {
            message
        }
        var component: Component = Component.text(text)
        for ((keyword, replacement) in settings.customKeywords) {
            component = component.replace(keyword, replacement.toString().parse(player))
        }
        val itemKeywords = settings.itemKeywords.filter { it in text }
        if (itemKeywords.isNotEmpty()) {
            val item = simpleChat.platform.createItemComponent(player)
            itemKeywords.forEach { component = component.replace(it, item) }
        }
        if (settings.playerMentionEnabled) component = mentions(player, text, component)

        val placeholders = settings.placeholders.mapValues { it.value.toString().parse(player) }
        return format.format.parse(player, placeholders + ("message" to component))
    }

    private fun mentions(sender: Player, text: String, message: Component): Component {
        val settings = simpleChat.settings
        var component = message
        for (target in Bukkit.getOnlinePlayers()) {
            val mention = "@${target.name}"
            if (mention !in text) continue
            component = component.replace(mention, "${settings.playerMentionColor}$mention".parse())
            settings.playerMentionSound.play(target)
            if (settings.playerMentionActionBarEnabled) {
                target.sendActionBar(settings.playerMentionActionBarMessage.parse(sender))
            }
            if (settings.playerMentionTitleEnabled) {
                val times = Title.Times.times(ticks(settings.playerMentionTitleFadeIn), ticks(settings.playerMentionTitleStay), ticks(settings.playerMentionTitleFadeOut))
                target.showTitle(Title.title(settings.playerMentionTitleMainTitle.parse(sender), settings.playerMentionTitleSubTitle.parse(sender), times))
            }
        }
        return component
    }

    private fun ticks(ticks: Int): Duration = Duration.ofMillis(ticks * 50L)
}
