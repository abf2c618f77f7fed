/*
 * Client-side warning overlay shown when a dimension is blocked. Static fields hold the warning
 * state: showWarning sets it, while hideWarning and reset clear it. On every chat-panel
 * post-render event, the handler checks timing and then draws a scaled title, the dimension label,
 * an optional stage line, a hint panel laid out by UnlockHintLayout, and a status message. A hide
 * requested during the first second is deferred until the render handler sees that second has
 * passed. A duration of zero keeps the warning up until it is hidden.
 */
package com.briletra.otherstages.client.gui;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders a centered overlay warning when a dimension is blocked and optional unlock hints.
 */
@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class DimensionWarningOverlay {

    /**
     * Minimum on-screen time in milliseconds: earlier hides are deferred, and nonzero durations
     * shorter than this are raised to it.
     */
    private static final long MIN_DISPLAY_MS = 1_000L;

    private static boolean showWarning = false;
    private static String dimensionName = "";
    private static String requiredStage = "";
    private static List<String> unlockHints = List.of();
    /**
     * Recomputed every drawn frame by calculateWarningAlpha; it becomes the alpha byte of every
     * color drawn.
     */
    private static float warningAlpha = 0.0f;
    private static boolean isDimensionBlocked = false;
    private static long warningStartTime = 0L;
    /**
     * Milliseconds; zero after showWarning means the warning never expires on its own.
     */
    private static int displayDuration = 5000;

    /**
     * Set when a hide arrives before MIN_DISPLAY_MS; the render handler performs the clear once
     * that much time has elapsed.
     */
    private static boolean hideRequested = false;

    /**
     * Shows a warning with no hints that is not marked as permanently blocked.
     */
    public static void showWarning(String dim, String stage, int duration) {
        showWarning(dim, stage, List.of(), duration, false);
    }

    public static void showWarning(String dim, String stage, int duration, boolean isBlocked) {
        showWarning(dim, stage, List.of(), duration, isBlocked);
    }

    /**
     * Each call restarts the timer and drops any pending hide, so a repeated warning gets a fresh
     * minimum window and duration.
     */
    public static void showWarning(String dim, String stage, List<String> hints, int duration, boolean isBlocked) {
        dimensionName = dim;
        requiredStage = stage;
        // Hints are stored only after passing through sanitizeHints.
        unlockHints = UnlockHintLayout.sanitizeHints(hints);
        showWarning = true;
        isDimensionBlocked = isBlocked;
        warningAlpha = 1.0f;
        warningStartTime = System.currentTimeMillis();
        // A negative duration is clamped to zero, which makes the warning persistent.
        displayDuration = Math.max(0, duration);
        hideRequested = false;
    }

    public static void hideWarning() {
        // Does nothing when no warning is showing, so no stale hide request can be left behind.
        if (!showWarning) return;

        long elapsed = System.currentTimeMillis() - warningStartTime;
        // For example, a hide at 400 ms only sets the flag, and the warning stays until the first
        // frame drawn at 1000 ms or later.
        if (elapsed < MIN_DISPLAY_MS) {
            hideRequested = true;
            return;
        }

        clearWarning();
    }

    /**
     * Keeps the dimension name, stage and timing; only reset clears those.
     */
    private static void clearWarning() {
        showWarning = false;
        warningAlpha = 0.0f;
        unlockHints = List.of();
        hideRequested = false;
    }

    public static void reset() {
        dimensionName = "";
        requiredStage = "";
        isDimensionBlocked = false;
        warningStartTime = 0;
        displayDuration = 0;
        clearWarning();
    }

    public static boolean isShowingWarning() {
        return showWarning;
    }

    public static boolean isDimensionBlocked() {
        return isDimensionBlocked;
    }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // Draws once per frame, just after the chat panel overlay; events for other overlays are
        // ignored.
        if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) return;
        if (!showWarning) return;

        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while either client field is null, but the state is kept, so the timer
        // keeps running.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        long currentTime = System.currentTimeMillis();
        boolean persistent = displayDuration == 0;
        // For example, a duration of 300 becomes 1000 and 5000 stays 5000; a persistent warning
        // never reaches the expiry check.
        int effectiveDuration = persistent ? Integer.MAX_VALUE : Math.max((int) MIN_DISPLAY_MS, displayDuration);
        long elapsed = currentTime - warningStartTime;

        // A deferred hide is honored before the expiry check, on the first frame past the minimum
        // window.
        if (hideRequested && elapsed >= MIN_DISPLAY_MS) {
            clearWarning();
            return;
        }

        // The comparison is strict, so a frame drawn at exactly the effective duration still shows
        // the warning.
        if (!persistent && elapsed > effectiveDuration) {
            clearWarning();
            return;
        }

        renderWarningOverlay(event.getGuiGraphics(), mc, currentTime);
    }

    private static void renderWarningOverlay(GuiGraphics graphics, Minecraft mc, long currentTime) {
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        int centerX = screenWidth / 2;
        // The text block starts a quarter of the way down the screen.
        int startY = (int) (screenHeight * 0.25);

        calculateWarningAlpha();

        // Alpha 1.0 gives 255, so the title color becomes 0xFFFF4444.
        int alphaValue = (int) (warningAlpha * 255);
        int titleColor = (alphaValue << 24) | 0xFF4444;
        int subtitleColor = (alphaValue << 24) | 0xFFAA44;

        float titleScale = 2.0f;
        float subtitleScale = 1.2f;

        // The hint width is capped at 260 and shrinks on narrow screens to leave 20 pixels on each
        // side.
        int hintBlockWidth = Math.min(260, screenWidth - 40);
        // The elapsed display time, clamped at zero, is passed to createPage along with the font
        // and width.
        UnlockHintLayout.HintPage hintPage = UnlockHintLayout.createPage(
                font,
                unlockHints,
                hintBlockWidth,
                4,
                Math.max(0L, currentTime - warningStartTime)
        );
        boolean hasHints = hintPage.hasLines();
        Component hintTitle = Component.m_237115_("otherstages.unlock_hint.title")
                .m_130940_(ChatFormatting.GRAY);
        Component pageIndicator = hintPage.hasMultiplePages()
                ? Component.m_237110_("otherstages.unlock_hint.page", hintPage.pageIndex() + 1, hintPage.pageCount())
                : Component.m_237119_();

        // Permanent blocks use a different title key; both titles are bold red.
        Component warningTitle;
        if (isDimensionBlocked) {
            warningTitle = Component.m_237115_("otherstages.dimension_blocked.title_permanent")
                    .m_130944_(ChatFormatting.BOLD, ChatFormatting.RED);
        } else {
            warningTitle = Component.m_237115_("otherstages.dimension_blocked.title")
                    .m_130944_(ChatFormatting.BOLD, ChatFormatting.RED);
        }

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
        // Coordinates are divided by the scale because drawing happens after scaling; centerX 240
        // at scale 2 becomes 120, which lands back at 240 on screen.
        graphics.m_280653_(font, warningTitle,
                (int) (centerX / titleScale),
                (int) (startY / titleScale),
                titleColor);
        graphics.m_280168_().m_85849_();

        Component dimensionText = Component.m_237110_("otherstages.dimension_blocked.dimension_label", dimensionName)
                .m_130940_(ChatFormatting.YELLOW);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(subtitleScale, subtitleScale, 1.0f);
        graphics.m_280653_(font, dimensionText,
                (int) (centerX / subtitleScale),
                (int) ((startY + 40) / subtitleScale),
                subtitleColor);
        graphics.m_280168_().m_85849_();

        // The stage line appears only when a stage is set, at startY+65; startY then advances by
        // 90, or by 65 without a stage, to clear the text above.
        if (requiredStage != null && !requiredStage.isEmpty()) {
            Component stageText = Component.m_237110_("otherstages.dimension_blocked.stage_required", requiredStage)
                    .m_130940_(ChatFormatting.GOLD);

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(subtitleScale, subtitleScale, 1.0f);
            graphics.m_280653_(font, stageText,
                    (int) (centerX / subtitleScale),
                    (int) ((startY + 65) / subtitleScale),
                    subtitleColor);
            graphics.m_280168_().m_85849_();
            startY += 90;
        } else {
            startY += 65;
        }

        if (hasHints) {
            int hintTitleWidth = font.m_92852_(hintTitle);
            int pageIndicatorWidth = hintPage.hasMultiplePages() ? font.m_92852_(pageIndicator) : 0;
            int contentWidth = Math.max(hintPage.maxLineWidth(), Math.max(hintTitleWidth, pageIndicatorWidth));
            // The width is the content plus 24 padding, at least 170, and at most the hint width
            // plus 16; content of 100 gives min(276, max(170, 124)) = 170.
            int panelWidth = Math.min(hintBlockWidth + 16, Math.max(170, contentWidth + 24));
            // 18 pixels cover the hint title area, and 12 more are added for the page indicator
            // when there are several pages.
            int panelHeight = 18 + UnlockHintLayout.measureHeight(hintPage.lines());
            if (hintPage.hasMultiplePages()) {
                panelHeight += 12;
            }
            int panelX = centerX - panelWidth / 2;
            // The panel starts 6 pixels above the hint title so the title sits inside it.
            int panelY = startY - 6;

            // A dark background is drawn first, then four one-pixel border strips, all sharing the
            // frame's alpha.
            graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, (alphaValue << 24) | 0x101418);
            graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1, (alphaValue << 24) | 0x3A4954);
            graphics.m_280509_(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, (alphaValue << 24) | 0x25313A);
            graphics.m_280509_(panelX, panelY, panelX + 1, panelY + panelHeight, (alphaValue << 24) | 0x2E3B45);
            graphics.m_280509_(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, (alphaValue << 24) | 0x2E3B45);

            // The hint title is drawn unscaled, centered on the screen.
            graphics.m_280653_(font, hintTitle, centerX, startY, (alphaValue << 24) | 0xAAB4BE);
            startY += 14;

            int hintX = panelX + 12;
            for (UnlockHintLayout.RenderedHintLine hintLine : hintPage.lines()) {
                startY += UnlockHintLayout.topSpacing(hintLine);
                // Each indent level shifts the line right by INDENT_WIDTH.
                int lineX = hintX + (hintLine.indent() * UnlockHintLayout.INDENT_WIDTH);

                // Only option lines flagged as the first segment get a label background: text
                // width plus 8, starting 3 pixels left of the text, 10 pixels tall.
                if (hintLine.kind() == UnlockHintLayout.LineKind.OPTION && hintLine.firstSegment()) {
                    int labelWidth = font.m_92724_(hintLine.text()) + 8;
                    graphics.m_280509_(
                            lineX - 3,
                            startY - 1,
                            lineX + labelWidth,
                            startY + 9,
                            withAlpha(optionBackgroundColor(hintLine.state()), alphaValue)
                    );
                }
                // Option text is nudged 1 pixel right to sit inside its background.
                graphics.m_280649_(
                        font,
                        hintLine.text(),
                        lineX + (hintLine.kind() == UnlockHintLayout.LineKind.OPTION ? 1 : 0),
                        startY,
                        withAlpha(colorForHintLine(hintLine), alphaValue),
                        false
                );
                // A group's divider runs from 6 pixels past its text to 12 pixels before the
                // panel's right edge, and is drawn only when that span is positive.
                if (hintLine.kind() == UnlockHintLayout.LineKind.GROUP && hintLine.firstSegment()) {
                    int dividerX = lineX + font.m_92724_(hintLine.text()) + 6;
                    int dividerEndX = panelX + panelWidth - 12;
                    if (dividerEndX > dividerX) {
                        graphics.m_280509_(dividerX, startY + 5, dividerEndX, startY + 6, withAlpha(0x3C4B54, alphaValue));
                    }
                }
                // The y position advances by the line's own height, after the spacing added above
                // it.
                startY += UnlockHintLayout.lineHeight(hintLine);
            }

            if (hintPage.hasMultiplePages()) {
                startY += 1;
                graphics.m_280653_(font, pageIndicator, centerX, startY, (alphaValue << 24) | 0x8E98A2);
                startY += 10;
            }
            // A 6 pixel gap separates the panel from the status message.
            startY += 6;
        }

        renderStatusMessage(graphics, font, centerX, startY, alphaValue, subtitleScale);
    }

    /**
     * Draws the final message at subtitle scale, with startY divided by the scale like the other
     * scaled lines.
     */
    private static void renderStatusMessage(GuiGraphics graphics, Font font, int centerX, int startY, int alphaValue, float subtitleScale) {
        Component statusMessage;
        int messageColor;

        if (isDimensionBlocked) {
            statusMessage = Component.m_237115_("otherstages.dimension_blocked.permanently_blocked")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
            messageColor = (alphaValue << 24) | 0xAA0000;
        } else {
            statusMessage = Component.m_237115_("otherstages.dimension_blocked.leave_area")
                    .m_130940_(ChatFormatting.YELLOW);
            messageColor = (alphaValue << 24) | 0xFFDD00;
        }

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(subtitleScale, subtitleScale, 1.0f);
        graphics.m_280653_(font, statusMessage,
                (int) (centerX / subtitleScale),
                (int) (startY / subtitleScale),
                messageColor);
        graphics.m_280168_().m_85849_();
    }

    private static void calculateWarningAlpha() {
        if (isDimensionBlocked) {
            // For a permanent block, sin keeps alpha between 0.6 and 1.0, with a period of about
            // 1257 ms (2π / 0.005).
            warningAlpha = 0.8f + 0.2f * (float) Math.sin(System.currentTimeMillis() * 0.005);
        } else {
            warningAlpha = 1.0f;
        }
    }

    /**
     * Returns bare RGB; withAlpha adds the frame's alpha at draw time.
     */
    private static int colorForHintState(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0x7CFC8A;
            case MISSING -> 0xFF9B9B;
            case IN_PROGRESS -> 0xFFE08A;
            case NEUTRAL -> 0xD0D7DE;
        };
    }

    /**
     * Task lines use the base state colors, options use lighter tints, and groups share one color
     * for MISSING and NEUTRAL.
     */
    private static int colorForHintLine(UnlockHintLayout.RenderedHintLine hintLine) {
        return switch (hintLine.kind()) {
            case TASK -> colorForHintState(hintLine.state());
            case OPTION -> switch (hintLine.state()) {
                case COMPLETE -> 0xD8FFE1;
                case MISSING -> 0xFFD0D0;
                case IN_PROGRESS -> 0xFFF0B5;
                case NEUTRAL -> 0xDCE4EA;
            };
            case GROUP -> switch (hintLine.state()) {
                case COMPLETE -> 0xB7F4C3;
                case MISSING, NEUTRAL -> 0x9AB8C6;
                case IN_PROGRESS -> 0xF0D88F;
            };
        };
    }

    /**
     * Dark backgrounds drawn behind first-segment option labels.
     */
    private static int optionBackgroundColor(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0x2A5B34;
            case MISSING -> 0x492A2A;
            case IN_PROGRESS -> 0x5D4A1E;
            case NEUTRAL -> 0x303A42;
        };
    }

    /**
     * The RGB is masked to 24 bits, so any alpha already in it is replaced; withAlpha(0x3C4B54,
     * 255) gives 0xFF3C4B54.
     */
    private static int withAlpha(int rgb, int alpha) {
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }
}
