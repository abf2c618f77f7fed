/*
 * Models unlock requirements as a tree of conditions checked against a player: leaf conditions
 * test advancements, inventory item counts, experience levels, the current dimension, kill or
 * craft statistics and quest completion, and And/Or nodes combine them. Each node gives a plain
 * test (isSatisfied), a test-then-consume step (tryComplete) that removes items or levels only
 * where a leaf is set to consume, and display data: a hint state plus checklist text. getHintLines
 * walks the tree recursively and emits one pipe-separated string per line carrying state, indent
 * depth, line kind and text. Shared static helpers turn registry ids into readable names for that
 * text.
 */
package com.briletra.otherstages.progression;

import com.briletra.otherstages.integration.quest.QuestModManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Subclasses must supply isSatisfied and getDescription; without other overrides a node shows as
 * one TASK line that is either COMPLETE or MISSING, with its description as text.
 */
public abstract class ProgressionCondition {
	/**
	 * These prefixes are put only in front of TASK lines, chosen by iconFor from the line's state.
	 */
	private static final String DONE_PREFIX = "\u2714 ";
	private static final String PROGRESS_PREFIX = "~ ";
	private static final String MISSING_PREFIX = "X ";

	public abstract Component getDescription();

	/**
	 * None of the classes here override check, so it only tests; tryComplete is overridden by the
	 * item, level, And and Or conditions to also consume.
	 */
	public boolean check(Player player) {
		return this.isSatisfied(player);
	}

	public boolean tryComplete(Player player) {
		return this.isSatisfied(player);
	}

	public List<String> getHintLines(Player player) {
		// The tree starts at indent 0 with rootLevel true, which lets a top-level And list its
		// children without a group header.
		return this.buildHintLines(player, 0, true);
	}

	protected List<String> buildHintLines(Player player, int indentLevel, boolean rootLevel) {
		return List.of(encodeHintLine(this.getHintState(player), indentLevel, HintLineKind.TASK, this.getChecklistText(player).getString()));
	}

	protected HintState getHintState(Player player) {
		return this.isSatisfied(player) ? HintState.COMPLETE : HintState.MISSING;
	}

	protected Component getChecklistText(Player player) {
		return this.getDescription();
	}

	protected abstract boolean isSatisfied(Player player);

	/**
	 * No condition shown here returns NEUTRAL; iconFor gives it no prefix.
	 */
	protected enum HintState {
		COMPLETE,
		IN_PROGRESS,
		MISSING,
		NEUTRAL
	}

	private enum HintLineKind {
		TASK,
		GROUP,
		OPTION
	}

	/**
	 * With an empty list isSatisfied returns true, because the loop never runs.
	 */
	public static class AndCondition extends ProgressionCondition {
		private final List<ProgressionCondition> conditions;

		public AndCondition(List<ProgressionCondition> conditions) {
			// The list is copied, so later changes to the caller's list do not alter this
			// condition.
			this.conditions = new ArrayList<>(conditions);
		}

		@Override
		protected boolean isSatisfied(Player player) {
			for (ProgressionCondition condition : conditions)
				if (!condition.isSatisfied(player))
					return false;
			return true;
		}

		@Override
		public boolean tryComplete(Player player) {
			// Every child is tested before any consumes, yet a child can still fail below: And[5
			// iron consumed, 5 iron consumed] with 7 iron passes here (7 >= 5 twice), the first
			// takes 5, the second then sees 2 and fails.
			if (!this.isSatisfied(player))
				return false;
			// Keyed by reference, so each slot's stack object keeps its own saved amount even when
			// two stacks would be equal.
			Map<ItemStack, Integer> itemCounts = new IdentityHashMap<>();
			for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
				ItemStack stack = player.m_150109_().m_8020_(i);
				itemCounts.put(stack, stack.m_41613_());
			}
			// Saved because an ExperienceLevelCondition child may lower f_36078_ through m_6749_.
			int levels = player.f_36078_;
			for (ProgressionCondition condition : conditions)
				if (!condition.tryComplete(player)) {
					// A later part failed: give back what the earlier parts consumed
					itemCounts.forEach(ItemStack::m_41764_);
					player.f_36078_ = levels;
					return false;
				}
			return true;
		}

		@Override
		public Component getDescription() {
			// Produces the all_of text followed by the children's descriptions joined by ", ",
			// e.g. three children give prefix + "A, B, C".
			var result = Component.m_237115_("progression_condition.all_of");
			for (int i = 0; i < conditions.size(); i++) {
				result.m_7220_(conditions.get(i).getDescription());
				if (i < conditions.size() - 1) {
					result.m_130946_(", ");
				}
			}
			return result;
		}

		@Override
		protected HintState getHintState(Player player) {
			boolean hasProgress = false;
			for (ProgressionCondition condition : conditions) {
				HintState childState = condition.getHintState(player);
				if (childState != HintState.COMPLETE) {
					if (childState == HintState.IN_PROGRESS)
						hasProgress = true;
					if (childState == HintState.MISSING && hasProgress)
						return HintState.IN_PROGRESS;
				}
			}
			boolean allComplete = true;
			boolean anyComplete = false;
			for (ProgressionCondition condition : conditions) {
				HintState state = condition.getHintState(player);
				if (state == HintState.COMPLETE) {
					anyComplete = true;
				} else {
					allComplete = false;
				}
			}
			// An empty list leaves allComplete true, so it reports COMPLETE, matching isSatisfied.
			if (allComplete)
				return HintState.COMPLETE;
			return (!hasProgress && !anyComplete) ? HintState.MISSING : HintState.IN_PROGRESS;
		}

		@Override
		protected Component getChecklistText(Player player) {
			return Component.m_237115_("progression_condition.all_of");
		}

		@Override
		protected List<String> buildHintLines(Player player, int indentLevel, boolean rootLevel) {
			if (conditions.isEmpty())
				return List.of();
			List<String> lines = new ArrayList<>();
			// A header line is added only when nested and with two or more children; its children
			// are then indented one level deeper, otherwise they share this node's indent.
			boolean showGroupHeader = !rootLevel && conditions.size() > 1;
			int childIndent = showGroupHeader ? indentLevel + 1 : indentLevel;
			if (showGroupHeader) {
				lines.add(encodeHintLine(this.getHintState(player), indentLevel, HintLineKind.GROUP, Component.m_237115_("progression_condition.complete_all_of_these").getString()));
			}
			for (ProgressionCondition condition : conditions)
				lines.addAll(condition.buildHintLines(player, childIndent, false));
			return lines;
		}
	}

	/**
	 * With an empty list isSatisfied and tryComplete both return false.
	 */
	public static class OrCondition extends ProgressionCondition {
		private final List<ProgressionCondition> conditions;

		public OrCondition(List<ProgressionCondition> conditions) {
			this.conditions = new ArrayList<>(conditions);
		}

		@Override
		protected boolean isSatisfied(Player player) {
			for (ProgressionCondition condition : conditions)
				if (condition.isSatisfied(player))
					return true;
			return false;
		}

		@Override
		public boolean tryComplete(Player player) {
			// Only the first satisfied option in list order is completed, and its result is
			// returned; later options are not touched even when they also pass.
			for (ProgressionCondition condition : conditions)
				if (condition.isSatisfied(player))
					return condition.tryComplete(player);
			return false;
		}

		@Override
		public Component getDescription() {
			// Children are joined by the literal " OR ", which is not taken from the translation
			// keys.
			var result = Component.m_237115_("progression_condition.any_of");
			for (int i = 0; i < conditions.size(); i++) {
				result.m_7220_(conditions.get(i).getDescription());
				if (i < conditions.size() - 1) {
					result.m_130946_(" OR ");
				}
			}
			return result;
		}

		@Override
		protected HintState getHintState(Player player) {
			boolean anyProgress = false;
			for (ProgressionCondition condition : conditions) {
				HintState state = condition.getHintState(player);
				if (state == HintState.COMPLETE)
					return HintState.COMPLETE;
				if (state == HintState.IN_PROGRESS)
					anyProgress = true;
			}
			return anyProgress ? HintState.IN_PROGRESS : HintState.MISSING;
		}

		@Override
		protected Component getChecklistText(Player player) {
			return Component.m_237115_("progression_condition.any_of");
		}

		@Override
		protected List<String> buildHintLines(Player player, int indentLevel, boolean rootLevel) {
			if (conditions.isEmpty())
				return List.of();
			// A single option replaces the wrapper entirely and keeps the caller's rootLevel, so a
			// lone And at the root still omits its header.
			if (conditions.size() == 1)
				return conditions.get(0).buildHintLines(player, indentLevel, rootLevel);
			List<String> lines = new ArrayList<>();
			// Once an option is satisfied, the group shows the completed wording and lists only
			// that option's lines, one level deeper.
			ProgressionCondition completedOption = this.findCompletedOption(player);
			boolean hasCompletedOption = completedOption != null;
			String groupTranslationKey = hasCompletedOption ? "progression_condition.alternative_requirement_completed" : "progression_condition.choose_one_option";
			// The option count is passed as the translation argument for both group keys.
			lines.add(encodeHintLine(this.getHintState(player), indentLevel, HintLineKind.GROUP, Component.m_237110_(groupTranslationKey, conditions.size()).getString()));
			if (hasCompletedOption) {
				lines.addAll(completedOption.buildHintLines(player, indentLevel + 1, false));
				return lines;
			}
			for (int index = 0; index < conditions.size(); index++) {
				ProgressionCondition condition = conditions.get(index);
				// Labels are 1-based (index 0 shows as option 1); the OPTION line carries that
				// option's own state but, being no TASK, gets no prefix.
				lines.add(encodeHintLine(condition.getHintState(player), indentLevel, HintLineKind.OPTION, Component.m_237110_("progression_condition.option_label", (index + 1)).getString()));
				lines.addAll(condition.buildHintLines(player, indentLevel + 1, false));
			}
			return lines;
		}

		/**
		 * Uses the same first-match order as tryComplete, so the option shown as completed is the
		 * one tryComplete would run.
		 */
		private ProgressionCondition findCompletedOption(Player player) {
			for (ProgressionCondition condition : conditions)
				if (condition.isSatisfied(player))
					return condition;
			return null;
		}
	}

	/**
	 * Only a ServerPlayer can pass; any other Player, or an id the lookup does not find, gives
	 * false.
	 */
	public static class AdvancementCondition extends ProgressionCondition {
		private final ResourceLocation advancement;

		public AdvancementCondition(ResourceLocation advancement) {
			this.advancement = advancement;
		}

		@Override
		protected boolean isSatisfied(Player player) {
			if (player instanceof ServerPlayer serverPlayer) {
				Advancement adv = serverPlayer.f_8924_.m_129889_().m_136041_(this.advancement);
				if (adv == null)
					return false;

				return serverPlayer.m_8960_().m_135996_(adv).m_8193_();
			}
			return false;
		}

		@Override
		protected HintState getHintState(Player player) {
			// A single-part advancement is never IN_PROGRESS. The code takes m_8220_'s count as
			// completed and adds m_8219_'s for the total, so 1 of 3 gives IN_PROGRESS and 0 of 3
			// gives MISSING.
			AdvancementProgress progress = this.getProgress(player);
			if (progress == null)
				return HintState.MISSING;
			if (progress.m_8193_())
				return HintState.COMPLETE;
			int completed = countIterable(progress.m_8220_());
			int totalCriteria = countIterable(progress.m_8219_()) + completed;
			return totalCriteria > 1 && completed > 0 ? HintState.IN_PROGRESS : HintState.MISSING;
		}

		@Override
		protected Component getChecklistText(Player player) {
			AdvancementProgress progress = this.getProgress(player);
			if (progress == null)
				return this.getDescription();
			int completed = countIterable(progress.m_8220_());
			int total = completed + countIterable(progress.m_8219_());
			// Progress text such as "2 of 5" is used only while unfinished with a total above 1;
			// otherwise the plain description is shown.
			if (!progress.m_8193_() && total > 1)
				return Component.m_237110_("progression_condition.advancement_progress", ProgressionCondition.formatResourceName(this.advancement), completed, total);
			return this.getDescription();
		}

		@Override
		public Component getDescription() {
			return Component.m_237110_("progression_condition.advancement", ProgressionCondition.formatResourceName(this.advancement));
		}

		/**
		 * Returns null for a non-server player or an unknown id; both callers then fall back to
		 * MISSING or the plain description.
		 */
		private AdvancementProgress getProgress(Player player) {
			if (player instanceof ServerPlayer serverPlayer) {
				Advancement adv = serverPlayer.f_8924_.m_129889_().m_136041_(this.advancement);
				if (adv == null)
					return null;
				return serverPlayer.m_8960_().m_135996_(adv);
			}
			return null;
		}
	}

	/**
	 * The count sums every inventory slot holding the item, across as many stacks as it takes.
	 */
	public static class ItemCountCondition extends ProgressionCondition {
		private final ResourceLocation itemId;
		private final int requiredCount;
		private final boolean consumeItems;

		public ItemCountCondition(ResourceLocation itemId, int requiredCount, boolean consumeItems) {
			this.itemId = itemId;
			this.requiredCount = requiredCount;
			this.consumeItems = consumeItems;
		}

		@Override
		protected boolean isSatisfied(Player player) {
			return this.getCurrentItemCount(player) >= this.requiredCount;
		}

		@Override
		public boolean tryComplete(Player player) {
			if (!this.isSatisfied(player))
				return false;

			if (this.consumeItems) {
				Item item = ForgeRegistries.ITEMS.getValue(this.itemId);
				if (item == null)
					return false;

				// Slots are drained in index order: with 10 required and stacks of 4 and 8, the
				// first loses 4 and the second 6, leaving 2.
				int remaining = this.requiredCount;
				for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
					ItemStack stack = player.m_150109_().m_8020_(i);
					// Once remaining reaches 0 no more is removed, though the loop still visits
					// the rest of the slots.
					if (stack.m_41720_() == item && remaining > 0) {
						int toRemove = Math.min(remaining, stack.m_41613_());
						stack.m_41774_(toRemove);
						remaining -= toRemove;
					}
				}
			}
			return true;
		}

		@Override
		protected HintState getHintState(Player player) {
			int currentCount = this.getCurrentItemCount(player);
			if (currentCount >= this.requiredCount)
				return HintState.COMPLETE;
			// Any amount between 1 and one below the requirement shows as IN_PROGRESS.
			return currentCount > 0 ? HintState.IN_PROGRESS : HintState.MISSING;
		}

		@Override
		protected Component getChecklistText(Player player) {
			int currentCount = this.getCurrentItemCount(player);
			MutableComponent desc = Component.m_237110_("progression_condition.item_count_progress", ProgressionCondition.resolveItemName(this.itemId), currentCount, this.requiredCount);
			// The consumed suffix is appended so the checklist shows that completing takes the
			// items away.
			if (this.consumeItems)
				desc.m_7220_(Component.m_237115_("progression_condition.item_count_consumed"));
			return desc;
		}

		@Override
		public Component getDescription() {
			MutableComponent desc = Component.m_237110_("progression_condition.item_count", this.requiredCount, ProgressionCondition.resolveItemName(this.itemId));
			if (this.consumeItems)
				desc.m_7220_(Component.m_237115_("progression_condition.item_count_consumed"));
			return desc;
		}

		private int getCurrentItemCount(Player player) {
			Item item = ForgeRegistries.ITEMS.getValue(this.itemId);
			// An id missing from the registry counts as zero items.
			if (item == null)
				return 0;
			int totalCount = 0;
			for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
				ItemStack stack = player.m_150109_().m_8020_(i);
				if (stack.m_41720_() == item) {
					totalCount += stack.m_41613_();
				}
			}
			return totalCount;
		}
	}

	public static class ExperienceLevelCondition extends ProgressionCondition {
		private final int requiredLevel;
		private final boolean consumeLevels;

		public ExperienceLevelCondition(int requiredLevel, boolean consumeLevels) {
			this.requiredLevel = requiredLevel;
			this.consumeLevels = consumeLevels;
		}

		@Override
		protected boolean isSatisfied(Player player) {
			// Compares the player's f_36078_ value with the required level.
			return player.f_36078_ >= this.requiredLevel;
		}

		@Override
		public boolean tryComplete(Player player) {
			if (!this.isSatisfied(player))
				return false;
			// Levels are taken by passing the negated requirement to m_6749_.
			if (this.consumeLevels)
				player.m_6749_(-this.requiredLevel);
			return true;
		}

		@Override
		protected HintState getHintState(Player player) {
			if (player.f_36078_ >= this.requiredLevel)
				return HintState.COMPLETE;
			// Any level above 0 that is still short of the requirement shows as IN_PROGRESS.
			return player.f_36078_ > 0 ? HintState.IN_PROGRESS : HintState.MISSING;
		}

		@Override
		protected Component getChecklistText(Player player) {
			// The translation gets three arguments in this order: required level, current
			// f_36078_, required level again.
			MutableComponent desc = Component.m_237110_("progression_condition.xp_level_progress", this.requiredLevel, player.f_36078_, this.requiredLevel);
			if (this.consumeLevels)
				desc.m_7220_(Component.m_237115_("progression_condition.xp_level_consumed"));
			return desc;
		}

		@Override
		public Component getDescription() {
			MutableComponent desc = Component.m_237110_("progression_condition.xp_level", this.requiredLevel);
			if (this.consumeLevels)
				desc.m_7220_(Component.m_237115_("progression_condition.xp_level_consumed"));
			return desc;
		}
	}

	/**
	 * Works for any Player, not only server players; with no hint override it is shown as either
	 * COMPLETE or MISSING.
	 */
	public static class DimensionCondition extends ProgressionCondition {
		private final ResourceLocation dimension;

		public DimensionCondition(ResourceLocation dimension) {
			this.dimension = dimension;
		}

		@Override
		protected boolean isSatisfied(Player player) {
			ResourceLocation currentDim = player.m_9236_().m_46472_().m_135782_();
			// The current dimension id is compared by equals with the configured id.
			return currentDim.equals(this.dimension);
		}

		@Override
		public Component getDescription() {
			return Component.m_237110_("progression_condition.dimension", ProgressionCondition.formatResourceName(this.dimension));
		}
	}

	public static class KillCountCondition extends ProgressionCondition {
		private final ResourceLocation entityId;
		private final int requiredKills;

		public KillCountCondition(ResourceLocation entityId, int requiredKills) {
			this.entityId = entityId;
			this.requiredKills = requiredKills;
		}

		@Override
		protected boolean isSatisfied(Player player) {
			return this.getCurrentKills(player) >= this.requiredKills;
		}

		@Override
		protected HintState getHintState(Player player) {
			int kills = this.getCurrentKills(player);
			if (kills >= this.requiredKills)
				return HintState.COMPLETE;
			return kills > 0 ? HintState.IN_PROGRESS : HintState.MISSING;
		}

		@Override
		protected Component getChecklistText(Player player) {
			return Component.m_237110_("progression_condition.kill_count_progress", ProgressionCondition.resolveEntityName(this.entityId), this.getCurrentKills(player), this.requiredKills);
		}

		@Override
		public Component getDescription() {
			return Component.m_237110_("progression_condition.kill_count", this.requiredKills, ProgressionCondition.resolveEntityName(this.entityId));
		}

		/**
		 * Reads the player's statistic for the entity type; a non-server player or an unknown
		 * entity id reads 0, so any positive requirement stays unmet.
		 */
		private int getCurrentKills(Player player) {
			if (player instanceof ServerPlayer serverPlayer) {
				EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(this.entityId);
				if (entityType == null)
					return 0;
				return serverPlayer.m_8951_().m_13015_(Stats.f_12986_.m_12902_(entityType));
			}
			return 0;
		}
	}

	public static class CraftCountCondition extends ProgressionCondition {
		private final ResourceLocation itemId;
		private final int requiredCrafts;

		public CraftCountCondition(ResourceLocation itemId, int requiredCrafts) {
			this.itemId = itemId;
			this.requiredCrafts = requiredCrafts;
		}

		@Override
		protected boolean isSatisfied(Player player) {
			return this.getCurrentCrafts(player) >= this.requiredCrafts;
		}

		@Override
		protected HintState getHintState(Player player) {
			int crafts = this.getCurrentCrafts(player);
			if (crafts >= this.requiredCrafts)
				return HintState.COMPLETE;
			return crafts > 0 ? HintState.IN_PROGRESS : HintState.MISSING;
		}

		@Override
		protected Component getChecklistText(Player player) {
			return Component.m_237110_("progression_condition.craft_count_progress", ProgressionCondition.resolveItemName(this.itemId), this.getCurrentCrafts(player), this.requiredCrafts);
		}

		@Override
		public Component getDescription() {
			return Component.m_237110_("progression_condition.craft_count", this.requiredCrafts, ProgressionCondition.resolveItemName(this.itemId));
		}

		/**
		 * Same pattern as kill counts, but reading the item statistic through Stats.f_12981_.
		 */
		private int getCurrentCrafts(Player player) {
			if (player instanceof ServerPlayer serverPlayer) {
				Item item = ForgeRegistries.ITEMS.getValue(this.itemId);
				if (item == null)
					return 0;
				return serverPlayer.m_8951_().m_13015_(Stats.f_12981_.m_12902_(item));
			}
			return 0;
		}
	}

	public static class FTBQuestCondition extends ProgressionCondition {
		private final String questId;
		private final String label;

		public FTBQuestCondition(String questId, String label) {
			this.questId = questId;
			this.label = label;
		}

		/**
		 * The check is delegated to QuestModManager by quest id, while only the label appears in
		 * the description.
		 */
		@Override
		protected boolean isSatisfied(Player player) {
			return QuestModManager.isQuestCompleted(player, this.questId);
		}

		@Override
		public Component getDescription() {
			return Component.m_237110_("progression_condition.ftb_quest", this.label);
		}
	}

	private static String encodeHintLine(HintState state, int indentLevel, HintLineKind kind, String text) {
		// Builds "STATE|indent|KIND|prefix+text"; e.g. IN_PROGRESS, indent 2, TASK, "Kill 5" gives
		// "IN_PROGRESS|2|TASK|~ Kill 5". Negative indents are clamped to 0.
		return state.name() + "|" + Math.max(0, indentLevel) + "|" + kind.name() + "|" + iconFor(state, kind) + text;
	}

	private static String iconFor(HintState state, HintLineKind kind) {
		if (kind != HintLineKind.TASK)
			return "";
		return switch (state) {
			case COMPLETE -> DONE_PREFIX;
			case IN_PROGRESS -> PROGRESS_PREFIX;
			case MISSING -> MISSING_PREFIX;
			case NEUTRAL -> "";
		};
	}

	private static String resolveItemName(ResourceLocation itemId) {
		// The item's display name from m_41466_ is preferred; a missing item or blank name falls
		// back to the formatted id.
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item != null) {
			String displayName = item.m_41466_().getString();
			if (!displayName.isBlank()) {
				return displayName;
			}
		}
		return ProgressionCondition.formatResourceName(itemId);
	}

	private static String resolveEntityName(ResourceLocation entityId) {
		// Same fallback as for items, using the entity type's display name from m_20676_.
		var entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
		if (entityType != null) {
			String displayName = entityType.m_20676_().getString();
			if (!displayName.isBlank()) {
				return displayName;
			}
		}
		return ProgressionCondition.formatResourceName(entityId);
	}

	/**
	 * Turns the last path segment into title case: "minecraft:block/iron_ore" gives "Iron Ore";
	 * null gives "", and a blank path gives the full id string.
	 */
	private static String formatResourceName(ResourceLocation id) {
		if (id == null)
			return "";
		String path = id.m_135815_();
		if (path == null || path.isBlank())
			return id.toString();
		String leaf = path;
		int slashIndex = path.lastIndexOf('/');
		// A path ending in '/' has nothing after the slash, so the whole path is kept as the leaf.
		if (slashIndex >= 0 && slashIndex + 1 < path.length())
			leaf = path.substring(slashIndex + 1);
		StringBuilder humanized = new StringBuilder(leaf.length());
		int segmentStart = 0;
		// The loop runs one step past the end with a sentinel '_', so the last segment is flushed
		// like any other.
		for (int i = 0; i <= leaf.length(); i++) {
			boolean atEnd = i == leaf.length();
			char ch = atEnd ? '_' : leaf.charAt(i);
			if (atEnd || ch == '_' || ch == '-') {
				// Doubled or leading separators make empty segments, which are skipped, so "__a"
				// gives "A".
				if (i > segmentStart) {
					if (humanized.length() > 0)
						humanized.append(' ');
					humanized.append(capitalize(leaf.substring(segmentStart, i)));
				}
				segmentStart = i + 1;
			}
		}
		// A leaf made only of separators yields nothing, so the raw id string is returned instead.
		if (humanized.length() == 0)
			return id.toString();
		return humanized.toString();
	}

	private static String capitalize(String value) {
		if (value == null || value.isBlank())
			return "";
		if (value.length() == 1)
			return value.toUpperCase();
		// The rest of the word is lowercased, so "DRAGON" becomes "Dragon".
		return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
	}

	private static int countIterable(Iterable<?> iterable) {
		// Counts by walking the iterable, since only an Iterable is available here.
		int count = 0;
		for (Object ignored : iterable)
			count++;
		return count;
	}
}
