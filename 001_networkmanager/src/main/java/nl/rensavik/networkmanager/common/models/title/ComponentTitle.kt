package nl.rensavik.networkmanager.common.models.title

import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.models.title.Title

/**
 * A title made of Adventure components. Without times, Adventure's default fade-in, stay and
 * fade-out are used.
 */
class ComponentTitle(
    val title: Component,
    val subtitle: Component = Component.empty(),
    val times: net.kyori.adventure.title.Title.Times? = null
) : Title {
    fun toAdventureTitle(): net.kyori.adventure.title.Title =
        net.kyori.adventure.title.Title.title(title, subtitle, times ?: net.kyori.adventure.title.Title.DEFAULT_TIMES)
}
