/*
 * Defines the mod's server settings as a Forge config spec built once in a static block, seeds and
 * loads the per-stage JSON folders, and moves an older global server config file into the world's
 * own server config. register() hands the spec to Forge as a SERVER config. Forge's load and
 * reload events reach onConfigLoad and onConfigReload, which first try the migration, otherwise
 * print a one-time legacy warning, and then log the current values. loadAllStages makes sure the
 * stage directories exist, writes three example stages on first run and passes parsing to
 * StageDefinitionLoader. The static legacyGlobalConfigWarningLogged flag is shared by the
 * migration and both warning paths, so each process logs at most one legacy warning.
 */
package com.briletra.otherstages.core;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.snapshot.LoadDiagnostic;
import com.briletra.otherstages.snapshot.StageDefinitionLoadResult;
import com.briletra.otherstages.snapshot.StageDefinitionLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Holds only static state and static methods; every config value below is a handle into the one
 * spec built in the static block.
 */
public class ConfigManager {
    /**
     * Shared builder for the whole spec; push and pop calls on it decide which TOML section each
     * later define lands in, so the order of steps in the static block shapes the file layout.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Used in three places: as the registered file name, to recognise this mod's ModConfig in
     * getActiveServerConfigPath, and to locate the legacy copy directly under the config
     * directory.
     */
    private static final String SERVER_CONFIG_FILE_NAME = "otherstages-server.toml";
    /**
     * Once true, both legacy warnings return early for the rest of the process; a successful
     * migration also sets it so no warning follows it.
     */
    private static boolean legacyGlobalConfigWarningLogged = false;
    /**
     * Raw value text as it appears in a freshly generated file, compared as exact strings against
     * readTomlAssignments output; string settings keep their TOML quotes, which is why the
     * starting stage is stored as "\"stone_age\"". warningDuration and
     * boundaryGhostBarrierRenderDistance are handled separately in isGeneratedDefaultValue, and
     * any key missing here counts as non-default.
     */
    private static final Map<String, String> GENERATED_SERVER_CONFIG_DEFAULTS = Map.ofEntries(
            Map.entry("enableStageMode", "true"),
            Map.entry("enableDebugLogging", "false"),
            Map.entry("defaultStartingStage", "\"stone_age\""),
            Map.entry("enableTooltips", "true"),
            Map.entry("enableWarnings", "true"),
            Map.entry("enableBoundaryGhostBarrier", "false"),
            Map.entry("boundaryGhostBarrierRenderDistance", "16"),
            Map.entry("teleportOnInvalidDimension", "true"),
            Map.entry("teleportOnInvalidBiome", "true"),
            Map.entry("enableBlockedZoneCollision", "true"),
            Map.entry("enableBiomeLocking", "true"),
            Map.entry("enableBiomeBarrier", "true"),
            Map.entry("enableStructureBarrier", "true"),
            Map.entry("enableMovementRecoveryWatchdog", "false"),
            Map.entry("allowCreativeBypass", "false"),
            Map.entry("allowSpectatorBypass", "false"),
            Map.entry("allowOperatorBypass", "false"),
            Map.entry("cacheSize", "1000")
    );

    /**
     * Assigned at the end of the static block, after every value below has been defined on
     * BUILDER.
     */
    public static final ForgeConfigSpec CONFIG;

    /**
     * Lower and upper bounds handed to defineInRange for the ghost barrier distance; the default
     * of 16 sits at the lower bound.
     */
    public static final int MIN_BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE = 16;
    public static final int MAX_BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE = 32;

    /**
     * Each handle reads the currently loaded server config through get(); isDebugLoggingEnabled
     * guards against that read failing, the other callers here do not.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_STAGE_MODE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_TOOLTIPS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WARNINGS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BOUNDARY_GHOST_BARRIER;
    public static final ForgeConfigSpec.IntValue BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE;
    public static final ForgeConfigSpec.IntValue WARNING_DURATION;
    public static final ForgeConfigSpec.BooleanValue TELEPORT_ON_INVALID_DIMENSION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BLOCKED_ZONE_COLLISION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BIOME_LOCKING;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BIOME_BARRIER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_STRUCTURE_BARRIER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MOVEMENT_RECOVERY_WATCHDOG;
    public static final ForgeConfigSpec.BooleanValue ALLOW_CREATIVE_BYPASS;
    public static final ForgeConfigSpec.BooleanValue ALLOW_SPECTATOR_BYPASS;
    public static final ForgeConfigSpec.BooleanValue ALLOW_OPERATOR_BYPASS;
    public static final ForgeConfigSpec.ConfigValue<String> DEFAULT_STARTING_STAGE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_DEBUG_LOGGING;

    // Performance Settings
    public static final ForgeConfigSpec.IntValue CACHE_SIZE;

    // Note: Block/item rules are configured via individual JSON files in stage folders
    // See ConfigManager.createExampleStages() for examples

    static {
        // Header comment placed at the top of the generated TOML file.
        BUILDER.comment("=== OtherStages Configuration ===");

        // Opens the General section; each push here is matched by a pop before the next section
        // starts, otherwise later keys would nest inside it.
        BUILDER.push("General");
        ENABLE_STAGE_MODE = BUILDER
                .comment("Enable the stage progression system")
                .define("enableStageMode", true);

        ENABLE_DEBUG_LOGGING = BUILDER
                .comment("Enable debug logging for troubleshooting")
                .define("enableDebugLogging", false);

        // Held as a bare string in memory, but written quoted in TOML, which is the form the
        // migration compares against.
        DEFAULT_STARTING_STAGE = BUILDER
                .comment("Default stage for new players")
                .define("defaultStartingStage", "stone_age");

        BUILDER.pop();

        BUILDER.push("User Interface");
        ENABLE_TOOLTIPS = BUILDER
                .comment("Show stage requirements in item tooltips")
                .define("enableTooltips", true);

        ENABLE_WARNINGS = BUILDER
                .comment("Show warning overlays when accessing blocked content")
                .define("enableWarnings", true);

        ENABLE_BOUNDARY_GHOST_BARRIER = BUILDER
                .comment("Render a client-side translucent world-border style surface at synchronized restriction boundaries. " +
                        "Does not affect enforcement.")
                .define("enableBoundaryGhostBarrier", false);

        // Accepts 16 to 32 blocks, for example 24 is allowed and 40 is outside the range.
        BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE = BUILDER
                .comment("Maximum distance in blocks at which the optional ghost barrier is synchronized and rendered.")
                .defineInRange("boundaryGhostBarrierRenderDistance", 16, MIN_BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE, MAX_BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE);

        // Accepts 0 to 30000 milliseconds with 0 as the default; the migration check also accepts
        // 5000 as a generated value for this key.
        WARNING_DURATION = BUILDER
                .comment("Duration of transient warning overlays in milliseconds.",
                        "Biome and structure zone warnings always remain visible until the player leaves the restricted zone.")
                .defineInRange("warningDuration", 0, 0, 30000);
        BUILDER.pop();

        BUILDER.push("Behavior");
        TELEPORT_ON_INVALID_DIMENSION = BUILDER
                .comment("Teleport players to safety if they're in a restricted dimension")
                .define("teleportOnInvalidDimension", true);

        ENABLE_BLOCKED_ZONE_COLLISION = BUILDER
                .comment("Physically prevent players from crossing into unauthorized biome and structure zones. Disable this to allow entry while keeping zone warnings active.")
                .define("enableBlockedZoneCollision", true);

        ENABLE_BIOME_LOCKING = BUILDER
                .comment("Enable stage-based biome restrictions")
                .define("enableBiomeLocking", true);

        ENABLE_BIOME_BARRIER = BUILDER
                .comment("Block access to restricted biomes with collision, similar to the world border")
                .define("enableBiomeBarrier", true);

        ENABLE_STRUCTURE_BARRIER = BUILDER
                .comment("Apply synthetic collision boundaries to restricted structures when blocked-zone collision is enabled.")
                .define("enableStructureBarrier", true);

        ENABLE_MOVEMENT_RECOVERY_WATCHDOG = BUILDER
                .comment("Recover players by teleporting them to the last safe position when ordinary movement leaves them inside a restricted zone. " +
                        "Disabled by default to avoid rubber-banding; login, respawn and dimension recovery remain active.")
                .define("enableMovementRecoveryWatchdog", false);

        ALLOW_CREATIVE_BYPASS = BUILDER
                .comment("Allow creative-mode players to bypass biome, structure, and dimension restrictions")
                .define("allowCreativeBypass", false);

        ALLOW_SPECTATOR_BYPASS = BUILDER
                .comment("Allow spectator-mode players to bypass biome, structure, and dimension restrictions")
                .define("allowSpectatorBypass", false);

        ALLOW_OPERATOR_BYPASS = BUILDER
                .comment("Allow server operators with permission level 2+ to bypass biome, structure, and dimension restrictions")
                .define("allowOperatorBypass", false);
        BUILDER.pop();

        BUILDER.push("Performance");
        // Accepts 100 to 5000 entries, default 1000.
        CACHE_SIZE = BUILDER
                .comment("Size of the stage checking cache")
                .defineInRange("cacheSize", 1000, 100, 5000);
        BUILDER.pop();

        // Builds the spec from everything defined above; the value handles only return data once
        // Forge has loaded a file against this spec.
        CONFIG = BUILDER.build();
    }

    public static void register() {
        // As a SERVER config, Forge loads it per world from the world's serverconfig folder, which
        // is the active path the migration later targets.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, CONFIG, SERVER_CONFIG_FILE_NAME);

        OtherStagesMod.LOGGER.debug("Configuration registered: {}", SERVER_CONFIG_FILE_NAME);
    }

    /**
     * Gets the configuration directory path
     */
    private static Path getConfigPath() {
        // Stage data lives in an otherstages folder inside Forge's config directory, separate from
        // the TOML server config.
        return FMLPaths.CONFIGDIR.get().resolve("otherstages");
    }

    /**
     * Gets the stages configuration directory
     */
    private static Path getStagesPath() {
        return getConfigPath().resolve("stages");
    }

    /**
     * Loads all stage configurations from file system
     */
    public static StageDefinitionLoadResult loadAllStages() {
        // Both directories are created only when missing. Examples are written only when the
        // stages directory itself did not exist, so deleting the example folders while keeping the
        // stages directory leaves them deleted.
        Path configPath = getConfigPath();
        Path stagesPath = getStagesPath();

        try {
            // Create config directory if it doesn't exist
            if (!Files.exists(configPath)) {
                Files.createDirectories(configPath);
                OtherStagesMod.LOGGER.info("OtherStages config directory created");
            }

            if (!Files.exists(stagesPath)) {
                Files.createDirectories(stagesPath);
                // Called after the directory exists; example-writing failures are logged inside
                // createExampleStages and never reach the catch below.
                createExampleStages();
                OtherStagesMod.LOGGER.debug("Example stage configurations created");
            }

            // Parsing, validation and diagnostics for each stage folder are left entirely to
            // StageDefinitionLoader.
            return StageDefinitionLoader.loadAllStages(stagesPath);

        } catch (IOException e) {
            OtherStagesMod.LOGGER.error("Failed to load stages configuration", e);
            // On a directory failure, callers still get a result: an empty stage map plus one
            // error diagnostic keyed by the stages path, instead of an exception.
            return new StageDefinitionLoadResult(Map.of(), List.of(
                    LoadDiagnostic.error(stagesPath.toString(), "Failed to prepare stage directory: " + e.getMessage()))
            );
        }
    }



    /**
     * Creates example stage configurations
     */
    private static void createExampleStages() {
        // Writes the stages in order stone, iron, diamond; an IOException in one stops the
        // remaining ones and is only logged, so a partial set of examples can be left on disk.
        try {
            // Create stone_age stage
            createStoneAgeExample();
            
            // Create iron_age stage  
            createIronAgeExample();
            
            // Create diamond_age stage
            createDiamondAgeExample();
            
        } catch (IOException e) {
            OtherStagesMod.LOGGER.error("Failed to create example stage configurations", e);
        }
    }

    /**
     * Writes stage_info.json, blocked_items.json and progression.json into stages/stone_age;
     * writeString creates or truncates each file using UTF-8.
     */
    private static void createStoneAgeExample() throws IOException {
        Path stoneAgePath = getStagesPath().resolve("stone_age");
        Files.createDirectories(stoneAgePath);

        // Stage info
        String stageInfo = """
        {
            "display_name": "Stone Age",
            "color": "#8B4513",
            "icon": "minecraft:stone_pickaxe",
            "order": 1
        }""";
        Files.writeString(stoneAgePath.resolve("stage_info.json"), stageInfo);

        // Blocked items
        String blockedItems = """
        {
            "blocked_items": [
                {"item": "minecraft:iron_pickaxe"},
                {"item": "minecraft:iron_axe"},
                {"item": "minecraft:iron_sword"},
                {"item": "minecraft:diamond_pickaxe"},
                {"item": "minecraft:diamond_axe"},
                {"item": "minecraft:diamond_sword"}
            ]
        }""";
        Files.writeString(stoneAgePath.resolve("blocked_items.json"), blockedItems);

        // Progression
        String progression = """
        {
            "next_stage": "iron_age"
        }""";
        Files.writeString(stoneAgePath.resolve("progression.json"), progression);
    }

    /**
     * Same three-file layout as the stone age example, with its own blocked item list.
     */
    private static void createIronAgeExample() throws IOException {
        Path ironAgePath = getStagesPath().resolve("iron_age");
        Files.createDirectories(ironAgePath);

        // Stage info
        String stageInfo = """
        {
            "display_name": "Iron Age",
            "color": "#C0C0C0",
            "icon": "minecraft:iron_pickaxe",
            "order": 2
        }""";
        Files.writeString(ironAgePath.resolve("stage_info.json"), stageInfo);

        // Blocked items
        String blockedItems = """
        {
            "blocked_items": [
                {"item": "minecraft:diamond_pickaxe"},
                {"item": "minecraft:diamond_axe"},
                {"item": "minecraft:diamond_sword"},
                {"item": "minecraft:netherite_pickaxe"},
                {"item": "minecraft:netherite_axe"},
                {"item": "minecraft:netherite_sword"}
            ]
        }""";
        Files.writeString(ironAgePath.resolve("blocked_items.json"), blockedItems);

        // Progression
        String progression = """
        {
            "unlock_conditions": {
                "type": "advancement",
                "advancement": "minecraft:story/smelt_iron"
            },
            "next_stage": "diamond_age"
        }""";
        Files.writeString(ironAgePath.resolve("progression.json"), progression);
    }

    /**
     * Writes only stage_info.json and progression.json, so this example stage has no
     * blocked_items.json.
     */
    private static void createDiamondAgeExample() throws IOException {
        Path diamondAgePath = getStagesPath().resolve("diamond_age");
        Files.createDirectories(diamondAgePath);

        // Stage info
        String stageInfo = """
        {
            "display_name": "Diamond Age",
            "color": "#00FFFF",
            "icon": "minecraft:diamond_pickaxe",
            "order": 3
        }""";
        Files.writeString(diamondAgePath.resolve("stage_info.json"), stageInfo);

        // Progression (final stage)
        String progression = """
        {
            "unlock_conditions": {
                "type": "advancement",
                "advancement": "minecraft:story/mine_diamond"
            },
            "next_stage": null
        }""";
        Files.writeString(diamondAgePath.resolve("progression.json"), progression);
    }

    /**
     * Validates configuration on load
     */
    public static void validateConfiguration() {
        // Only logs findings; nothing is changed or rejected, so startup continues whatever the
        // values are.
        OtherStagesMod.LOGGER.info("Validating configuration...");

        // Check if stage mode is enabled
        if (!ENABLE_STAGE_MODE.get()) {
            OtherStagesMod.LOGGER.warn("Stage mode is disabled - all restrictions will be bypassed");
        }

        // Check that the default starting stage is a known stage
        String defaultStage = DEFAULT_STARTING_STAGE.get();
        // An empty default stage skips the check. Otherwise the name is compared with whatever
        // StageManager.getAllStages() holds at call time, so stages have to be loaded before this
        // runs for a valid name to pass.
        if (!defaultStage.isEmpty() && !StageManager.getAllStages().contains(defaultStage)) {
            OtherStagesMod.LOGGER.error("Default starting stage '{}' does not exist!", defaultStage);
        }

        OtherStagesMod.LOGGER.debug("Configuration validation completed");
    }

    /**
     * Config loading/reloading event handler
     */
    public static void onConfigLoad(ModConfig modConfig) {
        OtherStagesMod.LOGGER.info("=== CONFIGURATION LOADED ===");
        // Migration runs before logging so the logged values already reflect a copied legacy file;
        // the generic warning is tried only when no migration happened.
        if (!migrateLegacyGlobalServerConfigIfNeeded(modConfig)) {
            warnIfLegacyGlobalServerConfigExists();
        }
        logConfigurationValues();
    }

    public static void onConfigReload(ModConfig modConfig) {
        OtherStagesMod.LOGGER.info("=== CONFIGURATION RELOADED ===");
        // Same sequence as onConfigLoad, so a reload can also trigger the migration if a legacy
        // file appears later.
        if (!migrateLegacyGlobalServerConfigIfNeeded(modConfig)) {
            warnIfLegacyGlobalServerConfigExists();
        }
        logConfigurationValues();
    }

    /**
     * Copies the legacy global server config into the active world's serverconfig
     * directory when that world config is still generated defaults.
     * If the active config already contains non-default values, migration is skipped to
     * avoid destructive overwrite.
     */
    private static boolean migrateLegacyGlobalServerConfigIfNeeded(ModConfig modConfig) {
        // Returns true only after the legacy file has been copied and reloaded. Every early exit
        // returns false, which makes the caller try the generic legacy warning.
        Path legacyGlobalServerConfig = getLegacyGlobalServerConfigPath();
        if (!Files.exists(legacyGlobalServerConfig)) {
            return false;
        }

        Path activeServerConfig = getActiveServerConfigPath(modConfig);
        if (activeServerConfig == null) {
            return false;
        }

        try {
            Path normalizedLegacy = legacyGlobalServerConfig.toAbsolutePath().normalize();
            Path normalizedActive = activeServerConfig.toAbsolutePath().normalize();
            // Stops the file from being copied onto itself when the active path resolves to the
            // same location as the legacy one.
            if (normalizedLegacy.equals(normalizedActive)) {
                return false;
            }

            // Already migrated: the world config holds every value of the legacy file
            if (Files.exists(activeServerConfig)
                    && readTomlAssignments(activeServerConfig).entrySet().containsAll(readTomlAssignments(legacyGlobalServerConfig).entrySet())) {
                // Compares key and value text, not sections: legacy {cacheSize=2000} against
                // active {cacheSize=2000, enableTooltips=true} counts as already migrated. The
                // flag stays unset, so a fresh process will still log the generic legacy warning.
                return false;
            }

            // Only a missing active file, or one holding nothing but generated defaults, may be
            // replaced; otherwise a one-time warning is logged and the flag set, so the generic
            // warning does not follow.
            if (Files.exists(activeServerConfig) && !isGeneratedDefaultServerConfig(activeServerConfig)) {
                warnLegacyGlobalConfigNotMigrated(legacyGlobalServerConfig, activeServerConfig);
                return false;
            }

            // The world's serverconfig directory may not exist yet when Forge reports the path.
            Files.createDirectories(activeServerConfig.getParent());
            if (Files.exists(activeServerConfig)) {
                // The generated file is kept under a backup name before it is replaced.
                Path backupPath = createGeneratedConfigBackup(activeServerConfig);
                OtherStagesMod.LOGGER.info("Backed up generated server config before legacy migration: {}", backupPath);
            }
            // Overwrites the active world file with the legacy contents as they are, comments
            // included.
            Files.copy(legacyGlobalServerConfig, activeServerConfig, StandardCopyOption.REPLACE_EXISTING);
            // Without this step the in-memory values would keep the generated defaults until the
            // next reload.
            reloadActiveServerConfigData(modConfig);
            legacyGlobalConfigWarningLogged = true;
            OtherStagesMod.LOGGER.info("Migrated legacy global server config from {} to {}. The world serverconfig now has priority.",
                    legacyGlobalServerConfig, activeServerConfig);
            return true;
        } catch (IOException exception) {
            // The flag is left unset, so the caller can still log the generic legacy warning after
            // this error.
            OtherStagesMod.LOGGER.error("Failed to migrate legacy global server config from {} to {}",
                    legacyGlobalServerConfig, activeServerConfig, exception);
            return false;
        }
    }

    private static Path getActiveServerConfigPath(ModConfig modConfig) {
        // Migration applies only to this mod's SERVER config under the expected file name; any
        // other ModConfig, or null, yields null and skips migration.
        if (modConfig == null || modConfig.getType() != ModConfig.Type.SERVER || !SERVER_CONFIG_FILE_NAME.equals(modConfig.getFileName())) {
            return null;
        }

        try {
            // A failure to resolve the path is logged and treated like a missing path instead of
            // aborting the load event.
            return modConfig.getFullPath();
        } catch (RuntimeException exception) {
            OtherStagesMod.LOGGER.warn("Could not resolve active server config path for migration", exception);
            return null;
        }
    }

    /**
     * Every assignment has to match a generated default; a file with no assignments at all, such
     * as one holding only comments or section headers, counts as generated.
     */
    private static boolean isGeneratedDefaultServerConfig(Path serverConfigPath) throws IOException {
        Map<String, String> assignments = readTomlAssignments(serverConfigPath);
        for (Map.Entry<String, String> assignment : assignments.entrySet()) {
            if (!isGeneratedDefaultValue(assignment.getKey(), assignment.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Line-based reading, not a full TOML parse: blank lines, # comments and [section] headers are
     * skipped, and sections are ignored, so keys are stored by bare name and a repeated key keeps
     * its last value. For example, "cacheSize = 1000 # size" gives key cacheSize with value 1000,
     * and defaultStartingStage = "stone_age" keeps the quotes in its value.
     */
    private static Map<String, String> readTomlAssignments(Path configPath) throws IOException {
        Map<String, String> assignments = new HashMap<>();
        for (String line : Files.readAllLines(configPath, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) {
                continue;
            }

            int separatorIndex = trimmed.indexOf('=');
            // Skips lines with no '=' or with '=' as the first character, since they have no key.
            if (separatorIndex <= 0) {
                continue;
            }

            String key = trimmed.substring(0, separatorIndex).trim();
            String value = trimmed.substring(separatorIndex + 1).trim();
            value = stripInlineComment(value).trim();
            assignments.put(key, value);
        }
        return assignments;
    }

    private static String stripInlineComment(String value) {
        // Cuts the value at its first '#' wherever it occurs, for example "true # on" becomes
        // "true " before the caller trims it.
        int commentIndex = value.indexOf('#');
        return commentIndex >= 0 ? value.substring(0, commentIndex) : value;
    }

    private static boolean isGeneratedDefaultValue(String key, String value) {
        // Either 0 or 5000 counts as generated, so a file with warningDuration = 5000 can still be
        // migrated over.
        if ("warningDuration".equals(key)) {
            // Both values count as generated defaults.
            return "0".equals(value) || "5000".equals(value);
        }
        // Either 8 or 16 counts as generated for this key.
        if ("boundaryGhostBarrierRenderDistance".equals(key)) {
            // Both values count as generated defaults.
            return "8".equals(value) || "16".equals(value);
        }

        // All other keys need an exact text match with the map; a key with no map entry returns
        // false.
        String defaultValue = GENERATED_SERVER_CONFIG_DEFAULTS.get(key);
        return defaultValue != null && defaultValue.equals(value);
    }

    private static Path createGeneratedConfigBackup(Path activeServerConfig) throws IOException {
        String fileName = activeServerConfig.getFileName().toString();
        // First tries otherstages-server.toml.generated-default.bak, then
        // .generated-default.1.bak, .2.bak and so on until a free name is found, so earlier
        // backups are never overwritten and the final copy has no existing target.
        Path backupPath = activeServerConfig.resolveSibling(fileName + ".generated-default.bak");
        int index = 1;
        while (Files.exists(backupPath)) {
            backupPath = activeServerConfig.resolveSibling(fileName + ".generated-default." + index + ".bak");
            index++;
        }
        Files.copy(activeServerConfig, backupPath);
        return backupPath;
    }

    private static void reloadActiveServerConfigData(ModConfig modConfig) throws IOException {
        // Only acts when Forge's data is a CommentedFileConfig; any other type is left untouched
        // without error. The file is read again, corrected against the spec, bound as the live
        // data, passed through the spec's after-reload step, and saved back in corrected form.
        if (modConfig.getConfigData() instanceof CommentedFileConfig activeConfigData) {
            activeConfigData.load();
            modConfig.getSpec().correct(activeConfigData);
            modConfig.getSpec().acceptConfig(activeConfigData);
            modConfig.getSpec().afterReload();
            activeConfigData.save();
        }
    }

    private static Path getLegacyGlobalServerConfigPath() {
        // The legacy location is the top of Forge's config directory, not the otherstages
        // subfolder used for stages.
        return FMLPaths.CONFIGDIR.get().resolve(SERVER_CONFIG_FILE_NAME);
    }

    /**
     * Logs at most once per process and only when the legacy file exists; it sets the shared flag
     * so later load or reload events stay quiet.
     */
    private static void warnIfLegacyGlobalServerConfigExists() {
        if (legacyGlobalConfigWarningLogged) {
            return;
        }

        Path legacyGlobalServerConfig = getLegacyGlobalServerConfigPath();
        if (Files.exists(legacyGlobalServerConfig)) {
            legacyGlobalConfigWarningLogged = true;
            OtherStagesMod.LOGGER.warn("Found legacy global server config at {}. "
                            + "This file is no longer used; migrate values to the world's serverconfig/{}.",
                    legacyGlobalServerConfig, SERVER_CONFIG_FILE_NAME);
        }
    }

    /**
     * Shares the same once-only flag, so only one of the two legacy warnings is ever logged in a
     * process.
     */
    private static void warnLegacyGlobalConfigNotMigrated(Path legacyGlobalServerConfig, Path activeServerConfig) {
        if (legacyGlobalConfigWarningLogged) {
            return;
        }

        legacyGlobalConfigWarningLogged = true;
        OtherStagesMod.LOGGER.warn("Found legacy global server config at {}, but {} already contains non-default values. "
                        + "OtherStages will not overwrite it automatically; copy values manually if you want to migrate them.",
                legacyGlobalServerConfig, activeServerConfig);
    }

    /**
     * Checks if debug logging is enabled with safe fallback
     */
    public static boolean isDebugLoggingEnabled() {
        // Any exception from reading the value, for example when no config file is loaded yet,
        // yields false instead of propagating.
        try {
            return ENABLE_DEBUG_LOGGING.get();
        } catch (Exception ignored) {
            // Default to false if config values cannot be read.
        }
        return false;
    }

    /**
     * Logs current configuration values
     */
    private static void logConfigurationValues() {
        // Calls get() directly on each value, so it relies on being run only from the load and
        // reload events, after Forge has loaded the file.
        OtherStagesMod.LOGGER.info("Stage Mode Enabled: {}", ENABLE_STAGE_MODE.get());
        OtherStagesMod.LOGGER.info("Tooltips Enabled: {}", ENABLE_TOOLTIPS.get());
        OtherStagesMod.LOGGER.info("Warnings Enabled: {}", ENABLE_WARNINGS.get());
        OtherStagesMod.LOGGER.info("Boundary Ghost Barrier Enabled: {}", ENABLE_BOUNDARY_GHOST_BARRIER.get());
        OtherStagesMod.LOGGER.info("Boundary Ghost Barrier Render Distance: {} blocks", BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE.get());
        OtherStagesMod.LOGGER.info("Warning Duration: {} ms", WARNING_DURATION.get());
        OtherStagesMod.LOGGER.info("Auto Teleport: {}", TELEPORT_ON_INVALID_DIMENSION.get());
        OtherStagesMod.LOGGER.info("Blocked Zone Collision Enabled: {}", ENABLE_BLOCKED_ZONE_COLLISION.get());
        OtherStagesMod.LOGGER.info("Biome Locking Enabled: {}", ENABLE_BIOME_LOCKING.get());
        OtherStagesMod.LOGGER.info("Biome Barrier Enabled: {}", ENABLE_BIOME_BARRIER.get());
        OtherStagesMod.LOGGER.info("Structure Barrier Enabled: {}", ENABLE_STRUCTURE_BARRIER.get());
        OtherStagesMod.LOGGER.info("Movement Recovery Watchdog Enabled: {}", ENABLE_MOVEMENT_RECOVERY_WATCHDOG.get());
        OtherStagesMod.LOGGER.info("Creative Bypass Enabled: {}", ALLOW_CREATIVE_BYPASS.get());
        OtherStagesMod.LOGGER.info("Spectator Bypass Enabled: {}", ALLOW_SPECTATOR_BYPASS.get());
        OtherStagesMod.LOGGER.info("Operator Bypass Enabled: {}", ALLOW_OPERATOR_BYPASS.get());
        OtherStagesMod.LOGGER.info("Default Starting Stage: {}", DEFAULT_STARTING_STAGE.get());
    }
}
