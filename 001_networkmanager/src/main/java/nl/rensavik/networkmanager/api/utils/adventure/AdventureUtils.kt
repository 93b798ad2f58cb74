/*
 * Turns strings into Adventure components and back, using MiniMessage, '&' and '§' legacy
 * serializers and plain text. The sender-aware parse overloads combine the network's own
 * placeholder resolver, a "papi" tag backed by PlaceholderAPI and global or player-global
 * placeholders into one TagResolver before MiniMessage deserializes the text. Legacy-looking input
 * is upgraded by deserializing it as legacy and serializing the result back out as MiniMessage.
 * Further helpers edit finished components: literal replacement, clickable URLs, visible length
 * and trailing style. PlaceholderAPI lookups run only when its class was found at load time and
 * the sender's platform is Bukkit-based.
 */
package nl.rensavik.networkmanager.api.utils.adventure

import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ComponentIteratorType
import net.kyori.adventure.text.ComponentLike
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.TextReplacementConfig
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.Placeholders
import nl.rensavik.networkmanager.api.utils.TextUtils
import nl.rensavik.networkmanager.api.utils.containsLegacyColorCoders
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer

/**
 * All three legacy serializers accept hex colours; they differ only in the format character ('&'
 * or '§') and in whether URLs in the text become clickable.
 */
private val legacyComponentSerializerWithUrl = LegacyComponentSerializer.builder().character('&').hexColors().extractUrls().build()
private val legacyComponentSerializer = LegacyComponentSerializer.builder().character('&').hexColors().build()
private val legacyComponentSerializerSection = LegacyComponentSerializer.builder().character('§').hexColors().build()
private val plainTextComponentSerializer = PlainTextComponentSerializer.plainText()

fun String.parse(): Component {
    return MiniMessage.miniMessage().deserialize(this)
}

@JvmName("parseText")
fun parse(text: String): Component = text.parse()
@JvmName("parseTextReplacements")
fun parse(text: String, replacements: Map<String, *>): Component = text.parse(replacements)
@JvmName("parseTextSender")
fun parse(text: String, sender: Sender?): Component = text.parse(sender)
@JvmName("parseTextSenderReplacements")
fun parse(text: String, sender: Sender?, replacements: Map<String, *>): Component = text.parse(sender, replacements)

fun String.parse(tagResolver: TagResolver): Component {
    return MiniMessage.miniMessage().deserialize(this, tagResolver)
}

/**
 * Player senders get the player-global placeholder set, while every other sender, including null,
 * gets the global set.
 */
fun String.parse(sender: Sender?): Component {
    val tagResolver = TagResolver.resolver(
        placeholdersToTagResolver(sender),
        placeholderAPIPlaceholdersToTagResolver(sender),
        if (sender is Player) {
            Placeholders.playerGlobalPlaceholders(sender)
        } else {
            Placeholders.globalPlaceholders()
        }
    )
    return parse(tagResolver)
}

fun String.parse(replacements: Map<String, *>): Component {
    return parse(replacements.toTagResolver())
}

/**
 * Map values that are not components become unparsed placeholders, so tags inside those strings
 * are shown literally instead of being rendered.
 */
fun String.parse(sender: Sender?, replacements: Map<String, *>): Component {
    return parse(sender, replacements.toTagResolver())
}

/**
 * The caller's resolver is added after the sender, PlaceholderAPI and global resolvers.
 */
fun String.parse(sender: Sender?, tagResolver: TagResolver): Component {
    val resolver = TagResolver.resolver(
        placeholdersToTagResolver(sender),
        placeholderAPIPlaceholdersToTagResolver(sender),
        if (sender is Player) {
            Placeholders.playerGlobalPlaceholders(sender)
        } else {
            Placeholders.globalPlaceholders()
        },
        tagResolver
    )
    return parse(resolver)
}


fun String.parseLegacy(): TextComponent {
    return legacyComponentSerializer.deserialize(this)
}

fun String.parseLegacyWithUrl(): TextComponent {
    return legacyComponentSerializerWithUrl.deserialize(this)
}

fun String.parseLegacySection(): TextComponent {
    return legacyComponentSerializerSection.deserialize(this)
}

fun String.toComponent(): TextComponent {
    return Component.text(this)
}

fun Int.toComponent(): TextComponent {
    return Component.text(this)
}

fun Boolean.toComponent(): TextComponent {
    return Component.text(this)
}

fun Long.toComponent(): TextComponent {
    return Component.text(this)
}

fun toComponent(value: Any): TextComponent = Component.text(value.toString())

@JvmName("parsePossibleLegacyText")
fun parsePossibleLegacy(text: String?): Component = text.parsePossibleLegacy()

@JvmName("toLegacyText")
fun toLegacy(component: Component): String = component.toLegacy()

fun Component.toLegacy(): String {
    return legacyComponentSerializer.serialize(this)
}

fun Component.toMiniMessage(): String {
    return MiniMessage.miniMessage().serialize(this)
}

fun Component.toPlainText(): String {
    return plainTextComponentSerializer.serialize(this)
}

/**
 * Null or empty input gives an empty component. After '§' is normalised to '&', any '&' at all,
 * even in plain text, sends the string down the legacy path. For example "&aHi <b>x" deserializes
 * to green text containing the literal "Hi <b>x". The MiniMessage serializer escapes that bracket
 * as "\<b>", and the unescaping below turns it back into a real bold tag for the final parse.
 */
fun String?.parsePossibleLegacy(): Component {
    if (this.isNullOrEmpty()) return Component.empty()
    val message = this
        .replace('§', '&')
    if (!message.contains('&')) {
        return message.parse()
    }
    return message.parseLegacy().toMiniMessage()
        .replace("\\<", "<")
        .replace("\\>", ">")
        .parse()
}

/**
 * Same conversion as parsePossibleLegacy but stops at the MiniMessage string. Text without '&' is
 * returned unchanged, and null or empty input gives "".
 */
fun String?.convertLegacyToMiniMessage(): String {
    if (this.isNullOrEmpty()) return ""
    val message = this
        .replace('§', '&')
    if (!message.contains('&')) {
        return message
    }
    return message.parseLegacy().toMiniMessage()
        .replace("\\<", "<")
        .replace("\\>", ">")
}

/**
 * Component values are inserted as components and other values through toString. With
 * parsed=false, "<red>Bob" appears literally; with parsed=true it renders as red "Bob".
 */
fun Map<String, *>.toTagResolvers(parsed: Boolean = false): List<TagResolver.Single> {
    return this.map {
        when (val value = it.value) {
            is ComponentLike -> Placeholder.component(it.key, value)
            else -> {
                if (parsed) {
                    Placeholder.parsed(it.key, value.toString())
                } else {
                    Placeholder.unparsed(it.key, value.toString())
                }
            }
        }
    }
}

/**
 * Builds the same per-entry placeholders as toTagResolvers but combines them into a single
 * resolver.
 */
fun Map<String, *>.toTagResolver(parsed: Boolean = false): TagResolver {
    return TagResolver.resolver(this.map {
        when (val value = it.value) {
            is ComponentLike -> Placeholder.component(it.key, value)
            else -> {
                if (parsed) {
                    Placeholder.parsed(it.key, value.toString())
                } else {
                    Placeholder.unparsed(it.key, value.toString())
                }
            }
        }
    })
}

/**
 * Compares by equals against TagResolver.empty(), so only resolvers equal to that instance count
 * as empty.
 */
fun TagResolver.isEmpty(): Boolean {
    return this == TagResolver.empty()
}

fun TagResolver.isNotEmpty(): Boolean {
    return this != TagResolver.empty()
}

fun TagResolver.Builder.applyIfNotEmpty(resolver: TagResolver) {
    if (resolver.isNotEmpty()) resolver(resolver)
}

/**
 * No once() is set, so every literal occurrence of oldValue is replaced.
 */
fun Component.replace(oldValue: String, newValue: String): Component {
    return replaceText(TextReplacementConfig.builder()
        .matchLiteral(oldValue)
        .replacement(newValue)
        .build())
}

fun Component.replace(oldValue: String, newValue: Component): Component {
    return replaceText(TextReplacementConfig.builder()
        .matchLiteral(oldValue)
        .replacement(newValue)
        .build())
}

/**
 * Each key replaces only its first occurrence. Keys are applied one after another in map iteration
 * order, so a later key can match text inserted by an earlier replacement.
 */
fun Component.applyReplacements(replacements: Map<String, *>): Component {
    var message = this
    replacements.forEach { (key, component) ->
        val textReplacementConfigBuilder = TextReplacementConfig.builder()
            .once()
            .matchLiteral(key)
        if (component is ComponentLike) textReplacementConfigBuilder.replacement(component) else textReplacementConfigBuilder.replacement(component.toString())
        message = message.replaceText(textReplacementConfigBuilder.build())
    }
    return message
}

fun Component.extractUrls(style: Style? = null): Component {
    val urlReplacementConfig = TextReplacementConfig.builder()
        .match(TextUtils.DEFAULT_URL_PATTERN)
        .replacement { url ->
            val clickUrl = url.content().let { content ->
                val matcher = TextUtils.URL_SCHEME_PATTERN.matcher(content)
                if (!matcher.find()) {
                    "http://$content"
                } else {
                    content
                }
            }
            if (style != null) {
                url.style(style)
                    .clickEvent(ClickEvent.openUrl(clickUrl))
            } else {
                url.clickEvent(ClickEvent.openUrl(clickUrl))
            }
        }
        .build()
    return replaceText(urlReplacementConfig)
}

/**
 * Returns one of the two shared constants instead of building a new component per call.
 */
fun booleanComponent(value: Boolean): TextComponent {
    return if (value) trueComponent else falseComponent
}
val trueComponent = Component.text("True", NamedTextColor.GREEN)
val falseComponent = Component.text("False", NamedTextColor.RED)

fun buildComponent(builder: TextComponent.Builder.() -> Unit): TextComponent {
    return Component.text(builder)
}

operator fun Component.plus(that: ComponentLike): Component {
    return append(that)
}

/**
 * Walks the tree depth-first and sums only TextComponent content. Translatable, keybind and other
 * component kinds add zero. For example, "ab" with a child "cde" gives 5.
 */
fun Component.length(): Int {
    var length = 0
    for (part in iterable(ComponentIteratorType.DEPTH_FIRST)) {
        if (part is TextComponent) {
            length += part.content().length
        }
    }
    return length
}

/**
 * Checks only direct children, not the root's own style or deeper descendants. It returns the
 * whole style of the last child that has a colour, or Style.empty() when no child has one.
 */
fun Component.lastColor(): Style {
    return this.children().lastOrNull { it.hasStyling() && it.style().color() != null }?.style() ?: Style.empty()
}

/**
 * The tag name is wrapped in '%' and the placeholder markers are turned back into ':' and '@', so
 * <server--colon--name> is looked up as "%server:name%". Standard formatting tags and "#" hex tags
 * are skipped. An unchanged result means nothing resolved, and returning null leaves the tag to
 * other resolvers. A resolved value has its legacy codes converted to MiniMessage before it is
 * inserted as parsed text. Results are cached per tag name inside this resolver.
 */
@Suppress("deprecation")
fun placeholdersToTagResolver(sender: Sender?): TagResolver {
    return TagResolver.caching { tag ->
        if (!standardTagNames.contains(tag) && !tag.startsWith("#")) {
            val placeholderString = "%$tag%".replace("--colon--", ":").replace("--at--", "@")
            val placeholder = Placeholders.setPlaceholders(sender as? Player, placeholderString, false)
            return@caching if (placeholderString != placeholder)
                Placeholder.parsed(tag, placeholder.parseLegacy().toMiniMessage()).tag()
            else
                null
        }
        null
    }
}

/**
 * Handles <papi:name> and <papi:name:inserting>. The tag stays unresolved when there is no sender,
 * the platform is not Bukkit-based or PlaceholderAPI is absent. Non-player senders resolve against
 * a null OfflinePlayer.
 */
fun placeholderAPIPlaceholdersToTagResolver(sender: Sender?): TagResolver {
    return TagResolver.resolver("papi") { queue, _ ->
        if (sender == null || !sender.networkManagerPlugin.platformType.isBukkitBased || !isPlaceholderAPI) {
            return@resolver null
        }
        // A bare <papi> with no argument makes popOr fail the tag with this message.
        val placeholder = queue.popOr("papi tag requires an argument").value()
        val inserting = queue.peek()?.value() == "inserting" // Allow for inserting if needed
        val player = if (sender is Player) sender else null
        val offlinePlayer: OfflinePlayer? = if (player == null) null else Bukkit.getOfflinePlayer(player.uuid)
        val placeholderString = PlaceholderAPI.setPlaceholders(offlinePlayer, "%${placeholder}%")
        // Results that contain MiniMessage tags are pre-processed so their tags are parsed as part
        // of the surrounding text. Other results are decoded as '&' legacy when they contain those
        // codes and as '§' legacy otherwise.
        if (placeholderString.containsMiniMessage()) {
            return@resolver Tag.preProcessParsed(placeholderString)
        }
        val replacementComponent = if (placeholderString.containsLegacyColorCoders()) placeholderString.parseLegacy() else placeholderString.parseLegacySection()
        // An inserting tag lets the content that follows become its children and take its style,
        // while a self-closing tag affects nothing after it.
        if (inserting) Tag.inserting(replacementComponent) else Tag.selfClosingInserting(replacementComponent)
    }
}

/**
 * Only the first sender's platform is checked. Both senders must be online players found by UUID,
 * or the tag stays unresolved, and the result is always inserted self-closing.
 */
fun placeholderAPIRelationalPlaceholdersToTagResolver(one: Sender, two: Sender): TagResolver {
    return TagResolver.resolver("papi_rel") { queue, _ ->
        if (!one.networkManagerPlugin.platformType.isBukkitBased || !isPlaceholderAPI) {
            return@resolver null
        }
        val placeholder = queue.popOr("papi tag requires an argument").value()
        val playerOne = Bukkit.getPlayer(one.uuid) ?: return@resolver null
        val playerTwo = Bukkit.getPlayer(two.uuid) ?: return@resolver null
        val placeholderString = PlaceholderAPI.setRelationalPlaceholders(playerOne, playerTwo, "%${placeholder}%")
        if (placeholderString.containsMiniMessage()) {
            return@resolver Tag.preProcessParsed(placeholderString)
        }
        val replacementComponent = if (placeholderString.containsLegacyColorCoders()) placeholderString.parseLegacy() else placeholderString.parseLegacySection()
        Tag.selfClosingInserting(replacementComponent)
    }
}

/**
 * Splits text at either newline tag form.
 */
val newlineSplitRegex = Regex("(<br>|<newline>)")

@Suppress("RegExpRedundantEscape")
private val miniMessageTagRegex = Regex("<[!?#]?[a-z0-9_-]*>")
/**
 * Built-in MiniMessage tag names listed here are never looked up as placeholders by
 * placeholdersToTagResolver.
 */
private val standardTagNames = setOf(
    "click", "font", "gradient", "hover", "br", "rainbow", "reset", "tr", "translate", "lang",
    "c", "color", "colour", "insert", "key", "newline", "selector", "sel", "transition", "obfuscated", "obf",
    "bold", "b", "strikethrough", "st", "underlined", "u", "italic", "i", "black", "dark_blue", "dark_green",
    "dark_aqua", "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red",
    "light_purple", "yellow", "white"
)

// Whether PlaceholderAPI is present on the classpath
private val isPlaceholderAPI = try {
    // The lookup runs once, when the file's top-level properties are initialised, and the result
    // stays fixed afterwards.
    Class.forName("me.clip.placeholderapi.PlaceholderAPI")
    true
} catch (ex: ClassNotFoundException) {
    false
}

/**
 * Used by the PlaceholderAPI resolvers to decide whether a placeholder result should be parsed as
 * MiniMessage rather than as legacy text.
 */
fun String.containsMiniMessage(): Boolean {
    return this.contains(miniMessageTagRegex)
}
