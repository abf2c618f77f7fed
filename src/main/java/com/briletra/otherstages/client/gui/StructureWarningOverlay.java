package com.briletra.otherstages.client.gui;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

/**
 * Client-side GUI overlay that renders structure access warnings.
 *
 * <p>Displays a centered, semi-transparent panel with a pulsing red border. The overlay shows:
 * <ul>
 *   <li><b>Title</b> - either the access-denied or the regular warning title</li>
 *   <li><b>Structure name</b> - The type of structure being warned about</li>
 *   <li><b>Required stage</b> - shown when one is given</li>
 *   <li><b>Unlock hints</b> - paged when they don't fit on one page</li>
 *   <li><b>Timer</b> - Countdown, unless access is denied</li>
 * </ul>
 *
 * <h2>Minimum Display Time</h2>
 * Once a warning starts, a hide request is deferred until it has been shown for at least
 * {@link #MIN_DISPLAY_MS} milliseconds.
 */
@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class StructureWarningOverlay {

    /**
     * A hide request is honoured only once the warning has been visible this long. Until then it
     * is recorded in hideRequested and applied from the render path.
     */
    private static final long MIN_DISPLAY_MS = 1000;

    private static boolean showWarning = false;
    private static String structureName = "";
    private static String requiredStage = "";
    private static List<String> unlockHints = List.of();
    private static int remainingSeconds = 0;
    private static long lastUpdateTime = 0;

    /** Timestamp when the current warning started (for the minimum display time) */
    private static long warningStartTime = 0;

    /** Animated warning alpha */
    private static float warningAlpha = 0.0f;

    /** Whether this is an "Access Denied" warning (no timer) vs a countdown warning */
    private static boolean isAccessDenied = false;
    /**
     * Set when hideWarning arrives before MIN_DISPLAY_MS has passed. It is checked only while a
     * frame is being rendered.
     */
    private static boolean hideRequested = false;

    /**
     * Shows a countdown warning without unlock hints.
     *
     * @param structure       the structure's resource location string
     * @param stage           the required stage text
     * @param remainingSec    seconds shown on the countdown timer
     */
    public static void showWarning(String structure, String stage, int remainingSec) {
        showWarning(structure, stage, List.of(), remainingSec, false);
    }

    /**
     * Shows a warning without unlock hints.
     *
     * @param structure       the structure's resource location string
     * @param stage           the required stage text
     * @param remainingSec    seconds shown on the countdown timer
     * @param isDenied        whether to show the access-denied variant (no timer)
     */
    public static void showWarning(String structure, String stage, int remainingSec, boolean isDenied) {
        showWarning(structure, stage, List.of(), remainingSec, isDenied);
    }

    /**
     * Replaces any current warning outright. Both timers restart, so the minimum display time and
     * hint paging begin again, and any pending hide from the previous warning is dropped.
     */
    public static void showWarning(String structure, String stage, List<String> hints, int remainingSec, boolean isDenied) {
        showWarning = true;
        structureName = structure;
        requiredStage = stage;
        // Null or blank hints are removed here, so the render path always receives a non-null,
        // immutable list.
        unlockHints = UnlockHintLayout.sanitizeHints(hints);
        remainingSeconds = remainingSec;
        warningStartTime = System.currentTimeMillis(); // Start of the minimum display time
        lastUpdateTime = warningStartTime;
        warningAlpha = 1.0f;
        isAccessDenied = isDenied;
        hideRequested = false;
    }

    /**
     * Does nothing when no warning is showing, so extra calls are harmless.
     */
    public static void hideWarning() {
        if (!showWarning) return;

        long elapsed = System.currentTimeMillis() - warningStartTime;

        // If warning has been shown for at least the minimum duration, hide immediately
        if (elapsed >= MIN_DISPLAY_MS) {
            clearWarning();
        } else {
            // Otherwise, mark for hiding as soon as the minimum duration is met
            hideRequested = true;
        }
    }

    /**
     * Leaves the structure name, stage, seconds and last update time in place. Only reset clears
     * those.
     */
    private static void clearWarning() {
        showWarning = false;
        warningAlpha = 0.0f;
        unlockHints = List.of();
        warningStartTime = 0;
        isAccessDenied = false;
        hideRequested = false;
    }

    public static void reset() {
        structureName = "";
        requiredStage = "";
        remainingSeconds = 0;
        lastUpdateTime = 0;
        clearWarning();
    }

    /**
     * Forge event handler that renders the overlay during gameplay.
     */
    @SubscribeEvent
    public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        // The Post event fires once per overlay layer. Filtering to the chat panel draws the
        // warning once per frame.
        if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) return;
        if (!showWarning) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // While isPauseScreenOpen is true, onRenderPauseScreen draws the warning instead. This
        // puts it on top of that screen rather than under it.
        if (isPauseScreenOpen(mc)) return;

        GuiGraphics graphics = event.getGuiGraphics();
        renderActiveWarning(graphics, mc);
    }

    @SubscribeEvent
    public static void onRenderPauseScreen(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the same m_7043_ test as isPauseScreenOpen, so this handler covers exactly the case
        // the gameplay handler skips.
        if (!showWarning || mc.f_91074_ == null || !event.getScreen().m_7043_()) return;

        renderActiveWarning(event.getGuiGraphics(), mc);
    }

    private static void renderActiveWarning(GuiGraphics graphics, Minecraft mc) {
        long currentTime = System.currentTimeMillis();
        // On the first frame after showWarning, this is the time since the warning was shown,
        // because lastUpdateTime was set to warningStartTime.
        float deltaTime = (currentTime - lastUpdateTime) / 1000.0f;
        lastUpdateTime = currentTime;

        long elapsed = currentTime - warningStartTime;

        // Clear if requested and minimum duration has passed
        if (hideRequested && elapsed >= MIN_DISPLAY_MS) {
            clearWarning();
            return;
        }

        // Animate alpha
        if (isAccessDenied) {
            // Oscillates between 0.4 and 1.0 with a period of about 2.5 s (2π × 400 ms).
            warningAlpha = (float) (0.7 + 0.3 * Math.sin(currentTime / 400.0));
        } else if (remainingSeconds <= 2) {
            // Oscillates between 0.0 and 1.0 with a period of about 1.26 s, twice as fast as the
            // denied pulse.
            warningAlpha = (float) (0.5 + 0.5 * Math.sin(currentTime / 200.0));
        } else {
            // Rises at 2.0 per second, so a fade from 0 reaches the 1.0 cap in 0.5 s.
            warningAlpha = Math.min(1.0f, warningAlpha + deltaTime * 2.0f);
        }

        renderWarningOverlay(graphics, mc);
    }

    private static boolean isPauseScreenOpen(Minecraft minecraft) {
        return minecraft.f_91080_ != null && minecraft.f_91080_.m_7043_();
    }

    private static void renderWarningOverlay(GuiGraphics graphics, Minecraft mc) {
        final int screenWidth = mc.m_91268_().m_85445_();
        final int screenHeight = mc.m_91268_().m_85446_();
        final Font font = mc.f_91062_;

        // Build warning message
        Component title;
        if (isAccessDenied) {
            title = Component.m_237115_("otherstages.structure_blocked.ui.access_denied")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
        } else {
            title = Component.m_237115_("otherstages.structure_blocked.ui.title")
                    .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
        }

        Component structureInfo = Component.m_237110_("otherstages.structure_blocked.ui.structure", formatStructureName(structureName))
                .m_130940_(ChatFormatting.WHITE);

        Component stageInfo = Component.m_237110_("otherstages.structure_blocked.ui.required_stage", requiredStage)
                .m_130940_(ChatFormatting.GOLD);

        // Center position
        int centerX = screenWidth / 2;
        int startY = screenHeight / 6;

        // Calculate dynamic layout
        int padding = 10;
        int width;
        int spacing = 12; // Vertical spacing between lines

        // Title is scaled by titleScale, so we need to compensate
        float titleScale = 1.6f;
        // Text 100 px wide takes 160 px once drawn at 1.6×.
        int titleWidth = (int)(font.m_92852_(title) * titleScale);
        int structWidth = font.m_92852_(structureInfo);
        int stageWidth = (requiredStage != null && !requiredStage.isEmpty()) ? font.m_92852_(stageInfo) : 0;

        // At most 320 px, keeping a 12 px margin each side. Hints wrap 40 px narrower than this,
        // e.g. 280 px when the cap is 320.
        int maxPanelWidth = Math.min(320, screenWidth - 24);
        long hintElapsedMs = Math.max(0, System.currentTimeMillis() - warningStartTime);
        // Five lines per page. The page is chosen from time since the warning started, so it turns
        // every PAGE_DURATION_MS.
        UnlockHintLayout.HintPage hintPage = UnlockHintLayout.createPage(font, unlockHints, maxPanelWidth - (padding * 4), 5, hintElapsedMs);
        boolean hasHints = hintPage.hasLines();
        Component hintTitle = Component.m_237115_("otherstages.unlock_hint.title").m_130940_(ChatFormatting.GRAY);
        Component pageIndicator = hintPage.hasMultiplePages()
                ? Component.m_237110_("otherstages.unlock_hint.page", hintPage.pageIndex() + 1, hintPage.pageCount())
                : Component.m_237119_();

        width = Math.max(titleWidth, Math.max(structWidth, stageWidth));
        int hintTitleWidth = hasHints ? font.m_92852_(hintTitle) : 0;
        int hintWidth = hasHints ? hintPage.maxLineWidth() : 0;
        int pageIndicatorWidth = hintPage.hasMultiplePages() ? font.m_92852_(pageIndicator) : 0;
        width = Math.max(width, Math.max(hintTitleWidth, Math.max(hintWidth, pageIndicatorWidth)));
        width += padding * 4; // Extra padding

        // The 180 floor is applied last, so it wins on narrow screens. A 200 px screen gives a 176
        // px cap but a 180 px panel.
        width = Math.max(180, Math.min(maxPanelWidth, width));
        int bgY = startY - padding;
        // Calculate height: Title + Struct + Stage + Timer(optional) + Hints(optional)
        int contentHeight = 65; 
        // Must match the timer condition in step 4, or the panel and the drawn rows disagree.
        if (!isAccessDenied && remainingSeconds > 0) contentHeight += 15;
        if (hasHints) {
            // The 16 px is the 4 px gap plus the 12 px hint title row added when drawing.
            // measureHeight applies the same spacing as the draw loop.
            contentHeight += 16 + UnlockHintLayout.measureHeight(hintPage.lines());
            if (hintPage.hasMultiplePages()) {
                // The 2 px gap plus the 10 px page indicator row, matching the drawing code.
                contentHeight += 12;
            }
        }

        // Background Panel
        graphics.m_280509_(centerX - width / 2, bgY, centerX + width / 2, bgY + contentHeight, 0xCC000000);

        // Border with pulse
        float pulse = (float) (0.6 + 0.4 * Math.sin(System.currentTimeMillis() / 400.0));
        // Red runs from 51 to 255 as pulse goes 0.2..1.0. It is OR'd with 0x44, e.g. 51 (0x33)
        // becomes 0x77. Green and blue stay zero.
        int borderCol = ((int)(pulse * 255) << 16) | 0x440000; // Red pulse
        // Four 1 px strips just outside the panel: top, bottom, left, right. The alpha is forced
        // opaque here.
        graphics.m_280509_(centerX - width / 2 - 1, bgY - 1, centerX + width / 2 + 1, bgY, borderCol | 0xFF000000);
        graphics.m_280509_(centerX - width / 2 - 1, bgY + contentHeight, centerX + width / 2 + 1, bgY + contentHeight + 1, borderCol | 0xFF000000);
        graphics.m_280509_(centerX - width / 2 - 1, bgY - 1, centerX - width / 2, bgY + contentHeight + 1, borderCol | 0xFF000000);
        graphics.m_280509_(centerX + width / 2, bgY - 1, centerX + width / 2 + 1, bgY + contentHeight + 1, borderCol | 0xFF000000);

        // Separator line
        int sepY = startY + (int)(10 * titleScale);
        graphics.m_280509_(centerX - width / 3, sepY, centerX + width / 3, sepY + 1, 0x44FFFFFF);

        // 1. Draw Title (Scaled, Centered)
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
        // When scaling, we must divide coordinates by scale to keep centering correct
        graphics.m_280653_(font, title, (int)(centerX / titleScale), (int)(startY / titleScale), 0xFFFFFF);
        // The pop must come before any later text is drawn, or that text would also be scaled by
        // 1.6.
        graphics.m_280168_().m_85849_();

        // 2. Draw Structure Info (Centered)
        startY = sepY + 8; // Move past scaled title with proper spacing
        graphics.m_280653_(font, structureInfo, centerX, startY, 0xFFFFFF);
        startY += spacing;

        // 3. Draw Stage Info (Centered)
        if (requiredStage != null && !requiredStage.isEmpty()) {
            graphics.m_280653_(font, stageInfo, centerX, startY, 0xFFDD00);
            startY += spacing;
        }

        if (hasHints) {
            startY += 4;
            graphics.m_280653_(font, hintTitle, centerX, startY, 0xAAB4BE);
            startY += 12;

            int hintX = centerX - width / 2 + padding + 4;
            for (UnlockHintLayout.RenderedHintLine hintLine : hintPage.lines()) {
                startY += UnlockHintLayout.topSpacing(hintLine);
                int x = hintX + hintLine.indent() * UnlockHintLayout.INDENT_WIDTH;
                if (hintLine.kind() == UnlockHintLayout.LineKind.OPTION && hintLine.firstSegment()) {
                    // The badge spans from 3 px left of the text to 8 px past its end, and from 1
                    // px above it to 9 px below the row top.
                    int badgeWidth = font.m_92724_(hintLine.text()) + 8;
                    graphics.m_280509_(x - 3, startY - 1, x + badgeWidth, startY + 9, optionBackgroundColor(hintLine.state()));
                }
                graphics.m_280649_(font, hintLine.text(), x + (hintLine.kind() == UnlockHintLayout.LineKind.OPTION ? 1 : 0), startY, colorForHintLine(hintLine), false);
                // Only the first segment of a wrapped group draws the rule. It runs from 6 px
                // after the text to 14 px inside the right edge, and is skipped when there is no
                // room.
                if (hintLine.kind() == UnlockHintLayout.LineKind.GROUP && hintLine.firstSegment()) {
                    int sepStart = x + font.m_92724_(hintLine.text()) + 6;
                    int sepEnd = centerX + width / 2 - padding - 4;
                    if (sepEnd > sepStart) {
                        graphics.m_280509_(sepStart, startY + 5, sepEnd, startY + 6, 0x443C4B54);
                    }
                }
                // Spacing is added before and height after each line, in the same order
                // measureHeight sums them.
                startY += UnlockHintLayout.lineHeight(hintLine);
            }

            if (hintPage.hasMultiplePages()) {
                startY += 2;
                graphics.m_280653_(font, pageIndicator, centerX, startY, 0x8E98A2);
                startY += 10;
            }
        }

        // 4. Draw Timer (Bottom, Centered)
        if (!isAccessDenied && remainingSeconds > 0) {
            startY += 5; // Extra padding for timer
            Component timer = Component.m_237110_("otherstages.structure_blocked.ui.timer", remainingSeconds)
                    .m_130940_(ChatFormatting.RED);
            graphics.m_280653_(font, timer, centerX, startY, 0xFF5555);
        }
    }

    private static void renderWarningIcons(GuiGraphics graphics, int screenWidth, int screenHeight, float alpha) {
        int iconAlpha = (int)(alpha * 255);
        int iconColor = (iconAlpha << 24) | 0xFFFF00;

        String warningSymbol = "⚠";
        Font font = Minecraft.m_91087_().f_91062_;

        // Calculate absolute positions
        int offset = 20;

        // Manual scaling adjustment
        float iconScale = 1.5f;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(iconScale, iconScale, 1.0f);

        // Pulse the icon alpha
        float pulse = (float)(0.7 + 0.3 * Math.sin(System.currentTimeMillis() / 400.0));
        int finalAlpha = (int)(iconAlpha * pulse);
        int finalColor = (finalAlpha << 24) | 0xFFFF00;

        // Draw icons at corners (relative to scaled coordinates)
        // Top-left
        graphics.m_280488_(font, warningSymbol, (int)(offset / iconScale), (int)(offset / iconScale), finalColor);
        // Top-right
        int rightX = (int)((screenWidth - offset - font.m_92895_(warningSymbol) * iconScale) / iconScale);
        graphics.m_280488_(font, warningSymbol, rightX, (int)(offset / iconScale), finalColor);

        graphics.m_280168_().m_85849_();
    }

    private static String formatStructureName(String name) {
        if (name == null || name.isEmpty()) {
            return Component.m_237115_("otherstages.structure.unknown").getString();
        }

        // Try to get translated name first
        String translationKey = "otherstages.structure." + name.replace(":", ".");
        Component translated = Component.m_237115_(translationKey);

        // If translation exists (doesn't return the key), use it
        if (!translated.getString().equals(translationKey)) {
            return translated.getString();
        }

        // Otherwise, format the name nicely
        return Arrays.stream(name.substring(name.indexOf(':') + 1).split("_"))
                .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                .collect(Collectors.joining(" "));
    }

    private static int colorForHintState(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0x7CFC8A;
            case IN_PROGRESS -> 0xFFE08A;
            case MISSING -> 0xFF9B9B;
            case NEUTRAL -> 0xD0D7DE;
        };
    }

    private static int colorForHintLine(UnlockHintLayout.RenderedHintLine line) {
        return switch (line.kind()) {
            case GROUP -> switch (line.state()) {
                case COMPLETE -> 0xB7F4C3;
                case IN_PROGRESS -> 0xF0D88F;
                // Missing and neutral groups share one colour.
                case MISSING, NEUTRAL -> 0x9AB8C6;
            };
            case TASK -> colorForHintState(line.state());
            case OPTION -> switch (line.state()) {
                case COMPLETE -> 0xD8FFE1;
                case IN_PROGRESS -> 0xFFF0B5;
                case MISSING -> 0xFFD0D0;
                case NEUTRAL -> 0xDCE4EA;
            };
        };
    }

    /**
     * The 0x33 alpha keeps the badges translucent over the dark panel.
     */
    private static int optionBackgroundColor(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0x332A5B34;
            case IN_PROGRESS -> 0x335D4A1E;
            case MISSING -> 0x33492A2A;
            case NEUTRAL -> 0x33303A42;
        };
    }
}
