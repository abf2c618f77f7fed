/*
 * Turns hint strings into wrapped, typed display lines and picks which slice of them to show,
 * rotating pages by elapsed time. Each hint may carry a state, an indent and a kind, separated by
 * pipes. parse decodes these fields, buildAllLines wraps the text to a width and marks the first
 * segment of each hint, and createPage cuts the result into fixed-size pages. lineHeight and
 * topSpacing give per-line vertical metrics that measureHeight sums, so sizing a panel with
 * measureHeight and drawing with the same two methods stays in step.
 */
package com.briletra.otherstages.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class UnlockHintLayout {
    static final int PAGE_DURATION_MS = 2200;
    static final int INDENT_WIDTH = 12;

    private UnlockHintLayout() {
    }

    /**
     * Drops null and blank entries and returns an unmodifiable list; null or empty input yields an
     * empty list.
     */
    static List<String> sanitizeHints(List<String> hints) {
        if (hints == null || hints.isEmpty()) {
            return List.of();
        }

        List<String> sanitized = new ArrayList<>();
        for (String hint : hints) {
            if (hint != null && !hint.isBlank()) {
                sanitized.add(hint);
            }
        }
        return sanitized.isEmpty() ? List.of() : List.copyOf(sanitized);
    }

    static HintPage createPage(Font font, List<String> hints, int maxWidth, int maxLinesPerPage, long elapsedMs) {
        List<RenderedHintLine> wrappedLines = buildAllLines(font, hints, maxWidth);
        if (wrappedLines.isEmpty()) {
            return HintPage.empty();
        }

        // Clamping to at least one line per page avoids dividing by zero when zero or a negative
        // count is passed.
        int safeLinesPerPage = Math.max(1, maxLinesPerPage);
        int pageCount = (wrappedLines.size() + safeLinesPerPage - 1) / safeLinesPerPage;
        int pageIndex = pageCount <= 1 ? 0 : (int) ((elapsedMs / PAGE_DURATION_MS) % pageCount);

        int startIndex = pageIndex * safeLinesPerPage;
        int endIndex = Math.min(wrappedLines.size(), startIndex + safeLinesPerPage);
        int maxLineWidth = wrappedLines.stream()
                .mapToInt(RenderedHintLine::totalWidth)
                .max()
                .orElse(0);

        return new HintPage(List.copyOf(wrappedLines.subList(startIndex, endIndex)), pageIndex, pageCount, maxLineWidth);
    }

    /**
     * A single page returns baseDurationMs unchanged; three pages give max(base, 3 * 2200 + 1000 =
     * 7600) ms, so the last page still gets a second on screen.
     */
    static int computeMinimumDuration(Font font, List<String> hints, int maxWidth, int maxLinesPerPage, int baseDurationMs) {
        List<RenderedHintLine> wrappedLines = buildAllLines(font, hints, maxWidth);
        if (wrappedLines.isEmpty()) {
            return baseDurationMs;
        }

        int safeLinesPerPage = Math.max(1, maxLinesPerPage);
        int pageCount = Math.max(1, (wrappedLines.size() + safeLinesPerPage - 1) / safeLinesPerPage);
        if (pageCount <= 1) {
            return baseDurationMs;
        }

        return Math.max(baseDurationMs, (pageCount * PAGE_DURATION_MS) + 1000);
    }

    static List<RenderedHintLine> buildAllLines(Font font, List<String> hints, int maxWidth) {
        if (hints == null || hints.isEmpty()) {
            return List.of();
        }

        List<RenderedHintLine> wrappedLines = new ArrayList<>();
        // Two width floors apply: at least 100 in total, and at least 80 after indentation is
        // subtracted. For example, maxWidth 200 with indent 3 wraps at 200 - 36 = 164.
        int baseWidth = Math.max(100, maxWidth);

        for (String hint : hints) {
            if (hint == null || hint.isBlank()) {
                continue;
            }

            EncodedHintLine encodedLine = EncodedHintLine.parse(hint);
            int lineIndent = Math.max(0, encodedLine.indent());
            int availableWidth = Math.max(80, baseWidth - lineIndent * INDENT_WIDTH);
            List<FormattedCharSequence> splitLines = font.m_92923_(Component.m_237113_(encodedLine.text()), availableWidth);
            // A fallback empty line means every non-blank hint takes at least one row.
            if (splitLines.isEmpty()) {
                splitLines = List.of(FormattedCharSequence.m_13714_("", Style.f_131099_));
            }

            boolean firstSegment = true;
            for (FormattedCharSequence splitLine : splitLines) {
                int textWidth = font.m_92724_(splitLine);
                // totalWidth counts indentation plus 12 extra units for OPTION lines, so option
                // lines are reported wider than their text alone.
                int extraWidth = encodedLine.kind() == LineKind.OPTION ? 12 : 0;
                wrappedLines.add(new RenderedHintLine(
                        splitLine,
                        encodedLine.state(),
                        encodedLine.kind(),
                        lineIndent,
                        textWidth + (lineIndent * INDENT_WIDTH) + extraWidth,
                        firstSegment
                ));
                firstSegment = false;
            }
        }

        return wrappedLines;
    }

    static int lineHeight(RenderedHintLine line) {
        return switch (line.kind()) {
            case TASK -> 10;
            case GROUP -> 11;
            case OPTION -> 12;
        };
    }

    /**
     * Only the first segment of a hint gets space above it, so wrapped continuation lines stay
     * directly under their first line.
     */
    static int topSpacing(RenderedHintLine line) {
        if (!line.firstSegment()) {
            return 0;
        }

        return switch (line.kind()) {
            case TASK -> 0;
            case GROUP -> 4;
            case OPTION -> 5;
        };
    }

    static int measureHeight(List<RenderedHintLine> lines) {
        int totalHeight = 0;
        for (RenderedHintLine line : lines) {
            totalHeight += topSpacing(line);
            totalHeight += lineHeight(line);
        }
        return totalHeight;
    }

    record HintPage(List<RenderedHintLine> lines, int pageIndex, int pageCount, int maxLineWidth) {
        static HintPage empty() {
            return new HintPage(List.of(), 0, 0, 0);
        }

        boolean hasLines() {
            return !lines.isEmpty();
        }

        boolean hasMultiplePages() {
            return pageCount > 1;
        }
    }

    record RenderedHintLine(
            FormattedCharSequence text,
            LineState state,
            LineKind kind,
            int indent,
            int totalWidth,
            boolean firstSegment
    ) {
    }

    enum LineState {
        COMPLETE,
        IN_PROGRESS,
        MISSING,
        NEUTRAL
    }

    enum LineKind {
        TASK,
        GROUP,
        OPTION
    }

    private record EncodedHintLine(LineState state, int indent, LineKind kind, String text) {
        private static EncodedHintLine parse(String raw) {
            // The split limit of 4 keeps any pipes inside the text field. With fewer than three
            // parts, the whole string is shown as a neutral, unindented task. Three parts read as
            // STATE|INDENT|TEXT with kind TASK, and four as STATE|INDENT|KIND|TEXT.
            String[] parts = raw.split("\\|", 4);
            if (parts.length < 3) {
                return new EncodedHintLine(LineState.NEUTRAL, 0, LineKind.TASK, raw);
            }

            // valueOf is case-sensitive, so an unknown or lower-case state name falls back to
            // NEUTRAL. Likewise an unparseable indent becomes 0 and an unknown kind becomes TASK.
            LineState state;
            try {
                state = LineState.valueOf(parts[0]);
            } catch (IllegalArgumentException exception) {
                state = LineState.NEUTRAL;
            }

            int indent;
            try {
                indent = Integer.parseInt(parts[1]);
            } catch (NumberFormatException exception) {
                indent = 0;
            }

            if (parts.length == 3) {
                // Negative indents are clamped to zero here. buildAllLines also clamps them.
                return new EncodedHintLine(state, Math.max(0, indent), LineKind.TASK, parts[2]);
            }

            LineKind kind;
            try {
                kind = LineKind.valueOf(parts[2]);
            } catch (IllegalArgumentException exception) {
                kind = LineKind.TASK;
            }

            return new EncodedHintLine(state, Math.max(0, indent), kind, parts[3]);
        }
    }
}
