/*
 * Queues stage-unlock notifications and draws them one at a time as a centred, fading panel near
 * the top of the screen, after the chat panel overlay renders. queueNotification normalises its
 * inputs into an immutable record and appends it to a static queue. It starts that entry at once
 * if nothing is showing. Each frame, the render hook advances the queue once the active entry's
 * duration plus fade-out has passed, then draws it with an alpha, slide and scale derived from the
 * elapsed wall-clock time. Small helpers parse the inputs and mix packed RGB colours.
 */
package com.briletra.otherstages.client.gui;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class StageUnlockedOverlay {

	/**
	 * Excludes the fade-out, so the default entry stays on screen for 4500 + 500 = 5000 ms in
	 * total.
	 */
	private static final int DEFAULT_DURATION_MS = 4500;
	private static final int FADE_IN_MS = 350;
	private static final int FADE_OUT_MS = 500;
	private static final int PANEL_H_PAD = 14;
	private static final int ICON_SIZE = 34;
	private static final int ICON_GAP = 12;
	/**
	 * 14 + 34 + 12 = 60, the panel-relative left edge of every text line.
	 */
	private static final int TEXT_START_X = PANEL_H_PAD + ICON_SIZE + ICON_GAP;
	private static final int MAX_DESC_LINES = 2;
	private static final float OVERLAY_SCALE = 0.72F;
	private static final int DEFAULT_ACCENT = 0x5BBFFF;

	/**
	 * Static state shared by queueNotification, reset and the render hook; startTime holds the
	 * wall-clock millisecond at which active began, or 0 when nothing is active.
	 */
	private static final Queue<StageUnlockNotification> QUEUE = new ArrayDeque<>();
	private static StageUnlockNotification active = null;
	private static long startTime = 0L;

	/**
	 * Null strings become empty and an unresolvable icon becomes an empty stack, which is not
	 * drawn. A malformed colour falls back to DEFAULT_ACCENT, and a zero or negative duration
	 * becomes 4500 ms.
	 */
	public static void queueNotification(String displayName, String description, String iconItemId, String colorHex, int durationMs) {
		QUEUE.offer(new StageUnlockNotification(
			sanitize(displayName),
			sanitize(description),
			resolveIconStack(iconItemId),
			parseAccentColor(colorHex),
			durationMs > 0 ? durationMs : DEFAULT_DURATION_MS
		));
		// Starting here makes the timer begin at queue time rather than on the next rendered
		// frame.
		if (active == null) {
			advanceQueue();
		}
	}

	/**
	 * Discards both the pending entries and the one on screen; nothing draws until another
	 * notification is queued.
	 */
	public static void reset() {
		QUEUE.clear();
		active = null;
		startTime = 0L;
	}

	@SubscribeEvent
	public static void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
		// The Post event fires after each overlay, so filtering on one overlay draws the panel
		// once per frame.
		if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) return;
		Minecraft mc = Minecraft.m_91087_();
		// While either field is null nothing draws, but an already active entry's wall-clock timer
		// keeps running, so it can expire unseen.
		if (mc.f_91074_ == null || mc.f_91073_ == null) return;

		if (active == null) {
			advanceQueue();
			if (active == null) return;
		}

		long now = System.currentTimeMillis();
		long elapsed = now - startTime;
		int total = active.durationMs() + FADE_OUT_MS;

		// Only one entry is advanced per frame; the new entry's elapsed time is recomputed, so it
		// starts near zero and fades in.
		if (elapsed >= total) {
			advanceQueue();
			if (active == null) return;
			elapsed = System.currentTimeMillis() - startTime;
			total = active.durationMs() + FADE_OUT_MS;
		}

		float alpha = computeAlpha(elapsed, total);
		render(event.getGuiGraphics(), mc, active, elapsed, alpha);
	}

	private static void render(GuiGraphics gfx, Minecraft mc, StageUnlockNotification notification, long elapsed, float alpha) {
		Font font = mc.f_91062_;
		int screenW = mc.m_91268_().m_85445_();
		int accent = notification.accentColor();

		// Over the first 350 ms the panel slides up from 18 * 0.72 = 12.96 px below its resting
		// place and grows from 0.6912 to 0.72 scale.
		float entryProgress = easeOutExpo(Math.min(1.0F, elapsed / (float) FADE_IN_MS));
		float yOffset = (1.0F - entryProgress) * 18.0F * OVERLAY_SCALE;
		float scale = OVERLAY_SCALE * (0.96F + 0.04F * entryProgress);

		// Keeps a 12 px margin per side; at full width the description wraps at 304 - 60 - 14 =
		// 230 px.
		int maxPanelWidth = Math.min(304, screenW - 24);
		int descWidth = maxPanelWidth - TEXT_START_X - PANEL_H_PAD;
		List<FormattedCharSequence> descWrapped = notification.description().isEmpty()
			? List.of()
			: font.m_92923_(Component.m_237113_(notification.description()), descWidth);
		// Lines beyond the second are dropped with no ellipsis.
		if (descWrapped.size() > MAX_DESC_LINES) {
			descWrapped = descWrapped.subList(0, MAX_DESC_LINES);
		}

		boolean hasDesc = !descWrapped.isEmpty();
		float nameScale = 1.12F;
		int nameWidth = (int)(font.m_92895_(notification.displayName()) * nameScale);
		int badgeWidth = font.m_92895_("STAGE UNLOCKED");
		int descMaxWidth = descWrapped.stream().mapToInt(font::m_92724_).max().orElse(0);
		int textContentWidth = Math.max(badgeWidth, Math.max(nameWidth, descMaxWidth));
		// Width fits the widest text plus padding, between 228 and maxPanelWidth; e.g. 200 px of
		// text gives 200 + 60 + 14 + 2 = 276.
		int panelWidth = Math.min(maxPanelWidth, Math.max(228, textContentWidth + TEXT_START_X + PANEL_H_PAD + 2));
		// 54 px without a description, otherwise 72 or 82 for one or two lines at 10 px each.
		int panelHeight = hasDesc ? 62 + descWrapped.size() * 10 : 54;

		int panelX = (screenW - panelWidth) / 2;
		int panelY = 16;
		float pivotX = panelX + panelWidth * 0.5F;
		float pivotY = panelY + panelHeight * 0.5F;

		// Translate to the pivot, scale, and translate back so scaling happens about the panel
		// centre; this push is matched by the final pop.
		gfx.m_280168_().m_85836_();
		gfx.m_280168_().m_252880_(pivotX, pivotY + yOffset, 0);
		gfx.m_280168_().m_85841_(scale, scale, 1.0F);
		gfx.m_280168_().m_252880_(-pivotX, -pivotY, 0);

		int accentDep = darken(accent, 0.55F);
		int accentBri = blend(accent, 0xFFFFFF, 0.30F);
		int bgColor = blend(0x0A0A0E, accentDep, 0.18F);
		int borderColor = blend(0x1C1C26, accent, 0.28F);

		// Five overlapping rings from s = 5 down to 1, each at 0.03 * s opacity, so the shadow
		// darkens towards the panel edge.
		for (int s = 5; s >= 1; s--) {
			gfx.m_280509_(panelX - s, panelY - s, panelX + panelWidth + s, panelY + panelHeight + s,
				withAlpha(0x000000, alpha * 0.03F * s));
		}

		gfx.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight,
			withAlpha(bgColor, alpha * 0.66F));

		gfx.m_280509_(panelX + 1, panelY,
			panelX + panelWidth - 1, panelY + 1,
			withAlpha(0xFFFFFF, alpha * 0.06F));

		gfx.m_280509_(panelX + 1, panelY + panelHeight - 1,
			panelX + panelWidth - 1, panelY + panelHeight,
			withAlpha(0x000000, alpha * 0.40F));

		gfx.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 1,
			withAlpha(borderColor, alpha * 0.90F));

		gfx.m_280509_(panelX, panelY + panelHeight - 1,
			panelX + panelWidth, panelY + panelHeight,
			withAlpha(borderColor, alpha * 0.70F));

		gfx.m_280509_(panelX, panelY,
			panelX + 1, panelY + panelHeight,
			withAlpha(borderColor, alpha * 0.80F));
		gfx.m_280509_(panelX + panelWidth - 1, panelY,
			panelX + panelWidth, panelY + panelHeight,
			withAlpha(borderColor, alpha * 0.50F));

		gfx.m_280509_(panelX, panelY, panelX + 3, panelY + panelHeight,
			withAlpha(accent, alpha * 0.95F));
		gfx.m_280509_(panelX + 3, panelY + 2, panelX + 6, panelY + panelHeight - 2,
			withAlpha(accentBri, alpha * 0.08F));

		int iconX = panelX + PANEL_H_PAD;
		// Vertically centred; with a 54 px panel the box starts (54 - 34) / 2 = 10 px down.
		int iconY = panelY + (panelHeight - ICON_SIZE) / 2;

		gfx.m_280509_(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE,
			withAlpha(blend(0x060609, accent, 0.12F), alpha * 0.60F));
		gfx.m_280509_(iconX, iconY,
			iconX + ICON_SIZE, iconY + 1,
			withAlpha(borderColor, alpha * 0.8F));
		gfx.m_280509_(iconX, iconY + ICON_SIZE - 1,
			iconX + ICON_SIZE, iconY + ICON_SIZE,
			withAlpha(0x000000, alpha * 0.5F));
		gfx.m_280509_(iconX, iconY,
			iconX + 1, iconY + ICON_SIZE,
			withAlpha(borderColor, alpha * 0.8F));
		gfx.m_280509_(iconX + ICON_SIZE - 1, iconY,
			iconX + ICON_SIZE, iconY + ICON_SIZE,
			withAlpha(0x000000, alpha * 0.4F));
		gfx.m_280509_(iconX + 1, iconY + 1,
			iconX + ICON_SIZE - 1, iconY + 3,
			withAlpha(0xFFFFFF, alpha * 0.04F));

		if (!notification.iconStack().m_41619_()) {
			gfx.m_280168_().m_85836_();
			float iconDrawSize = 26.0F;
			// Items render at 16 px, so 26 / 16 = 1.625 scale, inset (34 - 26) / 2 = 4 px inside
			// the box.
			float iconDrawScale = iconDrawSize / 16.0F;
			float iconDrawX = iconX + (ICON_SIZE - iconDrawSize) * 0.5F;
			float iconDrawY = iconY + (ICON_SIZE - iconDrawSize) * 0.5F;
			gfx.m_280168_().m_252880_(iconDrawX, iconDrawY, 0);
			gfx.m_280168_().m_85841_(iconDrawScale, iconDrawScale, 1.0F);
			gfx.m_280480_(notification.iconStack(), 0, 0);
			gfx.m_280168_().m_85849_();
		}

		int textX = panelX + TEXT_START_X;

		int badgeColor = withAlpha(accentBri, alpha * 0.85F);
		int badgeY = panelY + 10;
		gfx.m_280614_(font, Component.m_237113_("STAGE UNLOCKED"), textX, badgeY, badgeColor, false);

		int dividerY = badgeY + font.f_92710_ + 3;
		gfx.m_280509_(textX, dividerY,
			panelX + panelWidth - PANEL_H_PAD, dividerY + 1,
			withAlpha(accent, alpha * 0.18F));

		int nameY = dividerY + 4;
		gfx.m_280168_().m_85836_();
		gfx.m_280168_().m_85841_(nameScale, nameScale, 1.0F);
		// The pose is already scaled by 1.12, so coordinates are divided back; integer truncation
		// can shift text by under a pixel, e.g. 100 becomes 89, drawn at 99.68.
		int scaledNameX = (int)(textX / nameScale);
		int scaledNameY = (int)(nameY / nameScale);

		gfx.m_280056_(font, notification.displayName(), scaledNameX + 1, scaledNameY + 1,
			withAlpha(0x000000, alpha * 0.45F), false);
		gfx.m_280056_(font, notification.displayName(), scaledNameX, scaledNameY,
			withAlpha(0xF5F5F5, alpha), false);
		gfx.m_280168_().m_85849_();

		if (hasDesc) {
			// Starts below the scaled name height plus 5 px; the 10 px line step matches the 10 px
			// per line in panelHeight.
			int descY = nameY + (int)(font.f_92710_ * nameScale) + 5;
			int descColor = withAlpha(blend(0xB0B0C5, accent, 0.15F), alpha * 0.88F);
			for (FormattedCharSequence line : descWrapped) {
				gfx.m_280649_(font, line, textX, descY, descColor, false);
				descY += 10;
			}
		}

		gfx.m_280168_().m_85849_();
	}

	private static void advanceQueue() {
		active = QUEUE.poll();
		startTime = active != null ? System.currentTimeMillis() : 0L;
	}

	/**
	 * Linear fade-in over the first 350 ms and fade-out over the last 500 ms; with total 5000,
	 * elapsed 4750 gives 250 / 500 = 0.5. When both windows overlap on a short duration, fade-in
	 * wins.
	 */
	private static float computeAlpha(long elapsed, int totalDuration) {
		if (elapsed < FADE_IN_MS) {
			return Math.min(1.0F, elapsed / (float) FADE_IN_MS);
		}
		if (elapsed > totalDuration - FADE_OUT_MS) {
			return Math.max(0.0F, (totalDuration - elapsed) / (float) FADE_OUT_MS);
		}
		return 1.0F;
	}

	private static float easeOutExpo(float t) {
		float clamped = Math.max(0.0F, Math.min(1.0F, t));
		// t = 0.5 gives 1 - 2^-5 = 0.96875; t = 1 is special-cased because the formula would give
		// about 0.999.
		return clamped == 1.0F ? 1.0F : 1.0F - (float) Math.pow(2.0D, -10.0F * clamped);
	}

	private static String sanitize(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Any exception, null location or null registry result yields the empty stack, never an
	 * exception to the caller.
	 */
	private static ItemStack resolveIconStack(String id) {
		if (id == null || id.isBlank()) {
			return ItemStack.f_41583_;
		}
		try {
			ResourceLocation loc = ResourceLocation.m_135820_(id);
			if (loc == null) {
				return ItemStack.f_41583_;
			}
			Item item = ForgeRegistries.ITEMS.getValue(loc);
			if (item == null) {
				return ItemStack.f_41583_;
			}
			return new ItemStack(item);
		} catch (Exception ignored) {
			return ItemStack.f_41583_;
		}
	}

	private static int parseAccentColor(String hex) {
		if (hex == null || hex.isBlank()) {
			return DEFAULT_ACCENT;
		}
		// Every '#' is removed, so both "#FF8800" and "FF8800" parse to 0xFF8800; other lengths
		// use the default.
		String normalized = hex.trim().replace("#", "");
		if (normalized.length() != 6) {
			return DEFAULT_ACCENT;
		}
		try {
			return Integer.parseInt(normalized, 16);
		} catch (NumberFormatException ignored) {
			return DEFAULT_ACCENT;
		}
	}

	/**
	 * Scales each channel and drops alpha; 0x5BBFFF at 0.55 gives 50, 105, 140, i.e. 0x32698C.
	 */
	private static int darken(int color, float factor) {
		int r = (int)(((color >> 16) & 0xFF) * factor);
		int g = (int)(((color >> 8) & 0xFF) * factor);
		int b = (int)((color & 0xFF) * factor);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Per-channel linear mix with t clamped to [0, 1]: t = 0 returns a, t = 1 returns b, and
	 * blend(0x000000, 0xFFFFFF, 0.30) gives 0x4C4C4C.
	 */
	private static int blend(int a, int b, float t) {
		float clamped = Math.max(0.0F, Math.min(1.0F, t));
		int r = (int)(((a >> 16) & 0xFF) + ((((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * clamped));
		int g = (int)(((a >> 8) & 0xFF) + ((((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * clamped));
		int bl = (int)((a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * clamped));
		return (r << 16) | (g << 8) | bl;
	}

	/**
	 * Replaces the top byte; alpha is clamped to 0..255, so 0.5 becomes 127, written as 0x7F.
	 */
	private static int withAlpha(int rgb, float alpha) {
		int a = Math.max(0, Math.min(255, (int)(alpha * 255.0F)));
		return (a << 24) | (rgb & 0x00FFFFFF);
	}

	private record StageUnlockNotification(String displayName, String description, ItemStack iconStack, int accentColor, int durationMs) {
	}
}
