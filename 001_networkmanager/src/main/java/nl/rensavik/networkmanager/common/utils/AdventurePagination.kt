/*
 * Builds a preset Adventure Pagination.Builder for listing results to one sender. It sets the
 * width and page size, red previous and green next buttons with hover text, and a renderer for
 * empty lists, out-of-range pages and headers. Callers take paginationBuilder and finish it with
 * their own title and rows, and the renderer reads the constructor's templates each time it runs.
 */
package nl.rensavik.networkmanager.common.utils

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.feature.pagination.Pagination
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.Style

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * By default a page is 53 wide with 10 results; renderHeader is a tag template whose title, page
 * and pages tags are filled when a header is drawn.
 */
class AdventurePagination(private val plugin: NetworkManagerPluginBase, private val sender: Sender, width: Int = 53, resultsPerPage: Int = 10, private val emptyMessage: String = "<gray>No results match.", private val renderHeader: String = " <title> <gray>(<white><page><gray>/<white><pages><gray>) ") {
    val paginationBuilder: Pagination.Builder = Pagination.builder()
        .width(width)
        .resultsPerPage(resultsPerPage)
        .previousButton { builder -> builder.style(Style.style(NamedTextColor.RED, HoverEvent.showText(Component.text("Previous Page", NamedTextColor.RED)))) }
        .nextButton { builder -> builder.style(Style.style(NamedTextColor.GREEN, HoverEvent.showText(Component.text("Next Page", NamedTextColor.GREEN)))) }
        .renderer(object : Pagination.Renderer {
            override fun renderEmpty(): Component {
                return parse(emptyMessage)
            }

            override fun renderUnknownPage(page: Int, pages: Int): Component {
                // Page and page count go into the configured message as placeholders, so asking
                // for page 5 of 3 renders that message with 5 and 3.
                return plugin.getMessageComponent(sender, Message.PAGINATION_UNKNOWN_PAGE, mapOf(Pair("page", page), Pair("pages", pages)))
            }

            override fun renderHeader(title: Component, page: Int, pages: Int): Component {
                // Inside this override, renderHeader names the constructor's template string, not
                // this method.
                return parse(renderHeader, mapOf(
                        Pair("title", title),
                        Pair("page", page),
                        Pair("pages", pages)))
            }
        })
}
