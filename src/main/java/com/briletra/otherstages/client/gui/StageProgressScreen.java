/*
 * Draws a client screen for a snapshot of stage progress entries: a scrollable stage list on the
 * left, details of the selected entry on the right, and a colour legend footer. Left clicks in the
 * list change selectedIndex, the mouse wheel moves either listScroll or detailScroll, and each
 * render pass draws the frame, list, detail panel and footer in that order. The wrapped
 * description and hint lines of the detail panel are cached under the pair (content width,
 * selected index). Every path that changes the selection or the entries sets cachedDetailWidth to
 * -1, so the next render or detail scroll rebuilds the cache through UnlockHintLayout. Panel
 * positions are not stored; they are recomputed from the current screen size on each call.
 */
package com.briletra.otherstages.client.gui;

import com.briletra.otherstages.network.packets.StageProgressSnapshotPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds its own copy of the entry list plus selection, scroll and cache state; all geometry comes
 * from the getters near the end of the class.
 */
public class StageProgressScreen extends Screen {
    /**
     * Sizes are GUI pixels, and LIST_ENTRY_HEIGHT is also the row pitch used to turn a click Y
     * into an entry index and to size the list content.
     */
    private static final int OUTER_MARGIN = 16;
    private static final int HEADER_HEIGHT = 24;
    private static final int FOOTER_HEIGHT = 18;
    private static final int LEFT_PANEL_WIDTH = 190;
    private static final int PANEL_GAP = 10;
    private static final int LIST_ENTRY_HEIGHT = 30;
    /**
     * Offset from the panel top to the scrollable detail area, shared by drawing, hit testing and
     * the max-scroll calculation, so all three stay aligned.
     */
    private static final int SELECTED_HEADER_HEIGHT = 50;
    private static final int SELECTED_HEADER_ICON_SIZE = 38;

    /**
     * A new ArrayList is made from the argument in both the constructor and updateEntries, so
     * later changes to the caller's list do not reach the screen.
     */
    private List<StageProgressSnapshotPacket.StageProgressEntry> entries;
    /**
     * Can be -1 or out of range after a refresh; getSelectedEntry clamps it before use.
     */
    private int selectedIndex;
    /**
     * Pixel offsets into the list and detail content, kept between 0 and the matching max scroll
     * by clampScroll.
     */
    private double listScroll;
    private double detailScroll;
    /**
     * Cache key for the detail lines; -1 never equals a positive width, so setting it forces a
     * rebuild on the next use.
     */
    private int cachedDetailWidth = -1;
    private int cachedSelectedIndex = -1;
    private List<FormattedCharSequence> cachedDescriptionLines = List.of();
    private List<UnlockHintLayout.RenderedHintLine> cachedHintLines = List.of();

    public StageProgressScreen(List<StageProgressSnapshotPacket.StageProgressEntry> entries) {
        super(Component.m_237115_("otherstages.progress_menu.title"));
        this.entries = new ArrayList<>(entries);
        // Starts on the current stage, else the first locked one, else the first entry (see
        // findInitialSelection).
        this.selectedIndex = findInitialSelection(this.entries);
    }

    /**
     * Keeps the same stage selected by id; if that id is gone the index becomes -1, and
     * getSelectedEntry later clamps it to the first entry.
     */
    public void updateEntries(List<StageProgressSnapshotPacket.StageProgressEntry> updatedEntries) {
        String selectedStageId = getSelectedEntry() != null ? getSelectedEntry().stageId() : null;
        this.entries = new ArrayList<>(updatedEntries);
        this.selectedIndex = findSelectionIndex(this.entries, selectedStageId);
        // List length may have changed, so the old offset is clamped to the new maximum instead of
        // being reset.
        this.listScroll = clampScroll(this.listScroll, getListMaxScroll());
        this.detailScroll = 0.0D;
        this.cachedDetailWidth = -1;
    }

    @Override
    protected void m_7856_() {
        String selectedStageId = getSelectedEntry() != null ? getSelectedEntry().stageId() : null;
        int preservedIndex = findSelectionIndex(this.entries, selectedStageId);
        this.selectedIndex = preservedIndex >= 0 ? preservedIndex : findInitialSelection(this.entries);
        this.listScroll = clampScroll(this.listScroll, getListMaxScroll());
        this.detailScroll = 0.0D;
        this.cachedDetailWidth = -1;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 selects rows; every other button goes straight to the base class.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        if (isInsideStageList(mouseX, mouseY)) {
            // Converts screen Y to content Y by adding the scroll offset. Example: list top 68,
            // mouseY 130, scroll 45 gives relativeY 107, and 107 / 30 selects index 3.
            int relativeY = (int) (mouseY - this.getListInnerY() + this.listScroll);
            int clickedIndex = relativeY / LIST_ENTRY_HEIGHT;
            // A click below the last row matches no entry and falls through to the base class.
            if (clickedIndex >= 0 && clickedIndex < this.entries.size()) {
                this.selectedIndex = clickedIndex;
                this.detailScroll = 0.0D;
                this.cachedDetailWidth = -1;
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (isInsideStageList(mouseX, mouseY)) {
            // Each unit of delta moves 18 px; a positive delta lowers the offset, moving toward
            // the top.
            this.listScroll = clampScroll(this.listScroll - delta * 18.0D, getListMaxScroll());
            return true;
        }

        if (isInsideDetailPanel(mouseX, mouseY)) {
            // Max detail scroll is measured from the cached lines, so the cache is refreshed
            // first; getDetailContentWidth equals the width render passes, so both share one cache
            // key.
            this.rebuildDetailCacheIfNeeded(getDetailContentWidth());
            this.detailScroll = clampScroll(this.detailScroll - delta * 18.0D, getDetailMaxScroll());
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        int outerX = OUTER_MARGIN;
        int outerY = OUTER_MARGIN;
        int outerWidth = this.f_96543_ - OUTER_MARGIN * 2;
        int outerHeight = this.f_96544_ - OUTER_MARGIN * 2;

        // Translucent outer fill, then four 1 px edges forming the frame.
        graphics.m_280509_(outerX, outerY, outerX + outerWidth, outerY + outerHeight, 0xD9101317);
        graphics.m_280509_(outerX, outerY, outerX + outerWidth, outerY + 1, 0xFF2F3C45);
        graphics.m_280509_(outerX, outerY + outerHeight - 1, outerX + outerWidth, outerY + outerHeight, 0xFF202931);
        graphics.m_280509_(outerX, outerY, outerX + 1, outerY + outerHeight, 0xFF263038);
        graphics.m_280509_(outerX + outerWidth - 1, outerY, outerX + outerWidth, outerY + outerHeight, 0xFF263038);

        // Uses the screen's own client reference when set, otherwise the statically obtained
        // Minecraft instance.
        Font font = this.f_96541_ != null ? this.f_96541_.f_91062_ : Minecraft.m_91087_().f_91062_;
        graphics.m_280614_(font, this.f_96539_, outerX + 12, outerY + 8, 0xF5F5F5, false);
        // The hint text is placed a fixed 140 px left of the frame's right edge, whatever its
        // length.
        graphics.m_280614_(font, Component.m_237115_("otherstages.progress_menu.hint"), outerX + outerWidth - 140, outerY + 8, 0x9AA5AE, false);

        this.renderStageList(graphics, font);
        this.renderSelectedStage(graphics, font);
        this.renderFooter(graphics, font, outerX, outerY, outerWidth, outerHeight);
    }

    private void renderStageList(GuiGraphics graphics, Font font) {
        int panelX = this.getLeftPanelX();
        int panelY = this.getPanelTopY();
        int panelWidth = LEFT_PANEL_WIDTH;
        int panelHeight = this.getPanelHeight();

        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC151A1F);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1, 0xFF2C3740);
        graphics.m_280614_(font, Component.m_237115_("otherstages.progress_menu.stage_list"), panelX + 10, panelY + 8, 0xD9E1E8, false);

        int innerX = panelX + 6;
        int innerY = this.getListInnerY();
        int innerWidth = panelWidth - 12;
        int innerHeight = this.getListInnerHeight();

        graphics.m_280588_(innerX, innerY, innerX + innerWidth, innerY + innerHeight);

        // Draws only the visible window of rows. Example: scroll 45 and inner height 200 give
        // start 1 and end min(size, 1 + 6 + 3), the extra rows covering partly visible ones.
        int startIndex = Math.max(0, (int) (this.listScroll / LIST_ENTRY_HEIGHT));
        int endIndex = Math.min(this.entries.size(), startIndex + (innerHeight / LIST_ENTRY_HEIGHT) + 3);

        for (int index = startIndex; index < endIndex; index++) {
            StageProgressSnapshotPacket.StageProgressEntry entry = this.entries.get(index);
            // Row positions are absolute content offsets minus the scroll, so the first drawn row
            // can start above innerY.
            int entryY = innerY + (index * LIST_ENTRY_HEIGHT) - (int) this.listScroll;
            this.renderStageListEntry(graphics, font, entry, innerX, entryY, innerWidth, index == this.selectedIndex);
        }

        graphics.m_280618_();
        this.renderScrollbar(graphics, panelX + panelWidth - 5, innerY, innerHeight, this.listScroll, this.getListMaxScroll());
    }

    private void renderStageListEntry(GuiGraphics graphics, Font font, StageProgressSnapshotPacket.StageProgressEntry entry, int x, int y, int width, boolean selected) {
        int accent = parseAccentColor(entry.colorHex());
        // blend always returns an opaque colour, so a selected row is opaque while unselected rows
        // use 0xAA alpha.
        int background = selected ? blend(0x20262C, accent, 0.22F) : 0xAA11161A;
        int border = selected ? blend(0x3E4A53, accent, 0.45F) : 0xFF253038;
        int statusColor = statusColor(entry);

        // Rows are drawn 3 px shorter than the pitch to leave a gap between entries.
        graphics.m_280509_(x, y, x + width, y + LIST_ENTRY_HEIGHT - 3, background);
        // parseAccentColor returns RGB with no alpha bits, so full alpha is OR-ed in for the
        // accent strip.
        graphics.m_280509_(x, y, x + 3, y + LIST_ENTRY_HEIGHT - 3, accent | 0xFF000000);
        graphics.m_280509_(x, y, x + width, y + 1, border);
        graphics.m_280509_(x, y + LIST_ENTRY_HEIGHT - 4, x + width, y + LIST_ENTRY_HEIGHT - 3, 0xFF101419);

        ItemStack icon = resolveIconStack(entry.iconItemId());
        int textX = x + 10;
        // With an icon, the text moves right from x+10 to x+28 to make room for it.
        if (!icon.m_41619_()) {
            graphics.m_280480_(icon, x + 8, y + 5);
            textX = x + 28;
        }

        graphics.m_280614_(font, Component.m_237113_(entry.displayName()), textX, y + 5, 0xF5F5F5, false);
        graphics.m_280614_(font, Component.m_237113_(this.statusLabel(entry)), textX, y + 16, statusColor, false);

        // A small green square marks the entry flagged as current.
        if (entry.current()) {
            graphics.m_280509_(x + width - 10, y + 10, x + width - 5, y + 15, 0xFF7CFC8A);
        }
    }

    private void renderSelectedStage(GuiGraphics graphics, Font font) {
        int panelX = this.getRightPanelX();
        int panelY = this.getPanelTopY();
        int panelWidth = this.getRightPanelWidth();
        int panelHeight = this.getPanelHeight();

        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC151A1F);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1, 0xFF2C3740);

        StageProgressSnapshotPacket.StageProgressEntry selected = this.getSelectedEntry();
        if (selected == null) {
            // With no entries, a centred empty-state message replaces the whole panel.
            graphics.m_280653_(font, Component.m_237115_("otherstages.progress_menu.empty"), panelX + (panelWidth / 2), panelY + (panelHeight / 2), 0xB5BEC7);
            return;
        }

        int accent = parseAccentColor(selected.colorHex());
        ItemStack icon = resolveIconStack(selected.iconItemId());
        int headerX = panelX + 12;
        int headerY = panelY + 8;
        int titleX = headerX + SELECTED_HEADER_ICON_SIZE + 12;
        int titleY = headerY + 4;

        graphics.m_280509_(headerX, headerY, headerX + SELECTED_HEADER_ICON_SIZE, headerY + SELECTED_HEADER_ICON_SIZE, 0x9910181E);
        graphics.m_280509_(headerX, headerY, headerX + SELECTED_HEADER_ICON_SIZE, headerY + 1, blend(0x30404C, accent, 0.55F));
        graphics.m_280509_(headerX, headerY, headerX + 1, headerY + SELECTED_HEADER_ICON_SIZE, blend(0x30404C, accent, 0.45F));

        if (!icon.m_41619_()) {
            graphics.m_280480_(icon, headerX + 11, headerY + 11);
        }

        int statusColor = statusColor(selected);
        String statusText = this.statusLabel(selected);
        // Status text is right-aligned 12 px from the panel's right edge.
        int statusTextX = panelX + panelWidth - 12 - font.m_92895_(statusText);
        boolean hasPreviousStage = selected.previousStageDisplayName() != null && !selected.previousStageDisplayName().isBlank();
        // The previous-stage label fills the gap between the title and the status, with 14 px
        // margins on each side. Example: statusTextX 580 and previousStageX 300 leave 266 px; it
        // is drawn only when more than 24 px remain.
        int previousStageX = titleX + font.m_92895_(selected.displayName()) + 14;
        int previousStageWidth = Math.max(0, statusTextX - previousStageX - 14);

        graphics.m_280614_(font, Component.m_237113_(selected.displayName()), titleX, titleY, 0xF5F5F5, false);
        if (hasPreviousStage && previousStageWidth > 24) {
            graphics.m_280614_(
                font,
                Component.m_237113_(truncate(font, previousStageLabel(selected).getString(), previousStageWidth)),
                previousStageX,
                titleY,
                previousStageColor(selected),
                false
            );
        }
        graphics.m_280614_(font, Component.m_237113_(statusText), statusTextX, titleY, statusColor, false);
        graphics.m_280614_(font, Component.m_237113_(selected.stageId()), titleX, headerY + 20, 0x88939D, false);

        int detailX = panelX + 10;
        int detailY = panelY + SELECTED_HEADER_HEIGHT;
        int detailWidth = panelWidth - 20;
        int detailHeight = panelHeight - SELECTED_HEADER_HEIGHT - 10;

        // The wrap width is the detail box width minus 18, the same value getDetailContentWidth
        // returns.
        this.rebuildDetailCacheIfNeeded(detailWidth - 18);
        // A rebuild may have shortened the content, so the offset is clamped again before drawing.
        this.detailScroll = clampScroll(this.detailScroll, getDetailMaxScroll());

        graphics.m_280509_(detailX, detailY, detailX + detailWidth, detailY + detailHeight, 0x9910181E);
        graphics.m_280509_(detailX, detailY, detailX + detailWidth, detailY + 1, 0xFF23303A);

        graphics.m_280588_(detailX, detailY, detailX + detailWidth, detailY + detailHeight);

        int contentX = detailX + 10;
        int contentY = detailY + 10 - (int) this.detailScroll;
        // Description block: a 12 px heading, 10 px per wrapped line, then 8 px gap;
        // getDetailContentHeight adds the same amounts and must change with it.
        if (!this.cachedDescriptionLines.isEmpty()) {
            graphics.m_280614_(font, Component.m_237115_("otherstages.progress_menu.description"), contentX, contentY, 0xD7DEE5, false);
            contentY += 12;
            for (FormattedCharSequence line : this.cachedDescriptionLines) {
                graphics.m_280649_(font, line, contentX, contentY, 0xB5BEC7, false);
                contentY += 10;
            }
            contentY += 8;
        }

        graphics.m_280614_(font, Component.m_237115_("otherstages.progress_menu.checklist"), contentX, contentY, 0xD7DEE5, false);
        contentY += 12;
        // Spacing and height of each hint line come from UnlockHintLayout, which also supplies
        // measureHeight for the content height, so drawing and scrolling agree.
        for (UnlockHintLayout.RenderedHintLine line : this.cachedHintLines) {
            contentY += UnlockHintLayout.topSpacing(line);
            int lineX = contentX + (line.indent() * UnlockHintLayout.INDENT_WIDTH);

            // Only the first segment of a wrapped option gets the tinted box, sized to that
            // segment's width plus 10.
            if (line.kind() == UnlockHintLayout.LineKind.OPTION && line.firstSegment()) {
                int labelWidth = font.m_92724_(line.text()) + 10;
                graphics.m_280509_(lineX - 4, contentY - 1, lineX + labelWidth, contentY + 10, optionBackgroundColor(line.state()));
                graphics.m_280509_(lineX - 4, contentY - 1, lineX + labelWidth, contentY, optionBorderColor(line.state()));
            } else if (line.kind() == UnlockHintLayout.LineKind.TASK && line.indent() > 0 && line.firstSegment()) {
                graphics.m_280509_(lineX - 6, contentY + 1, lineX - 5, contentY + 8, 0xFF2A343C);
            }

            graphics.m_280649_(
                font,
                line.text(),
                lineX + (line.kind() == UnlockHintLayout.LineKind.OPTION ? 2 : 0),
                contentY,
                colorForHintLine(line),
                false
            );

            // A group heading's first segment is followed by a divider running to 14 px short of
            // the detail box's right edge, and only if there is room for it.
            if (line.kind() == UnlockHintLayout.LineKind.GROUP && line.firstSegment()) {
                int dividerX = lineX + font.m_92724_(line.text()) + 6;
                int dividerEndX = detailX + detailWidth - 14;
                if (dividerEndX > dividerX) {
                    graphics.m_280509_(dividerX, contentY + 5, dividerEndX, contentY + 6, 0xFF2C3942);
                }
            }

            contentY += UnlockHintLayout.lineHeight(line);
        }

        graphics.m_280618_();
        this.renderScrollbar(graphics, detailX + detailWidth - 5, detailY + 4, detailHeight - 8, this.detailScroll, this.getDetailMaxScroll());
    }

    /**
     * Legend colours equal the TASK colours from colorForHintState for complete, in-progress and
     * missing; labels sit at fixed x offsets.
     */
    private void renderFooter(GuiGraphics graphics, Font font, int outerX, int outerY, int outerWidth, int outerHeight) {
        int footerY = outerY + outerHeight - FOOTER_HEIGHT;
        graphics.m_280509_(outerX, footerY, outerX + outerWidth, footerY + FOOTER_HEIGHT, 0xAA0E1215);

        graphics.m_280614_(font, Component.m_237115_("otherstages.progress_menu.legend.complete"), outerX + 12, footerY + 5, 0x7CFC8A, false);
        graphics.m_280614_(font, Component.m_237115_("otherstages.progress_menu.legend.progress"), outerX + 150, footerY + 5, 0xFFE08A, false);
        graphics.m_280614_(font, Component.m_237115_("otherstages.progress_menu.legend.missing"), outerX + 290, footerY + 5, 0xFF9B9B, false);
    }

    private void rebuildDetailCacheIfNeeded(int detailWidth) {
        // A non-positive width stores empty lines and records the key, so nothing is wrapped at a
        // zero or negative width.
        if (detailWidth <= 0) {
            this.cachedDescriptionLines = List.of();
            this.cachedHintLines = List.of();
            this.cachedDetailWidth = detailWidth;
            this.cachedSelectedIndex = this.selectedIndex;
            return;
        }

        // Cache hit: the same width and selection as the last build.
        if (this.cachedDetailWidth == detailWidth && this.cachedSelectedIndex == this.selectedIndex) {
            return;
        }

        StageProgressSnapshotPacket.StageProgressEntry selected = this.getSelectedEntry();
        if (selected == null) {
            this.cachedDescriptionLines = List.of();
            this.cachedHintLines = List.of();
        } else {
            // A null or blank description yields no lines, which also hides the description
            // heading during rendering.
            this.cachedDescriptionLines = selected.description() == null || selected.description().isBlank()
                ? List.of()
                : this.f_96541_.f_91062_.m_92923_(Component.m_237113_(selected.description()), detailWidth);
            this.cachedHintLines = UnlockHintLayout.buildAllLines(this.f_96541_.f_91062_, selected.hintLines(), detailWidth);
        }

        this.cachedDetailWidth = detailWidth;
        this.cachedSelectedIndex = this.selectedIndex;
    }

    /**
     * Clamps selectedIndex in place as a side effect. Example with 5 entries: -1 becomes 0 and 7
     * becomes 4.
     */
    private StageProgressSnapshotPacket.StageProgressEntry getSelectedEntry() {
        if (this.entries.isEmpty()) {
            return null;
        }

        if (this.selectedIndex < 0 || this.selectedIndex >= this.entries.size()) {
            this.selectedIndex = Math.max(0, Math.min(this.entries.size() - 1, this.selectedIndex));
        }

        return this.entries.get(this.selectedIndex);
    }

    private String statusLabel(StageProgressSnapshotPacket.StageProgressEntry entry) {
        // The current flag wins over unlocked, so a current stage never shows as merely unlocked.
        if (entry.current()) {
            return Component.m_237115_("otherstages.progress_menu.status.current").getString();
        }
        if (entry.unlocked()) {
            return Component.m_237115_("otherstages.progress_menu.status.unlocked").getString();
        }
        return Component.m_237115_("otherstages.progress_menu.status.locked").getString();
    }

    private int statusColor(StageProgressSnapshotPacket.StageProgressEntry entry) {
        if (entry.current()) {
            return 0x7CFC8A;
        }
        if (entry.unlocked()) {
            return 0x8CC8FF;
        }
        return 0xFFB86B;
    }

    private Component previousStageLabel(StageProgressSnapshotPacket.StageProgressEntry entry) {
        // The key switches on whether the previous stage is unlocked; the stage's display name is
        // the argument.
        String translationKey = entry.previousStageUnlocked()
            ? "otherstages.progress_menu.previous_stage"
            : "otherstages.progress_menu.requires_previous";
        return Component.m_237110_(translationKey, entry.previousStageDisplayName());
    }

    private int previousStageColor(StageProgressSnapshotPacket.StageProgressEntry entry) {
        return entry.previousStageUnlocked() ? 0x7CFC8A : 0xFFE08A;
    }

    private int getListContentHeight() {
        return this.entries.size() * LIST_ENTRY_HEIGHT;
    }

    /**
     * Example: 12 entries at 30 px is 360 px of content, and with a 200 px inner list the max
     * scroll is 160.
     */
    private double getListMaxScroll() {
        return Math.max(0, this.getListContentHeight() - this.getListInnerHeight());
    }

    private int getDetailContentHeight() {
        // Starts at 12 and ends with a 10 px bottom pad around the checklist heading and hint
        // lines; these mirror render's offsets.
        int height = 12;
        if (!this.cachedDescriptionLines.isEmpty()) {
            height += 12 + (this.cachedDescriptionLines.size() * 10) + 8;
        }
        height += 12 + UnlockHintLayout.measureHeight(this.cachedHintLines) + 10;
        return height;
    }

    private double getDetailMaxScroll() {
        int detailHeight = this.getPanelHeight() - SELECTED_HEADER_HEIGHT - 10;
        // The visible height is the detail box height minus 20 px of padding. Example: panel
        // height 300 gives a box of 240 and 220 visible; 400 px of content gives a max of 180.
        return Math.max(0, this.getDetailContentHeight() - (detailHeight - 20));
    }

    private boolean isInsideStageList(double mouseX, double mouseY) {
        // Spans the full left panel width, scrollbar included, but only the inner list height
        // below the list title; all edges are inclusive.
        return mouseX >= this.getLeftPanelX()
            && mouseX <= this.getLeftPanelX() + LEFT_PANEL_WIDTH
            && mouseY >= this.getListInnerY()
            && mouseY <= this.getListInnerY() + this.getListInnerHeight();
    }

    private boolean isInsideDetailPanel(double mouseX, double mouseY) {
        // Covers the right panel from below the selected-entry header down to the 10 px bottom
        // padding.
        return mouseX >= this.getRightPanelX()
            && mouseX <= this.getRightPanelX() + this.getRightPanelWidth()
            && mouseY >= this.getPanelTopY() + SELECTED_HEADER_HEIGHT
            && mouseY <= this.getPanelTopY() + this.getPanelHeight() - 10;
    }

    private int getLeftPanelX() {
        return OUTER_MARGIN + 8;
    }

    private int getRightPanelX() {
        return this.getLeftPanelX() + LEFT_PANEL_WIDTH + PANEL_GAP;
    }

    private int getRightPanelWidth() {
        // The right panel stretches to the screen's right edge, minus the outer margin and 8 px.
        return this.f_96543_ - OUTER_MARGIN - this.getRightPanelX() - 8;
    }

    private int getPanelTopY() {
        return OUTER_MARGIN + HEADER_HEIGHT + 4;
    }

    private int getPanelHeight() {
        // Example: with a screen height of 240 the panel is 240 - 16 - 18 - 44 - 6 = 156 px tall.
        return this.f_96544_ - OUTER_MARGIN - FOOTER_HEIGHT - this.getPanelTopY() - 6;
    }

    private int getListInnerY() {
        return this.getPanelTopY() + 24;
    }

    private int getListInnerHeight() {
        // Leaves 30 px of the panel for the list title and padding.
        return this.getPanelHeight() - 30;
    }

    private int getDetailContentWidth() {
        // Equals the detail box width (panel width - 20) minus 18, matching the wrap width used in
        // renderSelectedStage.
        return this.getRightPanelWidth() - 38;
    }

    /**
     * Order of preference: the first entry flagged current, then the first entry not unlocked,
     * then index 0, or -1 for an empty list.
     */
    private static int findInitialSelection(List<StageProgressSnapshotPacket.StageProgressEntry> entries) {
        int currentIndex = findSelectionIndex(entries, entries.stream()
            .filter(StageProgressSnapshotPacket.StageProgressEntry::current)
            .map(StageProgressSnapshotPacket.StageProgressEntry::stageId)
            .findFirst()
            .orElse(null));
        if (currentIndex >= 0) {
            return currentIndex;
        }

        for (int i = 0; i < entries.size(); i++) {
            if (!entries.get(i).unlocked()) {
                return i;
            }
        }

        return entries.isEmpty() ? -1 : 0;
    }

    private static int findSelectionIndex(List<StageProgressSnapshotPacket.StageProgressEntry> entries, String stageId) {
        // An empty list or a null or blank id gives -1; otherwise it returns the first exact id
        // match.
        if (entries.isEmpty() || stageId == null || stageId.isBlank()) {
            return -1;
        }

        for (int i = 0; i < entries.size(); i++) {
            if (stageId.equals(entries.get(i).stageId())) {
                return i;
            }
        }

        return -1;
    }

    private static double clampScroll(double scroll, double maxScroll) {
        return Math.max(0.0D, Math.min(maxScroll, scroll));
    }

    private static void renderScrollbar(GuiGraphics graphics, int x, int y, int height, double scroll, double maxScroll) {
        // The track is drawn first; when there is nothing to scroll, a full-height thumb covers
        // it.
        graphics.m_280509_(x, y, x + 3, y + height, 0x6610161B);
        if (maxScroll <= 0.0D) {
            graphics.m_280509_(x, y, x + 3, y + height, 0xAA44525C);
            return;
        }

        // Thumb size follows the visible fraction of the content, never smaller than 18px
        int thumbHeight = Math.max(18, (int) (height * (height / (height + maxScroll))));
        // Example: height 200 and max 160 give a thumb of int(200 × 200 / 360) = 111; at scroll 80
        // the offset is int(89 × 0.5) = 44.
        int thumbOffset = (int) ((height - thumbHeight) * (scroll / maxScroll));
        graphics.m_280509_(x, y + thumbOffset, x + 3, y + thumbOffset + thumbHeight, 0xCC7A8A96);
    }

    /**
     * The same four colours label the footer legend, so task lines match it.
     */
    private static int colorForHintState(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0x7CFC8A;
            case IN_PROGRESS -> 0xFFE08A;
            case MISSING -> 0xFF9B9B;
            case NEUTRAL -> 0xD0D7DE;
        };
    }

    /**
     * Groups use muted tones with MISSING and NEUTRAL sharing one colour, options use lighter
     * tints, and tasks use the plain state colours.
     */
    private static int colorForHintLine(UnlockHintLayout.RenderedHintLine line) {
        return switch (line.kind()) {
            case GROUP -> switch (line.state()) {
                case COMPLETE -> 0xB7F4C3;
                case IN_PROGRESS -> 0xF0D88F;
                case MISSING, NEUTRAL -> 0x8FB4C4;
            };
            case OPTION -> switch (line.state()) {
                case COMPLETE -> 0xD8FFE1;
                case IN_PROGRESS -> 0xFFF0B5;
                case MISSING -> 0xFFD0D0;
                case NEUTRAL -> 0xDCE4EA;
            };
            case TASK -> colorForHintState(line.state());
        };
    }

    /**
     * The 0x44 alpha keeps the option box translucent behind its text; the matching border colours
     * are opaque.
     */
    private static int optionBackgroundColor(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0x442A5B34;
            case IN_PROGRESS -> 0x445D4A1E;
            case MISSING -> 0x44492A2A;
            case NEUTRAL -> 0x44303A42;
        };
    }

    private static int optionBorderColor(UnlockHintLayout.LineState state) {
        return switch (state) {
            case COMPLETE -> 0xFF5DA66E;
            case IN_PROGRESS -> 0xFFC7A64C;
            case MISSING -> 0xFFB36A6A;
            case NEUTRAL -> 0xFF718390;
        };
    }

    /**
     * Accepts exactly six hex digits after trimming and removing every '#'. Example: "#FF8800"
     * gives 0xFF8800, while "FFF" or an 8-digit value falls back to the default blue; the result
     * has no alpha bits.
     */
    private static int parseAccentColor(String hex) {
        if (hex == null || hex.isBlank()) {
            return 0x5BBFFF;
        }

        String normalized = hex.trim().replace("#", "");
        if (normalized.length() != 6) {
            return 0x5BBFFF;
        }

        try {
            return Integer.parseInt(normalized, 16);
        } catch (NumberFormatException ignored) {
            return 0x5BBFFF;
        }
    }

    /**
     * Linear per-channel mix; alpha in either input is ignored and the result is always opaque.
     * Example: red 0x20 toward 0x5B at 0.22 gives 32 + 59 × 0.22, truncated to 44.
     */
    private static int blend(int from, int to, float amount) {
        float clamped = Math.max(0.0F, Math.min(1.0F, amount));
        int red = (int) (((from >> 16) & 0xFF) + ((((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * clamped));
        int green = (int) (((from >> 8) & 0xFF) + ((((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * clamped));
        int blue = (int) ((from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * clamped));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns the empty stack for a blank id, a null location, a null registry result, or any
     * exception thrown while parsing or looking up.
     */
    private static ItemStack resolveIconStack(String id) {
        if (id == null || id.isBlank()) {
            return ItemStack.f_41583_;
        }

        try {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            if (location == null) {
                return ItemStack.f_41583_;
            }

            Item item = ForgeRegistries.ITEMS.getValue(location);
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        } catch (Exception ignored) {
            return ItemStack.f_41583_;
        }
    }

    private static String truncate(Font font, String text, int maxWidth) {
        // A blank text or a non-positive width gives an empty string.
        if (text == null || text.isBlank() || maxWidth <= 0) {
            return "";
        }

        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = font.m_92895_(ellipsis);
        // When even "..." does not fit, the text is cut to the width with no ellipsis; otherwise
        // it is cut to the width minus the ellipsis width and "..." is appended.
        if (ellipsisWidth >= maxWidth) {
            return font.m_92834_(text, maxWidth);
        }

        return font.m_92834_(text, maxWidth - ellipsisWidth) + ellipsis;
    }
}
