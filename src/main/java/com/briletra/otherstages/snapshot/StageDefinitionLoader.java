/*
 * Turns a directory of per-stage folders into StageDefinition objects plus a list of load
 * diagnostics. loadAllStages lists the immediate subfolders, sorts them by name and passes each to
 * loadSingleStage. That method needs stage_info.json to create the definition, then lets each
 * optional blocked_*.json file and progression.json add to the same mutable StageDefinition. An
 * exception anywhere inside one stage drops that whole stage and becomes a single error
 * diagnostic, so the other stages still load. Every file is read through loadJsonFile, and
 * identifier strings go through parseResourceLocation.
 */
package com.briletra.otherstages.snapshot;

import com.briletra.otherstages.data.BlockedItem;
import com.briletra.otherstages.data.BlockedVillagerTrade;
import com.briletra.otherstages.data.StageDefinition;
import com.briletra.otherstages.integration.quest.QuestModManager;
import com.briletra.otherstages.progression.ProgressionCondition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

public final class StageDefinitionLoader {
	/**
	 * Used only by convertJsonToNbt to turn an "nbt" JSON element back into text; pretty printing
	 * means that text has line breaks and indentation.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private StageDefinitionLoader() {
	}

	/**
	 * The returned map keeps insertion order, which is the sorted folder order; the diagnostics
	 * are copied into an immutable list.
	 */
	public static StageDefinitionLoadResult loadAllStages(Path stagesDir) {
		List<LoadDiagnostic> diagnostics = new ArrayList<>();
		Map<String, StageDefinition> stagesByName = new LinkedHashMap<>();

		// A missing root folder gives an empty map with exactly one error, and nothing else is
		// attempted.
		if (!Files.exists(stagesDir)) {
			diagnostics.add(LoadDiagnostic.error(stagesDir.toString(), "Stages directory does not exist"));
			return new StageDefinitionLoadResult(Map.of(), List.copyOf(diagnostics));
		}

		List<Path> stageDirectories = new ArrayList<>();
		// The filter keeps only subfolders, so plain files placed directly in the stages folder
		// are ignored.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(stagesDir, Files::isDirectory)) {
			for (Path stageDir : stream) {
				stageDirectories.add(stageDir);
			}
		} catch (IOException exception) {
			diagnostics.add(LoadDiagnostic.error(stagesDir.toString(), "Failed to enumerate stage directories: " + exception.getMessage()));
			return new StageDefinitionLoadResult(Map.of(), List.copyOf(diagnostics));
		}
		// DirectoryStream gives no fixed order, so sorting by folder name makes load order
		// repeatable; for example "b_end" and "a_start" are processed as a_start, then b_end.
		stageDirectories.sort(Comparator.comparing(path -> path.getFileName().toString()));

		for (Path stageDir : stageDirectories) {
			Optional<StageDefinition> stage = loadSingleStage(stageDir, diagnostics);
			if (stage.isEmpty()) {
				continue;
			}
			StageDefinition definition = stage.get();
			// On a repeated name the later definition in sorted order replaces the earlier one in
			// the map, and an error naming the stage is recorded.
			StageDefinition previous = stagesByName.put(definition.getName(), definition);
			if (previous != null) {
				diagnostics.add(LoadDiagnostic.error(definition.getName(), "Duplicate stage name"));
			}
		}

		return new StageDefinitionLoadResult(Collections.unmodifiableMap(stagesByName), List.copyOf(diagnostics));
	}

	/**
	 * stage_info.json is read first because it creates the object that every later loader adds to.
	 * If any later file fails, the partly filled definition is discarded as well.
	 */
	private static Optional<StageDefinition> loadSingleStage(Path stageDir, List<LoadDiagnostic> diagnostics) {
		String stageName = stageDir.getFileName().toString();
		try {
			Path stageInfoPath = stageDir.resolve("stage_info.json");
			if (!Files.exists(stageInfoPath)) {
				diagnostics.add(LoadDiagnostic.error(stageName, "Missing stage_info.json"));
				return Optional.empty();
			}

			StageDefinition stage = loadStageInfo(stageInfoPath, stageName);
			loadBlockedItems(stageDir.resolve("blocked_items.json"), stage);
			loadBlockedMobs(stageDir.resolve("blocked_mobs.json"), stage);
			loadBlockedStructures(stageDir.resolve("blocked_structures.json"), stage);
			loadBlockedDimensions(stageDir.resolve("blocked_dimensions.json"), stage);
			loadBlockedBiomes(stageDir.resolve("blocked_biomes.json"), stage);
			loadBlockedLoot(stageDir.resolve("blocked_loot.json"), stage);
			loadBlockedVillagerTrades(stageDir.resolve("blocked_villager_trades.json"), stage);
			loadProgression(stageDir.resolve("progression.json"), stage);
			return Optional.of(stage);
		} catch (Exception exception) {
			diagnostics.add(LoadDiagnostic.error(stageName, "Failed to load stage: " + exception.getMessage()));
			return Optional.empty();
		}
	}

	/**
	 * The stage name is always the folder name; any optional field that is absent keeps whatever
	 * default StageDefinition has.
	 */
	private static StageDefinition loadStageInfo(Path stageInfoPath, String stageName) throws IOException {
		JsonObject json = loadJsonFile(stageInfoPath);
		StageDefinition stage = new StageDefinition(stageName);

		if (json.has("display_name")) {
			stage.setDisplayName(json.get("display_name").getAsString());
		} else {
			// Without an explicit display name, one is built from the folder name.
			stage.setDisplayName(formatStageName(stageName));
		}
		if (json.has("description")) {
			stage.setDescription(json.get("description").getAsString());
		}
		if (json.has("color")) {
			stage.setColor(json.get("color").getAsString());
		}
		if (json.has("icon")) {
			stage.setIcon(parseResourceLocation(json.get("icon").getAsString()));
		}
		if (json.has("order")) {
			stage.setOrder(json.get("order").getAsInt());
		}

		return stage;
	}

	/**
	 * Splits on underscores, drops empty pieces and capitalises each word. For example,
	 * "iron_age__extra" splits into "iron", "age", "" and "extra", and becomes "Iron Age Extra";
	 * "NETHER" becomes "Nether".
	 */
	private static String formatStageName(String stageName) {
		return Arrays.stream(stageName.split("_"))
				.filter(word -> !word.isBlank())
				.map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1).toLowerCase(Locale.ROOT))
				.collect(Collectors.joining(" "));
	}

	/**
	 * Every section of this file is optional; if the file is missing, the stage blocks no items
	 * from it.
	 */
	private static void loadBlockedItems(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);

		if (json.has("blocked_items")) {
			JsonArray items = json.getAsJsonArray("blocked_items");
			for (JsonElement element : items) {
				JsonObject itemObj = element.getAsJsonObject();
				// "item" is required; an entry without it throws, and so the whole stage fails to
				// load.
				ResourceLocation itemId = parseResourceLocation(itemObj.get("item").getAsString());
				CompoundTag nbtPattern = null;

				if (itemObj.has("nbt")) {
					JsonElement nbtElement = itemObj.get("nbt");
					// The JSON value is written back out as JSON text and handed to
					// TagParser.m_129359_. Any exception from that call is rethrown with the item
					// id, so the diagnostic names the offending entry.
					String nbtString = convertJsonToNbt(nbtElement);
					try {
						nbtPattern = TagParser.m_129359_(nbtString);
					} catch (Exception exception) {
						throw new IllegalArgumentException("Invalid NBT for item " + itemId + ": " + exception.getMessage(), exception);
					}
				}

				// exact_match defaults to false when it is absent.
				boolean exactMatch = itemObj.has("exact_match") && itemObj.get("exact_match").getAsBoolean();
				stage.addBlockedItem(new BlockedItem(itemId, nbtPattern, exactMatch));
			}
		}

		if (json.has("blocked_namespaces")) {
			JsonArray namespaces = json.getAsJsonArray("blocked_namespaces");
			for (JsonElement element : namespaces) {
				// Namespaces are trimmed and lowercased, and blank ones are dropped; for example "
				// MyMod " is stored as "mymod".
				String namespace = element.getAsString().trim().toLowerCase(Locale.ROOT);
				if (!namespace.isEmpty()) {
					stage.addBlockedNamespace(namespace);
				}
			}
		}

		// Only one array is read: "blocked_tags" wins when both keys are present, and "tagList" is
		// used only when it is the sole one.
		if (json.has("blocked_tags") || json.has("tagList")) {
			JsonArray tags = json.has("blocked_tags")
					? json.getAsJsonArray("blocked_tags")
					: json.getAsJsonArray("tagList");
			for (JsonElement element : tags) {
				stage.addBlockedTag(parseResourceLocation(element.getAsString()));
			}
		}

		if (json.has("blocked_recipes")) {
			JsonArray recipes = json.getAsJsonArray("blocked_recipes");
			for (JsonElement element : recipes) {
				stage.addBlockedRecipe(parseResourceLocation(element.getAsString()));
			}
		}

		// Class and package names stay raw strings and are not parsed as resource locations.
		if (json.has("blocked_menu_classes")) {
			JsonArray menuClasses = json.getAsJsonArray("blocked_menu_classes");
			for (JsonElement element : menuClasses) {
				stage.addBlockedMenuClass(element.getAsString());
			}
		}

		if (json.has("blocked_menu_packages")) {
			JsonArray menuPackages = json.getAsJsonArray("blocked_menu_packages");
			for (JsonElement element : menuPackages) {
				stage.addBlockedMenuPackage(element.getAsString());
			}
		}

		if (json.has("blocked_menu_types")) {
			JsonArray menuTypes = json.getAsJsonArray("blocked_menu_types");
			for (JsonElement element : menuTypes) {
				stage.addBlockedMenuType(parseResourceLocation(element.getAsString()));
			}
		}

		if (json.has("blocked_block_ids")) {
			JsonArray blockIds = json.getAsJsonArray("blocked_block_ids");
			for (JsonElement element : blockIds) {
				stage.addBlockedBlockId(parseResourceLocation(element.getAsString()));
			}
		}

		if (json.has("blocked_block_classes")) {
			JsonArray blockClasses = json.getAsJsonArray("blocked_block_classes");
			for (JsonElement element : blockClasses) {
				stage.addBlockedBlockClass(element.getAsString());
			}
		}

		if (json.has("blocked_block_entity_classes")) {
			JsonArray blockEntityClasses = json.getAsJsonArray("blocked_block_entity_classes");
			for (JsonElement element : blockEntityClasses) {
				stage.addBlockedBlockEntityClass(element.getAsString());
			}
		}

		if (json.has("blocked_block_entity_packages")) {
			JsonArray blockEntityPackages = json.getAsJsonArray("blocked_block_entity_packages");
			for (JsonElement element : blockEntityPackages) {
				stage.addBlockedBlockEntityPackage(element.getAsString());
			}
		}
	}

	/**
	 * A missing file, or a file without "blocked_mobs", leaves the stage unchanged.
	 */
	private static void loadBlockedMobs(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);
		if (!json.has("blocked_mobs")) {
			return;
		}

		JsonArray mobs = json.getAsJsonArray("blocked_mobs");
		for (JsonElement element : mobs) {
			stage.addBlockedMob(parseResourceLocation(element.getAsString()));
		}
	}

	private static void loadBlockedStructures(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);

		// Entries here may use the "#" tag or "@" namespace prefix, which
		// loadBlockedStructureEntry sorts out.
		if (json.has("blocked_structures")) {
			JsonArray structures = json.getAsJsonArray("blocked_structures");
			for (JsonElement element : structures) {
				loadBlockedStructureEntry(stage, element.getAsString());
			}
		}

		if (json.has("blocked_structure_tags")) {
			JsonArray structureTags = json.getAsJsonArray("blocked_structure_tags");
			for (JsonElement element : structureTags) {
				stage.addBlockedStructureTag(parseResourceLocation(element.getAsString()));
			}
		}

		if (json.has("blocked_structure_namespaces")) {
			JsonArray namespaces = json.getAsJsonArray("blocked_structure_namespaces");
			for (JsonElement element : namespaces) {
				// Names in this list are stored exactly as written, with no trimming or prefix
				// handling.
				stage.addBlockedStructureNamespace(element.getAsString());
			}
		}
	}

	private static void loadBlockedDimensions(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);
		if (!json.has("blocked_dimensions")) {
			return;
		}

		JsonArray dimensions = json.getAsJsonArray("blocked_dimensions");
		for (JsonElement element : dimensions) {
			stage.addBlockedDimension(parseResourceLocation(element.getAsString()));
		}
	}

	private static void loadBlockedLoot(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);
		if (!json.has("blocked_loot")) {
			return;
		}

		JsonArray loot = json.getAsJsonArray("blocked_loot");
		for (JsonElement element : loot) {
			stage.addBlockedLoot(parseResourceLocation(element.getAsString()));
		}
	}

	private static void loadBlockedBiomes(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);

		if (json.has("blocked_biomes")) {
			JsonArray biomes = json.getAsJsonArray("blocked_biomes");
			for (JsonElement element : biomes) {
				// Entries may use the same "#" and "@" prefixes as structures;
				// loadBlockedBiomeEntry routes them.
				loadBlockedBiomeEntry(stage, element.getAsString());
			}
		}

		if (json.has("blocked_biome_tags")) {
			JsonArray biomeTags = json.getAsJsonArray("blocked_biome_tags");
			for (JsonElement element : biomeTags) {
				stage.addBlockedBiomeTag(parseResourceLocation(element.getAsString()));
			}
		}

		if (json.has("blocked_biome_namespaces")) {
			JsonArray namespaces = json.getAsJsonArray("blocked_biome_namespaces");
			for (JsonElement element : namespaces) {
				stage.addBlockedBiomeNamespace(element.getAsString());
			}
		}
	}

	/**
	 * Each entry produces one BlockedVillagerTrade holding an optional profession and an inclusive
	 * level range.
	 */
	private static void loadBlockedVillagerTrades(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);
		if (!json.has("blocked_villager_trades")) {
			return;
		}

		JsonArray blockedTrades = json.getAsJsonArray("blocked_villager_trades");
		for (JsonElement element : blockedTrades) {
			JsonObject tradeObj = element.getAsJsonObject();
			ResourceLocation professionId = null;
			// A missing, null, empty, "*" or "any" (in any case) profession leaves professionId
			// null instead of parsing an identifier.
			if (tradeObj.has("profession") && !tradeObj.get("profession").isJsonNull()) {
				String professionValue = tradeObj.get("profession").getAsString().trim();
				if (!professionValue.isEmpty() && !"*".equals(professionValue) && !"any".equalsIgnoreCase(professionValue)) {
					professionId = parseResourceLocation(professionValue);
				}
			}

			int minLevel;
			int maxLevel;
			// A single "level" value overrides min_level and max_level and pins both ends. Without
			// it, the range defaults to 1 through 5.
			if (tradeObj.has("level")) {
				minLevel = tradeObj.get("level").getAsInt();
				maxLevel = minLevel;
			} else {
				minLevel = tradeObj.has("min_level") ? tradeObj.get("min_level").getAsInt() : 1;
				maxLevel = tradeObj.has("max_level") ? tradeObj.get("max_level").getAsInt() : 5;
			}

			// Clamping makes the minimum at least 1 and the maximum at least the minimum. For
			// example, min_level 4 with max_level 2 becomes 4..4, and level -3 becomes 1..1.
			minLevel = Math.max(1, minLevel);
			maxLevel = Math.max(minLevel, maxLevel);

			stage.addBlockedVillagerTrade(new BlockedVillagerTrade(professionId, minLevel, maxLevel));
		}
	}

	private static void loadProgression(Path filePath, StageDefinition stage) throws IOException {
		if (!Files.exists(filePath)) {
			return;
		}

		JsonObject json = loadJsonFile(filePath);

		// unlock_conditions must be a JSON object; it is parsed recursively into one condition
		// tree.
		if (json.has("unlock_conditions")) {
			JsonObject conditionsJson = json.getAsJsonObject("unlock_conditions");
			ProgressionCondition condition = parseProgressionCondition(conditionsJson);
			stage.setUnlockCondition(condition);
		}

		// An explicit JSON null for next_stage is treated the same as a missing key.
		if (json.has("next_stage") && !json.get("next_stage").isJsonNull()) {
			stage.setNextStage(json.get("next_stage").getAsString());
		}
	}

	/**
	 * A recursive parser: "type" is matched case-insensitively, and "and"/"or" call this method
	 * again for each element of "conditions", each of which must be an object. An empty
	 * "conditions" array is accepted and gives a condition with an empty list.
	 */
	private static ProgressionCondition parseProgressionCondition(JsonObject json) {
		if (!json.has("type")) {
			throw new IllegalArgumentException("Progression condition missing 'type' field");
		}

		String type = json.get("type").getAsString();
		switch (type.toLowerCase(Locale.ROOT)) {
			case "and" -> {
				if (!json.has("conditions")) {
					throw new IllegalArgumentException("'and' condition missing 'conditions' array");
				}
				List<ProgressionCondition> andConditions = new ArrayList<>();
				JsonArray andArray = json.getAsJsonArray("conditions");
				for (JsonElement element : andArray) {
					andConditions.add(parseProgressionCondition(element.getAsJsonObject()));
				}
				return new ProgressionCondition.AndCondition(andConditions);
			}
			case "or" -> {
				if (!json.has("conditions")) {
					throw new IllegalArgumentException("'or' condition missing 'conditions' array");
				}
				List<ProgressionCondition> orConditions = new ArrayList<>();
				JsonArray orArray = json.getAsJsonArray("conditions");
				for (JsonElement element : orArray) {
					orConditions.add(parseProgressionCondition(element.getAsJsonObject()));
				}
				return new ProgressionCondition.OrCondition(orConditions);
			}
			case "advancement" -> {
				if (!json.has("advancement")) {
					throw new IllegalArgumentException("'advancement' condition missing 'advancement' field (ID)");
				}
				return new ProgressionCondition.AdvancementCondition(parseResourceLocation(json.get("advancement").getAsString()));
			}
			case "item_count" -> {
				if (!json.has("item")) {
					throw new IllegalArgumentException("'item_count' condition missing 'item' field");
				}
				if (!json.has("count")) {
					throw new IllegalArgumentException("'item_count' condition missing 'count' field");
				}
				ResourceLocation itemId = parseResourceLocation(json.get("item").getAsString());
				int count = json.get("count").getAsInt();
				// consume defaults to false.
				boolean consume = json.has("consume") && json.get("consume").getAsBoolean();
				return new ProgressionCondition.ItemCountCondition(itemId, count, consume);
			}
			case "experience" -> {
				if (!json.has("level")) {
					throw new IllegalArgumentException("'experience' condition missing 'level' field");
				}
				int level = json.get("level").getAsInt();
				boolean consumeLevels = json.has("consume") && json.get("consume").getAsBoolean();
				return new ProgressionCondition.ExperienceLevelCondition(level, consumeLevels);
			}
			case "dimension" -> {
				if (!json.has("dimension")) {
					throw new IllegalArgumentException("'dimension' condition missing 'dimension' field");
				}
				return new ProgressionCondition.DimensionCondition(parseResourceLocation(json.get("dimension").getAsString()));
			}
			case "kill_count" -> {
				if (!json.has("entity")) {
					throw new IllegalArgumentException("'kill_count' condition missing 'entity' field");
				}
				if (!json.has("count")) {
					throw new IllegalArgumentException("'kill_count' condition missing 'count' field");
				}
				ResourceLocation entityType = parseResourceLocation(json.get("entity").getAsString());
				int kills = json.get("count").getAsInt();
				return new ProgressionCondition.KillCountCondition(entityType, kills);
			}
			case "craft_count" -> {
				if (!json.has("item")) {
					throw new IllegalArgumentException("'craft_count' condition missing 'item' field");
				}
				if (!json.has("count")) {
					throw new IllegalArgumentException("'craft_count' condition missing 'count' field");
				}
				ResourceLocation craftItem = parseResourceLocation(json.get("item").getAsString());
				int crafts = json.get("count").getAsInt();
				return new ProgressionCondition.CraftCountCondition(craftItem, crafts);
			}
			// Both type spellings lead here. The mod-presence check runs before the field check,
			// so without the mod even an entry missing quest_id reports the missing mod.
			case "ftb_quest", "ftbquests_quest" -> {
				if (!QuestModManager.isFTBQuestsLoaded()) {
					throw new IllegalStateException("'ftb_quest' condition requires the 'ftbquests' mod to be installed");
				}
				if (!json.has("quest_id")) {
					throw new IllegalArgumentException("'ftb_quest' condition missing 'quest_id' field");
				}
				String questId = json.get("quest_id").getAsString();
				// label falls back to the quest id itself.
				String label = json.has("label") ? json.get("label").getAsString() : questId;
				return new ProgressionCondition.FTBQuestCondition(questId, label);
			}
			// The error message repeats the type exactly as written, before lowercasing.
			default -> throw new IllegalArgumentException("Unknown progression condition type: " + type);
		}
	}

	/**
	 * Reads as UTF-8. The top-level value must be a JSON object, because getAsJsonObject throws on
	 * anything else.
	 */
	private static JsonObject loadJsonFile(Path filePath) throws IOException {
		try (Reader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
			return com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	private static ResourceLocation parseResourceLocation(String value) {
		return ResourceLocation.parse(value);
	}

	private static void loadBlockedStructureEntry(StageDefinition stage, String rawValue) {
		if (rawValue == null) {
			return;
		}
		String value = rawValue.trim();
		if (value.isEmpty()) {
			return;
		}

		if (value.startsWith("#")) {
			stage.addBlockedStructureTag(parseResourceLocation(value.substring(1)));
			return;
		}
		if (value.startsWith("@")) {
			stage.addBlockedStructureNamespace(value.substring(1));
			return;
		}

		stage.addBlockedStructure(parseResourceLocation(value));
	}

	/**
	 * Follows the same routing as structure entries, adding to the biome tag, biome namespace and
	 * biome id sets instead.
	 */
	private static void loadBlockedBiomeEntry(StageDefinition stage, String rawValue) {
		if (rawValue == null) {
			return;
		}
		String value = rawValue.trim();
		if (value.isEmpty()) {
			return;
		}

		if (value.startsWith("#")) {
			stage.addBlockedBiomeTag(parseResourceLocation(value.substring(1)));
			return;
		}
		if (value.startsWith("@")) {
			stage.addBlockedBiomeNamespace(value.substring(1));
			return;
		}

		stage.addBlockedBiome(parseResourceLocation(value));
	}

	/**
	 * Returns the element serialised as JSON text, including quoted keys and pretty-print line
	 * breaks.
	 */
	private static String convertJsonToNbt(JsonElement element) {
		return GSON.toJson(element);
	}
}
