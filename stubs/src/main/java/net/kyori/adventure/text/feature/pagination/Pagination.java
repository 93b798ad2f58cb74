// Stand-in for Adventure's pagination add-on (adventure-text-feature-pagination), which no registry serves here: only the members NetworkManager's AdventurePagination and its callers use.
package net.kyori.adventure.text.feature.pagination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import org.jetbrains.annotations.Nullable;

/**
 * Splits rows into pages: a header line with the title, the rows of the requested page (1-based),
 * and a footer line with previous/next buttons that run the page command.
 */
public interface Pagination<T> {
    int WIDTH = 55;
    int RESULTS_PER_PAGE = 6;
    char LINE_CHARACTER = '-';
    Style LINE_STYLE = Style.style(NamedTextColor.DARK_GRAY);
    char PREVIOUS_PAGE_BUTTON_CHARACTER = '\u00AB';
    Style PREVIOUS_PAGE_BUTTON_STYLE = Style.style(NamedTextColor.RED);
    char NEXT_PAGE_BUTTON_CHARACTER = '\u00BB';
    Style NEXT_PAGE_BUTTON_STYLE = Style.style(NamedTextColor.GREEN);

    static Builder builder() {
        return new BuilderImpl();
    }

    List<Component> render(Collection<? extends T> content, int page);

    interface Renderer {
        default Component renderEmpty() {
            return Component.text("No results match.", NamedTextColor.GRAY);
        }

        default Component renderUnknownPage(int page, int pages) {
            return Component.text("Unknown page selected. " + pages + " total pages.", NamedTextColor.GRAY);
        }

        default Component renderHeader(Component title, int page, int pages) {
            return Component.text()
                    .append(Component.space())
                    .append(title)
                    .append(Component.space())
                    .append(Component.text("(", NamedTextColor.GRAY))
                    .append(Component.text(page, NamedTextColor.WHITE))
                    .append(Component.text("/", NamedTextColor.GRAY))
                    .append(Component.text(pages, NamedTextColor.WHITE))
                    .append(Component.text(")", NamedTextColor.GRAY))
                    .append(Component.space())
                    .build();
        }

        default Component renderPreviousPageButton(char character, Style style, ClickEvent clickEvent) {
            return Component.text().append(Component.space())
                    .append(Component.text(String.valueOf(character), style.clickEvent(clickEvent)))
                    .append(Component.space()).build();
        }

        default Component renderNextPageButton(char character, Style style, ClickEvent clickEvent) {
            return Component.text().append(Component.space())
                    .append(Component.text(String.valueOf(character), style.clickEvent(clickEvent)))
                    .append(Component.space()).build();
        }

        @FunctionalInterface
        interface RowRenderer<T> {
            Collection<Component> renderRow(@Nullable T value, int index);
        }
    }

    interface Builder {
        Builder width(int width);

        Builder resultsPerPage(int resultsPerPage);

        Builder renderer(Renderer renderer);

        Builder line(Consumer<CharacterAndStyle> line);

        Builder previousButton(Consumer<CharacterAndStyle> previousButton);

        Builder nextButton(Consumer<CharacterAndStyle> nextButton);

        <T> Pagination<T> build(Component title, Renderer.RowRenderer<T> rowRenderer, PageCommandFunction pageCommand);

        interface CharacterAndStyle {
            CharacterAndStyle character(char character);

            CharacterAndStyle style(Style style);
        }
    }

    @FunctionalInterface
    interface PageCommandFunction {
        String pageCommand(int page);
    }

    final class BuilderImpl implements Builder {
        private int width = WIDTH;
        private int resultsPerPage = RESULTS_PER_PAGE;
        private Renderer renderer = new Renderer() {
        };
        private final CharacterAndStyleImpl line = new CharacterAndStyleImpl(LINE_CHARACTER, LINE_STYLE);
        private final CharacterAndStyleImpl previous = new CharacterAndStyleImpl(PREVIOUS_PAGE_BUTTON_CHARACTER, PREVIOUS_PAGE_BUTTON_STYLE);
        private final CharacterAndStyleImpl next = new CharacterAndStyleImpl(NEXT_PAGE_BUTTON_CHARACTER, NEXT_PAGE_BUTTON_STYLE);

        @Override
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public Builder resultsPerPage(int resultsPerPage) {
            if (resultsPerPage <= 0) throw new IllegalArgumentException("resultsPerPage must be positive");
            this.resultsPerPage = resultsPerPage;
            return this;
        }

        @Override
        public Builder renderer(Renderer renderer) {
            this.renderer = renderer;
            return this;
        }

        @Override
        public Builder line(Consumer<CharacterAndStyle> line) {
            line.accept(this.line);
            return this;
        }

        @Override
        public Builder previousButton(Consumer<CharacterAndStyle> previousButton) {
            previousButton.accept(this.previous);
            return this;
        }

        @Override
        public Builder nextButton(Consumer<CharacterAndStyle> nextButton) {
            nextButton.accept(this.next);
            return this;
        }

        @Override
        public <T> Pagination<T> build(Component title, Renderer.RowRenderer<T> rowRenderer, PageCommandFunction pageCommand) {
            return new PaginationImpl<>(width, resultsPerPage, renderer, line.copy(), previous.copy(), next.copy(), title, rowRenderer, pageCommand);
        }
    }

    final class CharacterAndStyleImpl implements Builder.CharacterAndStyle {
        private char character;
        private Style style;

        CharacterAndStyleImpl(char character, Style style) {
            this.character = character;
            this.style = style;
        }

        @Override
        public Builder.CharacterAndStyle character(char character) {
            this.character = character;
            return this;
        }

        @Override
        public Builder.CharacterAndStyle style(Style style) {
            this.style = style;
            return this;
        }

        CharacterAndStyleImpl copy() {
            return new CharacterAndStyleImpl(character, style);
        }
    }

    final class PaginationImpl<T> implements Pagination<T> {
        private final int width;
        private final int resultsPerPage;
        private final Renderer renderer;
        private final CharacterAndStyleImpl line;
        private final CharacterAndStyleImpl previous;
        private final CharacterAndStyleImpl next;
        private final Component title;
        private final Renderer.RowRenderer<T> rowRenderer;
        private final PageCommandFunction pageCommand;

        PaginationImpl(int width, int resultsPerPage, Renderer renderer, CharacterAndStyleImpl line, CharacterAndStyleImpl previous,
                       CharacterAndStyleImpl next, Component title, Renderer.RowRenderer<T> rowRenderer, PageCommandFunction pageCommand) {
            this.width = width;
            this.resultsPerPage = resultsPerPage;
            this.renderer = renderer;
            this.line = line;
            this.previous = previous;
            this.next = next;
            this.title = title;
            this.rowRenderer = rowRenderer;
            this.pageCommand = pageCommand;
        }

        @Override
        public List<Component> render(Collection<? extends T> content, int page) {
            if (content.isEmpty()) {
                return Collections.singletonList(renderer.renderEmpty());
            }
            int pages = (content.size() + resultsPerPage - 1) / resultsPerPage;
            if (page < 1 || page > pages) {
                return Collections.singletonList(renderer.renderUnknownPage(page, pages));
            }
            List<Component> components = new ArrayList<>();
            Component header = renderer.renderHeader(title, page, pages);
            Component headerDashes = line((width - plainLength(header)) / 2);
            components.add(Component.text().append(headerDashes).append(header).append(headerDashes).build());

            List<? extends T> rows = new ArrayList<>(content);
            int start = (page - 1) * resultsPerPage;
            int end = Math.min(start + resultsPerPage, rows.size());
            for (int index = start; index < end; index++) {
                components.addAll(rowRenderer.renderRow(rows.get(index), index));
            }

            components.add(renderFooter(page, pages));
            return Collections.unmodifiableList(components);
        }

        private Component renderFooter(int page, int pages) {
            if (page == 1 && pages == 1) {
                return line(width);
            }
            TextComponent.Builder buttons = Component.text();
            boolean hasPrevious = page > 1;
            boolean hasNext = page < pages;
            if (hasPrevious) {
                buttons.append(renderer.renderPreviousPageButton(previous.character, previous.style,
                        ClickEvent.runCommand(pageCommand.pageCommand(page - 1))));
                if (hasNext) buttons.append(line(8));
            }
            if (hasNext) {
                buttons.append(renderer.renderNextPageButton(next.character, next.style,
                        ClickEvent.runCommand(pageCommand.pageCommand(page + 1))));
            }
            Component built = buttons.build();
            Component dashes = line((width - plainLength(built)) / 2);
            return Component.text().append(dashes).append(built).append(dashes).build();
        }

        private Component line(int length) {
            if (length <= 0) return Component.empty();
            return Component.text(String.valueOf(line.character).repeat(length), line.style);
        }

        private static int plainLength(Component component) {
            int length = component instanceof TextComponent ? ((TextComponent) component).content().length() : 0;
            for (Component child : component.children()) {
                length += plainLength(child);
            }
            return length;
        }
    }
}
