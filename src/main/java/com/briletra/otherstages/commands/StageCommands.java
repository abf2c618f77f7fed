/*
 * Registers and runs the admin command tree for stage progression: a root node named "otherstages"
 * whose player, stage, reload, cache and debug branches each route to a private handler here.
 * Handlers read their Brigadier arguments, call into StageManager, ZoneAccessService,
 * BoundaryEngine, BoundaryMetrics, StructureBoundaryProvider, StageEventHandler or
 * StageProgressionSystem, and report back to the command source as chat components. The class
 * keeps no state of its own; every value shown is fetched from those services when the command
 * runs. Each handler returns 1 on success and 0 on a rejected or failed request, the count
 * Brigadier hands back to the caller.
 */
package com.briletra.otherstages.commands;

import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.PlayerAccessContext;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.boundary.BoundaryEngine;
import com.briletra.otherstages.boundary.BoundaryMetrics;
import com.briletra.otherstages.boundary.BoundaryQuery;
import com.briletra.otherstages.boundary.StructureBoundaryProvider;
import com.briletra.otherstages.cache.StageCache;
import com.briletra.otherstages.core.ConfigManager;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.data.PlayerStageData;
import com.briletra.otherstages.data.StageDefinition;
import com.briletra.otherstages.events.StageEventHandler;
import com.briletra.otherstages.progression.StageProgressionSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class StageCommands {

    /**
     * Builds one root node, lets both this class and DimensionCommands hang their subcommands on
     * it, then registers it once. Because the requires predicate sits on the root, it gates every
     * branch added below it, including the dimension ones.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("otherstages")
                .requires(source -> source.m_6761_(2));

        // Both build calls only add children to the same root, and both must run before register
        // so the tree handed to the dispatcher already holds every branch.
        build(root);
        DimensionCommands.build(root);

        dispatcher.register(root);
    }

    /**
     * Attaches every non-dimension subcommand to the given root. Argument names matter: handlers
     * read "target", "player", "stage" and "stage_name" by these exact strings, so renaming a node
     * here without changing the matching getter makes the handler throw when it runs.
     */
    public static void build(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.m_82127_("check")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(StageCommands::checkProgression)))
                // Player commands
                .then(Commands.m_82127_("player")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("info")
                                        .executes(StageCommands::showPlayerStages))
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("stage", StringArgumentType.string())
                                                .suggests((context, builder) -> {
                                                    // Offers every defined stage name, since a grant
                                                    // only succeeds for stages that exist; grantStage
                                                    // checks this again because a typed name need not
                                                    // come from the suggestions.
                                                    StageManager.getAllStages().forEach(builder::suggest);
                                                    return builder.buildFuture();
                                                })
                                                .executes(StageCommands::grantStage)))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("stage", StringArgumentType.string())
                                                .suggests((context, builder) -> {
                                                    // Suggests only stages the chosen player already
                                                    // holds. While the player argument is still being
                                                    // typed it may not parse, so the syntax exception is
                                                    // swallowed and the builder returns with no
                                                    // suggestions instead of breaking completion.
                                                    try {
                                                        ServerPlayer player = EntityArgument.m_91474_(context, "target");
                                                        StageManager.getPlayerStages(player).forEach(builder::suggest);
                                                    } catch (CommandSyntaxException ignored) {}
                                                    return builder.buildFuture();
                                                })
                                                .executes(StageCommands::removeStage)))
                                .then(Commands.m_82127_("clear")
                                        .executes(StageCommands::clearPlayerStages))
                                .then(Commands.m_82127_("reset")
                                        .executes(StageCommands::resetPlayerProgression))
                        ))
                // Stage commands
                .then(Commands.m_82127_("stage")
                        .then(Commands.m_82127_("list")
                                .executes(StageCommands::listAllStages))
                        .then(Commands.m_82129_("stage_name", StringArgumentType.string())
                                .suggests((context, builder) -> {
                                    // Suggestions list defined stages, but the node accepts any
                                    // string; showStageInfo answers a name with no definition with
                                    // a not-found error.
                                    StageManager.getAllStages().forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .then(Commands.m_82127_("info")
                                        .executes(StageCommands::showStageInfo)))
                        )
                // Reload command
                .then(Commands.m_82127_("reload")
                        .executes(StageCommands::reloadStages))
                // Cache commands
                .then(Commands.m_82127_("cache")
                        .then(Commands.m_82127_("clear")
                                .executes(StageCommands::clearCache))
                        .then(Commands.m_82127_("info")
                                .executes(StageCommands::showCacheInfo)))
                // Debug commands
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("item")
                                .executes(StageCommands::debugHeldItem))
                        .then(Commands.m_82127_("menu")
                                .executes(StageCommands::debugOpenMenu))
                        .then(Commands.m_82127_("block")
                                .executes(StageCommands::debugTargetBlock))
                        .then(Commands.m_82127_("snapshot")
                                .executes(StageCommands::debugSnapshot))
                        .then(Commands.m_82127_("zone")
                                .executes(StageCommands::debugZone))
                        .then(Commands.m_82127_("boundary")
                                .executes(StageCommands::debugBoundary))
                        .then(Commands.m_82127_("metrics")
                                .executes(StageCommands::debugMetrics))
                        .then(Commands.m_82127_("clearMetrics")
                                .executes(StageCommands::clearBoundaryMetrics))
                        .then(Commands.m_82127_("stages")
                                .executes(StageCommands::debugPlayerStages)));
    }

    /**
     * Entry point for "player <target> info": resolves the target argument and hands off to the
     * overload, which debugPlayerStages also uses for the command's own player.
     */
    private static int showPlayerStages(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return showPlayerStages(context, EntityArgument.m_91474_(context, "target"));
    }

    /**
     * Prints a header, then either a no-stages line or a count followed by one bullet per unlocked
     * stage, then the current stage when one is set. Display names fall back to the raw stage name
     * whenever StageManager has no definition for it, so stages dropped from the definitions still
     * print.
     */
    private static int showPlayerStages(CommandContext<CommandSourceStack> context, ServerPlayer target) {
        PlayerStageData playerData = StageManager.getPlayerData(target);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.player_info.header", target.m_5446_().getString())
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        Set<String> unlockedStages = playerData.getUnlockedStages();
        if (unlockedStages.isEmpty()) {
            context.getSource().m_288197_(() ->
                    Component.m_237115_("otherstages.commands.player_info.no_stages")
                            .m_130940_(ChatFormatting.RED), false);
        } else {
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.player_info.unlocked_stages", unlockedStages.size())
                            .m_130940_(ChatFormatting.GREEN), false);

            // Sort rule: stages with definitions come first by their order value, stages without
            // definitions go after all of them, and undefined ones are ordered by name. For
            // example a (order 1), b (order 2) and undefined zz and yy print as a, b, yy, zz. Two
            // defined stages with equal order compare as equal, and each comparison looks both
            // names up again.
            List<String> sortedStages = unlockedStages.stream()
                    .sorted((a, b) -> {
                        StageDefinition stageA = StageManager.getStage(a);
                        StageDefinition stageB = StageManager.getStage(b);
                        if (stageA != null && stageB != null) {
                            return Integer.compare(stageA.getOrder(), stageB.getOrder());
                        }
                        // Reached when exactly one side or neither side has a definition; the
                        // defined side returns -1 so it sorts first, and with neither defined the
                        // names decide.
                        if (stageA != null || stageB != null) return stageA != null ? -1 : 1;
                        return a.compareTo(b);
                    }).collect(Collectors.toList());

            for (String stageName : sortedStages) {
                StageDefinition stage = StageManager.getStage(stageName);
                // Resolved before the lambda because the message supplier may only capture
                // effectively final locals.
                String displayName = stage != null ? stage.getTranslatableDisplayName().getString() : stageName;
                context.getSource().m_288197_(() ->
                        Component.m_237113_("  • " + displayName + " (" + stageName + ")")
                                .m_130940_(ChatFormatting.YELLOW), false);
            }
        }

        // The current stage prints even without a definition, using its raw name; when no current
        // stage is set the line is left out.
        String currentStage = playerData.getCurrentStage();
        if (currentStage != null) {
            StageDefinition stage = StageManager.getStage(currentStage);
            String displayName = stage != null ? stage.getTranslatableDisplayName().getString() : currentStage;
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.player_info.current_stage", displayName)
                            .m_130940_(ChatFormatting.AQUA), false);
        }

        return 1;
    }

    /**
     * Grant flow: reject unknown names, reject duplicates, then grant and tell both the command
     * source and the target player. Both checks return 0 before StageManager.grantStage is called,
     * so a failed command changes nothing.
     */
    private static int grantStage(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "target");
        String stageName = StringArgumentType.getString(context, "stage");

        // Checks against the live set of defined stage names, so a name typed from an older
        // suggestion list that no longer exists is refused here.
        if (!StageManager.getAllStages().contains(stageName)) {
            context.getSource().m_81352_(Component.m_237110_("otherstages.commands.stage.not_exist", stageName));
            return 0;
        }

        // Granting a stage the player already holds is refused with its own error rather than
        // treated as a successful no-op.
        if (StageManager.hasStage(target, stageName)) {
            context.getSource().m_81352_(Component.m_237110_("otherstages.commands.stage.already_has", stageName));
            return 0;
        }

        StageManager.grantStage(target, stageName);
        // Looked up after granting, and still guarded for null so the messages fall back to the
        // raw name.
        StageDefinition stage = StageManager.getStage(stageName);
        String displayName = stage != null ? stage.getTranslatableDisplayName().getString() : stageName;

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage.granted", displayName, target.m_5446_().getString())
                        .m_130940_(ChatFormatting.GREEN), true);

        // The target gets its own notification separately from the feedback to the command source,
        // so granting to yourself shows both messages.
        target.m_213846_(Component.m_237110_("otherstages.commands.stage.unlocked_notification", displayName)
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));

        return 1;
    }

    /**
     * Only checks that the player holds the stage, not that it is still defined, so stages left
     * over from older definitions can still be removed; the display name then falls back to the
     * raw name.
     */
    private static int removeStage(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "target");
        String stageName = StringArgumentType.getString(context, "stage");

        if (!StageManager.hasStage(target, stageName)) {
            context.getSource().m_81352_(Component.m_237110_("otherstages.commands.stage.not_have", stageName));
            return 0;
        }

        // The definition is read after removal only to build the display name; removal itself does
        // not depend on it.
        StageManager.removeStage(target, stageName);
        StageDefinition stage = StageManager.getStage(stageName);
        String displayName = stage != null ? stage.getTranslatableDisplayName().getString() : stageName;

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage.removed", displayName, target.m_5446_().getString())
                        .m_130940_(ChatFormatting.YELLOW), true);

        return 1;
    }

    /**
     * Removes every unlocked stage one at a time through StageManager.removeStage rather than
     * resetting the data in one step. With no stages the loop does nothing and the cleared message
     * is still sent.
     */
    private static int clearPlayerStages(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "target");
        PlayerStageData data = StageManager.getPlayerData(target);

        // Iterates a copy: if getUnlockedStages returns the live set and removeStage changes it,
        // looping over it directly could throw ConcurrentModificationException.
        Set<String> stages = new HashSet<>(data.getUnlockedStages());
        for (String stage : stages) {
            StageManager.removeStage(target, stage);
        }

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage.cleared", target.m_5446_().getString())
                        .m_130940_(ChatFormatting.YELLOW), true);

        return 1;
    }

    /**
     * Reset is a clear followed by an optional grant of the configured starting stage. It reuses
     * clearPlayerStages with the same context, which parses "target" again and sends its own
     * cleared message, so the source sees that message as well as the reset one; the clear's
     * return value is ignored.
     */
    private static int resetPlayerProgression(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "target");
        clearPlayerStages(context);

        String defaultStage = ConfigManager.DEFAULT_STARTING_STAGE.get();
        // The default stage is granted only when the config value is non-null, not blank and names
        // a defined stage; otherwise the player ends with no stages and the reset message is still
        // sent with result 1.
        if (defaultStage != null && !defaultStage.isBlank() && StageManager.getAllStages().contains(defaultStage)) {
            StageManager.grantStage(target, defaultStage);
        }

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage.reset", target.m_5446_().getString())
                        .m_130940_(ChatFormatting.GREEN), true);

        return 1;
    }

    /**
     * Lists every defined stage sorted by order, with its order, display name and internal name on
     * one line and a grey indented description line beneath when the description text is
     * non-empty.
     */
    private static int listAllStages(CommandContext<CommandSourceStack> context) {
        Collection<StageDefinition> stages = StageManager.getAllStageDefinitions();

        context.getSource().m_288197_(() ->
                Component.m_237115_("otherstages.commands.list.header")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        // An empty definition collection prints the header followed by a no-stages line and still
        // returns 1.
        if (stages.isEmpty()) {
            context.getSource().m_288197_(() ->
                    Component.m_237115_("otherstages.commands.list.no_stages")
                            .m_130940_(ChatFormatting.RED), false);
        } else {
            List<StageDefinition> sortedStages = stages.stream()
                    .sorted(Comparator.comparingInt(StageDefinition::getOrder))
                    .collect(Collectors.toList());

            for (StageDefinition stage : sortedStages) {
                context.getSource().m_288197_(() ->
                        Component.m_237110_("otherstages.commands.list.stage_format",
                                        stage.getOrder(),
                                        stage.getTranslatableDisplayName().getString(),
                                        stage.getName())
                                .m_130940_(ChatFormatting.YELLOW), false);

                // Empty descriptions are skipped here, so a stage without one produces just its
                // single line.
                String description = stage.getTranslatableDescription().getString();
                        if (description != null && !description.isEmpty()) {
                            context.getSource().m_288197_(() ->
                            Component.m_237113_("     " + description)
                                    .m_130940_(ChatFormatting.GRAY), false);
                }
            }
        }

        return 1;
    }

    /**
     * Shows one stage's header, internal name, order, description and color. Returns 0 with an
     * error for names that have no definition, since the argument accepts any string.
     */
    private static int showStageInfo(CommandContext<CommandSourceStack> context) {
        String stageName = StringArgumentType.getString(context, "stage_name");
        StageDefinition stage = StageManager.getStage(stageName);

        if (stage == null) {
            context.getSource().m_81352_(Component.m_237110_("otherstages.commands.stage_info.not_found", stageName));
            return 0;
        }

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage_info.header", stage.getTranslatableDisplayName().getString())
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage_info.internal_name", stage.getName())
                        .m_130940_(ChatFormatting.GRAY), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage_info.order", stage.getOrder())
                        .m_130940_(ChatFormatting.GRAY), false);

        String description = stage.getTranslatableDescription().getString();
        // Only null is skipped here, so unlike listAllStages an empty description still prints its
        // labelled line.
        if (description != null) {
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.stage_info.description", description)
                            .m_130940_(ChatFormatting.WHITE), false);
        }

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.stage_info.color", stage.getColor())
                        .m_130940_(ChatFormatting.GRAY), false);

        return 1;
    }

    /**
     * Reload has three outcomes: a rejection (reloadStages returns false) gives an error naming
     * the snapshot revision that was kept, success gives the new stage count, and any exception
     * gives its message. Both failure paths return 0.
     */
    private static int reloadStages(CommandContext<CommandSourceStack> context) {
        try {
            boolean reloaded = StageManager.reloadStages();
            // The count is read before the success test but is only shown on success.
            int count = StageManager.getAllStages().size();

            if (!reloaded) {
                // This message is plain text rather than a translation key, unlike the other
                // replies in this method.
                context.getSource().m_81352_(Component.m_237113_("Stage reload rejected; keeping snapshot revision " + StageManager.getSnapshotRevision()));
                return 0;
            }

            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.reload.success", count)
                            .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            // Catching every Exception means a failing reload still answers the command with the
            // exception's message.
            context.getSource().m_81352_(Component.m_237110_("otherstages.commands.reload.failed", e.getMessage()));
            return 0;
        }
    }

    /**
     * Clears StageManager's cache and confirms; nothing is recomputed in this method.
     */
    private static int clearCache(CommandContext<CommandSourceStack> context) {
        StageManager.clearCache();
        context.getSource().m_288197_(() ->
                Component.m_237115_("otherstages.commands.cache.cleared").m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int showCacheInfo(CommandContext<CommandSourceStack> context) {
        StageCache.CacheStats stats = StageManager.getCacheStats();
        // Hit rate is a fraction scaled to a percent with one decimal, e.g. 0.875 becomes "87.5%".
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's default locale
        // is, and the doubled percent sign prints one literal percent.
        String hitRate = String.format(Locale.ROOT, "%.1f%%", stats.hitRate() * 100.0);

        context.getSource().m_288197_(() ->
                Component.m_237115_("otherstages.commands.cache.info_header")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.cache.entries", stats.itemEntries())
                        .m_130940_(ChatFormatting.YELLOW), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.cache.players", stats.trackedPlayers())
                        .m_130940_(ChatFormatting.YELLOW), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.cache.hits", stats.hits())
                        .m_130940_(ChatFormatting.GREEN), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.cache.misses", stats.misses())
                        .m_130940_(ChatFormatting.RED), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.cache.invalidations", stats.invalidations())
                        .m_130940_(ChatFormatting.AQUA), false);

        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.cache.hit_rate", hitRate)
                        .m_130940_(ChatFormatting.GRAY), false);

        return 1;
    }

    /**
     * Prints figures for the current stage snapshot: its revision, the requirement mode, and how
     * many stages, blocked biomes, blocked structures and blocked dimensions it holds. Always
     * returns 1 and works for any source, player or not.
     */
    private static int debugSnapshot(CommandContext<CommandSourceStack> context) {
        context.getSource().m_288197_(() ->
                Component.m_237113_("OtherStages snapshot")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Revision: " + StageManager.getSnapshotRevision())
                        .m_130940_(ChatFormatting.YELLOW), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Requirement mode: " + StageManager.getRequirementMode())
                        .m_130940_(ChatFormatting.YELLOW), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Stages: " + StageManager.getAllStages().size())
                        .m_130940_(ChatFormatting.YELLOW), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Blocked biomes: " + StageManager.getAllBlockedBiomes().size())
                        .m_130940_(ChatFormatting.YELLOW), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Blocked structures: " + StageManager.getAllBlockedStructures().size())
                        .m_130940_(ChatFormatting.YELLOW), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Blocked dimensions: " + StageManager.getAllBlockedDimensions().size())
                        .m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Asks ZoneAccessService whether the command's own player may be at their current position and
     * prints the decision: allowed flag, action, zone, reason and the required stage when there is
     * one. Sources that are not players get an error and result 0.
     */
    private static int debugZone(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The pattern match both tests and binds; a source with no ServerPlayer entity falls
        // through to the players-only error.
        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
            AccessDecision decision = ZoneAccessService.evaluatePoint(
                    PlayerAccessContext.from(player),
                    player.m_20182_()
            );

            context.getSource().m_288197_(() ->
                    Component.m_237113_("OtherStages zone decision")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Allowed: " + decision.allowed())
                            .m_130940_(decision.allowed() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Action: " + decision.action())
                            .m_130940_(ChatFormatting.YELLOW), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Zone: " + formatDecisionZone(decision))
                            .m_130940_(ChatFormatting.YELLOW), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Reason: " + decision.reason())
                            .m_130940_(ChatFormatting.YELLOW), false);
            // The required-stage line appears only when the requirement text is non-blank;
            // primaryRequirement must not be null here, since isBlank is called on it directly.
            if (!decision.primaryRequirement().isBlank()) {
                context.getSource().m_288197_(() ->
                        Component.m_237113_("Required stage: " + decision.primaryRequirement())
                                .m_130940_(ChatFormatting.AQUA), false);
            }
            return 1;
        }

        context.getSource().m_81352_(Component.m_237115_("otherstages.commands.players_only"));
        return 0;
    }

    /**
     * Runs one server-side collision query around the command's own player through BoundaryEngine
     * and prints the dimension, how many shapes came back and the query window. The window is
     * derived from the player's box with 6.0, and the player, level and both boxes go into the
     * BoundaryQuery.
     */
    private static int debugBoundary(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
            AABB box = player.m_20191_();
            AABB window = box.m_82400_(6.0D);
            List<VoxelShape> shapes = BoundaryEngine.collectServerCollisions(
                    new BoundaryQuery(player, player.m_284548_(), Vec3.f_82478_, box, window)
            );

            context.getSource().m_288197_(() ->
                    Component.m_237113_("OtherStages boundary window")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Dimension: " + player.m_9236_().m_46472_().m_135782_())
                            .m_130940_(ChatFormatting.YELLOW), false);
            // Green means no boundary shapes were returned around the player, red means at least
            // one.
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Local shapes: " + shapes.size())
                            .m_130940_(shapes.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            context.getSource().m_288197_(() ->
                    Component.m_237113_("Query box: " + formatAabb(window))
                            .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }

        context.getSource().m_81352_(Component.m_237115_("otherstages.commands.players_only"));
        return 0;
    }

    /**
     * Prints query and shape totals, the average and p50, p95 and p99 timings in microseconds,
     * then StructureBoundaryProvider's index hit, miss and rebuild counts and its cache sizes.
     * Works for any source and always returns 1.
     */
    private static int debugMetrics(CommandContext<CommandSourceStack> context) {
        // All timing lines come from this one snapshot object rather than separate reads of
        // BoundaryMetrics.
        BoundaryMetrics.Snapshot snapshot = BoundaryMetrics.snapshot();
        context.getSource().m_288197_(() ->
                Component.m_237113_("OtherStages boundary metrics")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Queries: " + snapshot.queries())
                        .m_130940_(ChatFormatting.YELLOW), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Shapes: " + snapshot.shapes())
                        .m_130940_(ChatFormatting.YELLOW), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Average: " + formatMicros(snapshot.averageNanos()))
                        .m_130940_(ChatFormatting.AQUA), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("p50 / p95 / p99: " + formatMicros(snapshot.p50Nanos()) + " / " + formatMicros(snapshot.p95Nanos()) + " / " + formatMicros(snapshot.p99Nanos()))
                        .m_130940_(ChatFormatting.AQUA), false);
        // The structure index figures are fetched separately from the boundary snapshot above.
        StructureBoundaryProvider.Stats indexStats = StructureBoundaryProvider.stats();
        context.getSource().m_288197_(() ->
                Component.m_237113_("Structure index hits/misses/rebuilds: " + indexStats.hits() + " / " + indexStats.misses() + " / " + indexStats.rebuilds())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        context.getSource().m_288197_(() ->
                Component.m_237113_("Structure cached windows/boundaries/chunks: " + indexStats.cachedWindows() + " / " + indexStats.indexedBoundaries() + " / " + indexStats.indexedChunks())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    /**
     * Resets BoundaryMetrics and also clears BoundaryEngine's caches, so the next metrics reading
     * starts from empty counters and emptied caches; the confirmation only mentions metrics.
     */
    private static int clearBoundaryMetrics(CommandContext<CommandSourceStack> context) {
        BoundaryMetrics.clear();
        BoundaryEngine.clearCaches();
        context.getSource().m_288197_(() ->
                Component.m_237113_("OtherStages boundary metrics cleared")
                        .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    private static String formatDecisionZone(AccessDecision decision) {
        if (decision.zone() == null) {
            return "<none>";
        }
        return decision.zone().type() + ":" + decision.zone().id();
    }

    /**
     * Prints the box's six coordinate fields in the order read, two decimals each, with
     * Locale.ROOT so the decimal point is always a dot.
     */
    private static String formatAabb(AABB box) {
        return String.format(Locale.ROOT, "[%.2f %.2f %.2f -> %.2f %.2f %.2f]",
                box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
    }

    /**
     * Converts nanoseconds to microseconds with two decimals, e.g. 2500 becomes "2.50 us".
     * Dividing by 1000.0 keeps the fraction that integer division would drop.
     */
    private static String formatMicros(long nanos) {
        return String.format(Locale.ROOT, "%.2f us", nanos / 1000.0D);
    }

    /**
     * Debug for the item in hand: registry id, whether StageManager blocks it for this player, the
     * required stage when blocked and the stack's NBT if any. An empty hand returns 0 with an
     * error before anything else prints.
     */
    private static int debugHeldItem(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
            ItemStack stack = player.m_21205_();

            if (stack.m_41619_()) {
                context.getSource().m_81352_(Component.m_237115_("otherstages.commands.must_hold_item"));
                return 0;
            }

            context.getSource().m_288197_(() ->
                    Component.m_237115_("otherstages.commands.debug.header")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

            // Forge's getKey can return null for an item missing from the registry; the value goes
            // into the message as is.
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.item", itemId)
                            .m_130940_(ChatFormatting.WHITE), false);

            boolean blocked = StageManager.isItemBlocked(player, stack);
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.blocked",
                                    blocked ? Component.m_237115_("otherstages.commands.debug.blocked_yes") : Component.m_237115_("otherstages.commands.debug.blocked_no"))
                            .m_130940_(blocked ? ChatFormatting.RED : ChatFormatting.GREEN), false);

            // The required stage is looked up only for blocked items, and its line prints only
            // when StageManager returns one.
            if (blocked) {
                Component requiredStage = StageManager.getRequiredStage(player, stack);
                if (requiredStage != null) {
                    context.getSource().m_288197_(() ->
                            Component.m_237110_("otherstages.commands.debug.required_stage", requiredStage)
                                    .m_130940_(ChatFormatting.YELLOW), false);
                }
            }

            // Stacks without a tag skip the NBT line.
            CompoundTag nbt = stack.m_41783_();
            if (nbt != null) {
                context.getSource().m_288197_(() ->
                        Component.m_237110_("otherstages.commands.debug.nbt", nbt.toString())
                                .m_130940_(ChatFormatting.GRAY), false);
            }
            return 1;
        }

        context.getSource().m_81352_(Component.m_237115_("otherstages.commands.players_only"));
        return 0;
    }

    /**
     * Same output as "player <target> info", but for the player running the command; non-player
     * sources get an error.
     */
    private static int debugPlayerStages(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
            return showPlayerStages(context, player);
        }

        context.getSource().m_81352_(Component.m_237115_("otherstages.commands.players_only"));
        return 0;
    }

    /**
     * Chooses which menu to describe: the one open now, or else the last snapshot
     * StageEventHandler recorded for this player. With neither available it prints an error plus a
     * hint and returns 0.
     */
    private static int debugOpenMenu(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
            // A menu counts as open only when f_36096_ is set and is a different object from
            // f_36095_; otherwise the stored snapshot is used.
            boolean hasCurrentMenu = player.f_36096_ != null && player.f_36096_ != player.f_36095_;
            StageEventHandler.MenuDebugSnapshot snapshot = hasCurrentMenu
                    ? StageEventHandler.createMenuSnapshot(player.f_36096_)
                    : StageEventHandler.getLastMenuSnapshot(player);

            if (snapshot == null) {
                context.getSource().m_81352_(Component.m_237115_("otherstages.commands.debug.menu_none"));
                context.getSource().m_288197_(() ->
                        Component.m_237115_("otherstages.commands.debug.menu_none_hint")
                                .m_130940_(ChatFormatting.GRAY), false);
                return 0;
            }

            // The flag tells printMenuDebug whether to label the data as current or last seen and
            // whether to print its age.
            printMenuDebug(context.getSource(), player, snapshot, hasCurrentMenu);
            return 1;
        }

        context.getSource().m_81352_(Component.m_237115_("otherstages.commands.players_only"));
        return 0;
    }

    /**
     * Prints what a config author needs to block this menu: source, age, class, package, type id,
     * slot count, whether StageManager blocks it for this player, the recommended config key and
     * ready-to-paste entries for each key that applies.
     */
    private static void printMenuDebug(CommandSourceStack source, ServerPlayer player, StageEventHandler.MenuDebugSnapshot snapshot, boolean isCurrentMenu) {
        Component requiredStage = StageManager.getRequiredStageForMenu(
                player,
                snapshot.className(),
                snapshot.menuTypeId()
        );
        // Recommends the most specific identifier available: the menu type id if there is one,
        // else the package if the class has one, else the class name. A menu with no type id in a
        // named package gets "blocked_menu_packages"; one in the default package gets
        // "blocked_menu_classes".
        String recommendedKey = snapshot.menuTypeId() != null
                ? "blocked_menu_types"
                : (!snapshot.packageName().isEmpty() ? "blocked_menu_packages" : "blocked_menu_classes");

        source.m_288197_(() ->
                Component.m_237115_("otherstages.commands.debug.header")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        source.m_288197_(() ->
                Component.m_237110_("otherstages.commands.debug.menu_source",
                                isCurrentMenu
                                        ? Component.m_237115_("otherstages.commands.debug.menu_source_current")
                                        : Component.m_237115_("otherstages.commands.debug.menu_source_last"))
                        .m_130940_(ChatFormatting.AQUA), false);
        if (!isCurrentMenu) {
            // Age in whole seconds, floored by integer division (2999 ms gives 2) and clamped at 0
            // when the clock reads earlier than the capture time.
            long ageSeconds = Math.max(0L, (System.currentTimeMillis() - snapshot.capturedAtMillis()) / 1000L);
            source.m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.menu_last_seen_seconds", ageSeconds)
                            .m_130940_(ChatFormatting.GRAY), false);
        }

        source.m_288197_(() ->
                Component.m_237110_("otherstages.commands.debug.menu_class", snapshot.className())
                        .m_130940_(ChatFormatting.YELLOW), false);

        // An empty package name is shown as "<default>".
        source.m_288197_(() ->
                Component.m_237110_("otherstages.commands.debug.menu_package",
                                snapshot.packageName().isEmpty() ? "<default>" : snapshot.packageName())
                        .m_130940_(ChatFormatting.YELLOW), false);

        source.m_288197_(() ->
                Component.m_237110_("otherstages.commands.debug.menu_type",
                                snapshot.menuTypeId() != null ? snapshot.menuTypeId().toString() : "unregistered")
                        .m_130940_(ChatFormatting.YELLOW), false);

        source.m_288197_(() ->
                Component.m_237110_("otherstages.commands.debug.menu_slots", snapshot.slotCount())
                        .m_130940_(ChatFormatting.GRAY), false);

        source.m_288197_(() ->
                Component.m_237110_("otherstages.commands.debug.menu_blocked",
                                requiredStage != null ? Component.m_237115_("otherstages.commands.debug.blocked_yes") : Component.m_237115_("otherstages.commands.debug.blocked_no"))
                        .m_130940_(requiredStage != null ? ChatFormatting.RED : ChatFormatting.GREEN), false);

        // The blocked line above already shows yes or no; this adds the stage name only when one
        // is required.
        if (requiredStage != null) {
            source.m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.menu_required_stage", requiredStage)
                            .m_130940_(ChatFormatting.YELLOW), false);
        }

        source.m_288197_(() ->
                Component.m_237110_("otherstages.commands.debug.menu_recommended_key", recommendedKey)
                        .m_130940_(ChatFormatting.AQUA), false);

        // The class entry always prints; the package and type entries follow only when the
        // snapshot has them.
        source.m_288197_(() ->
                Component.m_237113_("\"blocked_menu_classes\": [ \"" + snapshot.className() + "\" ]")
                        .m_130940_(ChatFormatting.DARK_GRAY), false);

        if (!snapshot.packageName().isEmpty()) {
            source.m_288197_(() ->
                    Component.m_237113_("\"blocked_menu_packages\": [ \"" + snapshot.packageName() + "\" ]")
                            .m_130940_(ChatFormatting.DARK_GRAY), false);
        }

        if (snapshot.menuTypeId() != null) {
            source.m_288197_(() ->
                    Component.m_237113_("\"blocked_menu_types\": [ \"" + snapshot.menuTypeId() + "\" ]")
                        .m_130940_(ChatFormatting.DARK_GRAY), false);
        }
    }

    /**
     * Runs the player's m_19907_ trace and, when it lands on a block, describes it: registry id,
     * position, block and block entity classes and package, whether either is a MenuProvider,
     * whether interaction is blocked and for which stage, and config snippets for each key that
     * applies.
     */
    private static int debugTargetBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        if (context.getSource().m_81373_() instanceof ServerPlayer player) {
            HitResult traceResult = player.m_19907_(20.0D, 0.0F, false);
            // Both tests are needed: a result can be a BlockHitResult whose type is not BLOCK, and
            // any other hit is not a BlockHitResult at all; either way the command returns 0.
            if (!(traceResult instanceof BlockHitResult blockHit) || traceResult.m_6662_() != HitResult.Type.BLOCK) {
                context.getSource().m_81352_(Component.m_237115_("otherstages.commands.debug.block_none"));
                return 0;
            }

            BlockPos pos = blockHit.m_82425_();
            BlockState state = player.m_9236_().m_8055_(pos);
            BlockEntity blockEntity = player.m_9236_().m_7702_(pos);
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            String blockClass = state.m_60734_().getClass().getName();
            String blockEntityClass = blockEntity != null ? blockEntity.getClass().getName() : "none";
            // The package is empty both when there is no block entity and when getPackage returns
            // null, and the later lines treat empty as having no package.
            String blockEntityPackage = blockEntity != null && blockEntity.getClass().getPackage() != null
                    ? blockEntity.getClass().getPackage().getName()
                    : "";
            // Either the block entity or the block itself implementing MenuProvider counts.
            boolean hasMenuProvider = blockEntity instanceof MenuProvider || state.m_60734_() instanceof MenuProvider;
            Component requiredStage = StageManager.getRequiredStageForBlockInteraction(player, state, blockEntity);
            // Key preference: block id when the block has a registry key, else the block entity
            // package, else the block entity class, else the block class. A registered block
            // always gets "blocked_block_ids" even when it has a block entity.
            String recommendedKey = blockId != null
                    ? "blocked_block_ids"
                    : (!blockEntityPackage.isEmpty() ? "blocked_block_entity_packages" : (blockEntity != null ? "blocked_block_entity_classes" : "blocked_block_classes"));

            context.getSource().m_288197_(() ->
                    Component.m_237115_("otherstages.commands.debug.header")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.block_id",
                                    blockId != null ? blockId.toString() : "unregistered")
                            .m_130940_(ChatFormatting.YELLOW), false);
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.block_pos", pos.m_123344_())
                            .m_130940_(ChatFormatting.GRAY), false);
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.block_class", blockClass)
                            .m_130940_(ChatFormatting.YELLOW), false);
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.block_entity_class", blockEntityClass)
                            .m_130940_(ChatFormatting.YELLOW), false);
            if (!blockEntityPackage.isEmpty()) {
                context.getSource().m_288197_(() ->
                        Component.m_237110_("otherstages.commands.debug.block_entity_package", blockEntityPackage)
                                .m_130940_(ChatFormatting.YELLOW), false);
            }
            // Colors here run the other way from the blocked lines: yes is green and no is red.
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.block_menu_provider",
                                    Component.m_237115_(hasMenuProvider ? "otherstages.commands.debug.blocked_yes" : "otherstages.commands.debug.blocked_no"))
                            .m_130940_(hasMenuProvider ? ChatFormatting.GREEN : ChatFormatting.RED), false);
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.block_interaction_blocked",
                                    requiredStage != null ? Component.m_237115_("otherstages.commands.debug.blocked_yes") : Component.m_237115_("otherstages.commands.debug.blocked_no"))
                            .m_130940_(requiredStage != null ? ChatFormatting.RED : ChatFormatting.GREEN), false);
            if (requiredStage != null) {
                context.getSource().m_288197_(() ->
                        Component.m_237110_("otherstages.commands.debug.block_required_stage", requiredStage)
                                .m_130940_(ChatFormatting.YELLOW), false);
            }
            context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.debug.block_recommended_key", recommendedKey)
                            .m_130940_(ChatFormatting.AQUA), false);

            if (blockId != null) {
                context.getSource().m_288197_(() ->
                        Component.m_237113_("\"blocked_block_ids\": [ \"" + blockId + "\" ]")
                                .m_130940_(ChatFormatting.DARK_GRAY), false);
            }
            // The block class entry always prints; the id, block entity class and package entries
            // appear only when those exist.
            context.getSource().m_288197_(() ->
                    Component.m_237113_("\"blocked_block_classes\": [ \"" + blockClass + "\" ]")
                            .m_130940_(ChatFormatting.DARK_GRAY), false);
            if (blockEntity != null) {
                context.getSource().m_288197_(() ->
                        Component.m_237113_("\"blocked_block_entity_classes\": [ \"" + blockEntityClass + "\" ]")
                                .m_130940_(ChatFormatting.DARK_GRAY), false);
            }
            if (!blockEntityPackage.isEmpty()) {
                context.getSource().m_288197_(() ->
                        Component.m_237113_("\"blocked_block_entity_packages\": [ \"" + blockEntityPackage + "\" ]")
                                .m_130940_(ChatFormatting.DARK_GRAY), false);
            }
            // Ends with one of two notes, picked by whether a MenuProvider was found.
            context.getSource().m_288197_(() ->
                    Component.m_237115_(hasMenuProvider
                                    ? "otherstages.commands.debug.block_note_menu"
                                    : "otherstages.commands.debug.block_note_no_menu")
                            .m_130940_(ChatFormatting.AQUA), false);
            return 1;
        }

        context.getSource().m_81352_(Component.m_237115_("otherstages.commands.players_only"));
        return 0;
    }

    /**
     * Forces StageProgressionSystem to run its progression check for the named player at once,
     * then confirms. This branch reads its argument as "player", not "target" as the player
     * subcommands do.
     */
    private static int checkProgression(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        StageProgressionSystem.forceCheckProgression(target);
        context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.progression.checked", target.m_5446_().getString())
                        .m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }
}
