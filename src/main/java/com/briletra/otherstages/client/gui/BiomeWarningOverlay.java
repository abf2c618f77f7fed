/*
 * Draws a warning about a blocked biome: a title, the biome name, an optional required stage, an
 * optional panel of unlock hints laid out and paged by UnlockHintLayout, and a status line.
 * showWarning stores the text and starts the clock. hideWarning enforces a one-second minimum
 * display and, if needed, leaves the hide to the render path through hideRequested. During play
 * the warning is drawn after the chat panel overlay; when a screen passing m_7043_ is open, it is
 * drawn after that screen instead, so each frame draws it once. All state is static and shared
 * between these calls, and reset clears it at logout.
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
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class BiomeWarningOverlay {

    private static boolean showWarning = false;
    private static String biomeName = "";
    private static String requiredStage = "";
    private static List<String> unlockHints = List.of();
    /**
     * Recomputed on every frame from the pulse and fade, so the value set here only matters until
     * the next draw.
     */
    private static float warningAlpha = 0.0f;
    private static final long MIN_DISPLAY_MS = 1000L;
    private static long warningStartTime = 0L;
    /**
     * The value 0 marks the warning as persistent; showWarning always sets 0.
     */
    private static int displayDuration = 5000;
    private static boolean hideRequested = false;

    public static void showWarning(String biome, String stage, int duration) {
        showWarning(biome, stage, List.of(), duration);
    }

    public static void showWarning(String biome, String stage, List<String> hints, int duration) {
        biomeName = biome;
        requiredStage = stage;
        unlockHints = UnlockHintLayout.sanitizeHints(hints);
        showWarning = true;
        warningAlpha = 1.0f;
        warningStartTime = System.currentTimeMillis();
        // A duration of zero makes renderActiveWarning treat the warning as persistent, so it
        // leaves only through hideWarning or reset.
        displayDuration = 0;
        hideRequested = false;
    }

    public static void hideWarning() {
        if (!showWarning) return;
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - warningStartTime;
        // A hide requested 400 ms after showing only sets a flag; the first draw at or after 1000
        // ms clears the warning.
        if (elapsed < MIN_DISPLAY_MS) {
            hideRequested = true;
            return;
        }
        clearWarning();
    }

    private static void clearWarning() {
        showWarning = false;
        warningAlpha = 0.0f;
        unlockHints = List.of();
        hideRequested = false;
    }

    public static void reset() {
        biomeName = "";
        requiredStage = "";
        warningStartTime = 0;
        displayDuration = 0;
        clearWarning();
    }

    public static boolean isShowingWarning() { return showWarning; }

    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) return;
        if (!showWarning) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // When the pause screen is open, onRenderPauseScreen draws the warning instead, which
        // avoids drawing it twice.
        if (isPauseScreenOpen(mc)) return;

        renderActiveWarning(event.getGuiGraphics(), mc);
    }

    @SubscribeEvent
    public static void onRenderPauseScreen(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!showWarning || mc.f_91074_ == null || mc.f_91073_ == null) return;

        if (event.getScreen().m_7043_()) {
            renderActiveWarning(event.getGuiGraphics(), mc);
        }
    }

    private static void renderActiveWarning(GuiGraphics graphics, Minecraft mc) {
        long currentTime = System.currentTimeMillis();
        boolean persistent = displayDuration == 0;
        // A persistent warning gets Integer.MAX_VALUE so it never times out or fades; otherwise
        // the duration is at least 1000 ms, so 500 becomes 1000.
        int effectiveDuration = persistent ? Integer.MAX_VALUE : Math.max((int) MIN_DISPLAY_MS, displayDuration);

        long elapsed = currentTime - warningStartTime;
        // This is where a hide deferred by hideWarning completes, so it needs a draw to happen.
        if (hideRequested && elapsed >= MIN_DISPLAY_MS) {
            clearWarning();
            return;
        }

        if (!persistent && elapsed > effectiveDuration) {
            clearWarning();
            return;
        }

        renderWarningOverlay(graphics, mc, currentTime, elapsed, effectiveDuration);
    }

    private static boolean isPauseScreenOpen(Minecraft minecraft) {
        return minecraft.f_91080_ != null && minecraft.f_91080_.m_7043_();
    }

    private static void renderWarningOverlay(GuiGraphics graphics, Minecraft mc, long currentTime, long elapsed, int effectiveDuration) {
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        int centerX = screenWidth / 2;
        int startY = (int)(screenHeight * 0.25);

        calculateWarningAlpha();

        // The fade covers the last 700 ms: with a duration of 5000, fading starts at 4300, and at
        // 4650 elapsed fadeOut is 0.5, halving the pulse alpha.
        int fadeStart = Math.max(0, effectiveDuration - 700);
        if (elapsed >= fadeStart && effectiveDuration > fadeStart) {
            float fadeOut = 1.0f - ((float)(elapsed - fadeStart) / (float)(effectiveDuration - fadeStart));
            warningAlpha = Math.max(0.0f, Math.min(1.0f, warningAlpha * fadeOut));
        }

        // Alpha is turned into 0 to 255 and shifted into the top byte of an ARGB colour.
        int alphaValue = (int)(warningAlpha * 255);
        int titleColor = (alphaValue << 24) | 0xFF4444;
        int subtitleColor = (alphaValue << 24) | 0xFFAA44;

        float titleScale = 2.0f;
        float subtitleScale = 1.2f;
        // The hint width is capped at 260 and is narrower on small screens; a screen 200 wide
        // gives 160.
        int hintBlockWidth = Math.min(260, screenWidth - 40);
        // The time since start is clamped at zero before it reaches createPage, so a clock that
        // goes backwards cannot pass a negative value.
        UnlockHintLayout.HintPage hintPage = UnlockHintLayout.createPage(font, unlockHints, hintBlockWidth, 4, Math.max(0L, currentTime - warningStartTime));
        boolean hasHints = hintPage.hasLines();

        Component hintTitle = Component.m_237115_("otherstages.unlock_hint.title").m_130940_(ChatFormatting.GRAY);
        Component pageIndicator = hintPage.hasMultiplePages()
                ? Component.m_237110_("otherstages.unlock_hint.page", hintPage.pageIndex() + 1, hintPage.pageCount())
                : Component.m_237119_();

        Component warningTitle = Component.m_237115_("otherstages.biome_blocked.title_permanent").m_130944_(ChatFormatting.BOLD, ChatFormatting.RED);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
        // Coordinates are divided by the scale so the scaled text lands at the unscaled position;
        // centerX 240 at scale 2 draws at 120.
        graphics.m_280653_(font, warningTitle, (int)(centerX / titleScale), (int)(startY / titleScale), titleColor);
        graphics.m_280168_().m_85849_();

        Component biomeText = Component.m_237110_("otherstages.biome_blocked.biome_label", biomeName).m_130940_(ChatFormatting.YELLOW);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(subtitleScale, subtitleScale, 1.0f);
        graphics.m_280653_(font, biomeText, (int)(centerX / subtitleScale), (int)((startY + 40) / subtitleScale), subtitleColor);
        graphics.m_280168_().m_85849_();

        // Later content moves down by 90 when the stage line is drawn and by 65 when it is not.
        if (requiredStage != null && !requiredStage.isEmpty()) {
            Component stageText = Component.m_237110_("otherstages.biome_blocked.stage_required", requiredStage).m_130940_(ChatFormatting.GOLD);

            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85841_(subtitleScale, subtitleScale, 1.0f);
            graphics.m_280653_(font, stageText, (int)(centerX / subtitleScale), (int)((startY + 65) / subtitleScale), subtitleColor);
            graphics.m_280168_().m_85849_();
            startY += 90;
        } else {
            startY += 65;
        }

        if (hasHints) {
            int hintTitleWidth = font.m_92852_(hintTitle);
            int pageIndicatorWidth = hintPage.hasMultiplePages() ? font.m_92852_(pageIndicator) : 0;
            int contentWidth = Math.max(hintPage.maxLineWidth(), Math.max(hintTitleWidth, pageIndicatorWidth));
            // The panel is at least 170 wide, grows to content plus 24, and stops at
            // hintBlockWidth plus 16; content 100 gives 170, and content 300 with a block of 260
            // gives 276.
            int panelWidth = Math.min(hintBlockWidth + 16, Math.max(170, contentWidth + 24));
            // 18 covers the title row, then the hint lines are added, plus 12 more for the page
            // indicator.
            int panelHeight = 18 + UnlockHintLayout.measureHeight(hintPage.lines());
            if (hintPage.hasMultiplePages()) {
                panelHeight += 12;
            }

            int panelX = centerX - panelWidth / 2;
            int panelY = startY - 6;
            // The background is filled first, then one-pixel borders are drawn on top, bottom,
            // left and right.
            graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, (alphaValue << 24) | 0x101418);
            graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1, (alphaValue << 24) | 0x3A4954);
            graphics.m_280509_(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, (alphaValue << 24) | 0x25313A);
            graphics.m_280509_(panelX, panelY, panelX + 1, panelY + panelHeight, (alphaValue << 24) | 0x2E3B45);
            graphics.m_280509_(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, (alphaValue << 24) | 0x2E3B45);

            graphics.m_280653_(font, hintTitle, centerX, startY, (alphaValue << 24) | 0xAAB4BE);
            startY += 14;

            int hintX = panelX + 12;
            for (UnlockHintLayout.RenderedHintLine hintLine : hintPage.lines()) {
                startY += UnlockHintLayout.topSpacing(hintLine);
                int lineX = hintX + hintLine.indent() * UnlockHintLayout.INDENT_WIDTH;
                // Only the first segment of a wrapped option gets the coloured badge behind its
                // text.
                if (hintLine.kind() == UnlockHintLayout.LineKind.OPTION && hintLine.firstSegment()) {
                    int labelWidth = font.m_92724_(hintLine.text()) + 8;
                    graphics.m_280509_(lineX - 3, startY - 1, lineX + labelWidth, startY + 9, withAlpha(optionBackgroundColor(hintLine.state()), alphaValue));
                }
                // Option text is moved one pixel right so it sits inside its badge.
                graphics.m_280649_(font, hintLine.text(),
                        lineX + (hintLine.kind() == UnlockHintLayout.LineKind.OPTION ? 1 : 0),
                        startY,
                        withAlpha(colorForHintLine(hintLine), alphaValue),
                        false);

                // A group heading gets a divider from the end of its text to 12 px before the
                // panel's right edge, skipped when the text leaves no room.
                if (hintLine.kind() == UnlockHintLayout.LineKind.GROUP && hintLine.firstSegment()) {
                    int dividerX = lineX + font.m_92724_(hintLine.text()) + 6;
                    int dividerEndX = panelX + panelWidth - 12;
                    if (dividerEndX > dividerX) {
                        graphics.m_280509_(dividerX, startY + 5, dividerEndX, startY + 6, withAlpha(0x3C4B54, alphaValue));
                    }
                }

                // Using UnlockHintLayout's spacing keeps the drawn height matching measureHeight
                // and the panel size.
                startY += UnlockHintLayout.lineHeight(hintLine);
            }

            if (hintPage.hasMultiplePages()) {
                startY += 1;
                graphics.m_280653_(font, pageIndicator, centerX, startY, (alphaValue << 24) | 0x8E98A2);
                startY += 10;
            }

            startY += 6;
        }

        renderStatusMessage(graphics, font, centerX, startY, alphaValue, subtitleScale);
    }

    private static void renderStatusMessage(GuiGraphics graphics, Font font, int centerX, int startY, int alphaValue, float subtitleScale) {
        Component statusMessage = Component.m_237115_("otherstages.biome_blocked.permanently_blocked")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        int messageColor = (alphaValue << 24) | 0xAA0000;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(subtitleScale, subtitleScale, 1.0f);
        graphics.m_280653_(font, statusMessage, (int)(centerX / subtitleScale), (int)(startY / subtitleScale), messageColor);
        graphics.m_280168_().m_85849_();
    }

    private static int colorForHintState(UnlockHintLayout.LineState state) {
        // Task lines use these colours directly; group and option lines have their own palettes in
        // colorForHintLine.
        return switch (state) {
            case COMPLETE -> 0x7CFC8A;
            case IN_PROGRESS -> 0xFFE08A;
            case MISSING -> 0xFF9B9B;
            case NEUTRAL -> 0xD0D7DE;
        };
    }

    private static int colorForHintLine(UnlockHintLayout.RenderedHintLine line) {
        return switch (line.kind()) {
            case TASK -> colorForHintState(line.state());
            case GROUP -> switch (line.state()) {
                case COMPLETE -> 0xB7F4C3;
                case IN_PROGRESS -> 0xF0D88F;
                case MISSING, NEUTRAL -> 0x9AB8C6;
            };
            case OPTION -> switch (line.state()) {
                case COMPLETE -> 0xD8FFE1;
                case IN_PROGRESS -> 0xFFF0B5;
                case MISSING -> 0xFFD0D0;
                case NEUTRAL -> 0xDCE4EA;
            };
        };
    }

    private static int optionBackgroundColor(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0x2A5B34;
            case IN_PROGRESS -> 0x5D4A1E;
            case MISSING -> 0x492A2A;
            case NEUTRAL -> 0x303A42;
        };
    }

    private static int withAlpha(int rgb, int alpha) {
        // Masking to 24 bits stops stray high bits in rgb from changing the alpha byte.
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    private static void calculateWarningAlpha() {
        // The alpha pulses between 0.6 and 1.0 following sin, with one cycle about every 1257 ms
        // (2π divided by 0.005).
        double pulsePhase = System.currentTimeMillis() * 0.005;
        warningAlpha = 0.8f + 0.2f * (float)Math.sin(pulsePhase);
    }
}
