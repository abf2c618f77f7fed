/*
 * Adds a dimension branch to a command tree with two subcommands that report to the command source
 * whether a player may stay in dimensions. check evaluates one given dimension and prints a green
 * or red line. list walks every dimension StageManager reports as blocked, prints a red line for
 * each one the player is refused, and prints one green line if there are none. Both ask
 * ZoneAccessService with the REMAIN action and name the decision's primary requirement, showing
 * the text Unknown when that is null.
 */
package com.briletra.otherstages.commands;

import com.briletra.otherstages.access.AccessAction;
import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.StageManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class DimensionCommands {
    
    /**
     * Attaches to the given builder rather than registering itself, so the caller decides the
     * parent literal; both leaves need a player argument, and check also needs a dimension
     * argument.
     */
    public static void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        builder.then(Commands.m_82127_("dimension")
            .then(Commands.m_82127_("check")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                        .executes(DimensionCommands::checkDimensionAccess))))
            .then(Commands.m_82127_("list")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(DimensionCommands::listBlockedDimensions))));
    }
    
    private static int checkDimensionAccess(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        ServerLevel dimension = DimensionArgument.m_88808_(context, "dimension");
        // The location of the level's resource key is the id that access is evaluated against and
        // that appears in the message.
        ResourceLocation dimensionId = dimension.m_46472_().m_135782_();
        
        // Uses the same REMAIN action as list, so both subcommands agree on any given dimension.
        AccessDecision decision = ZoneAccessService.evaluateDimension(player, dimensionId, AccessAction.REMAIN);
        String requiredStage = decision.primaryRequirement();

        if (decision.allowed()) {
            context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.dimension.can_access",
                    player.m_5446_().getString(), dimensionId.toString())
                    .m_130940_(ChatFormatting.GREEN), false);
        } else {
            context.getSource().m_288197_(() ->
                Component.m_237110_("otherstages.commands.dimension.cannot_access",
                    player.m_5446_().getString(), dimensionId.toString(), 
                    requiredStage != null ? requiredStage : "Unknown")
                    .m_130940_(ChatFormatting.RED), false);
        }
        
        // Returns 1 whether access is allowed or not; the outcome is reported only through the
        // message.
        return 1;
    }
    
    private static int listBlockedDimensions(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        
        context.getSource().m_288197_(() ->
            Component.m_237110_("otherstages.commands.dimension.blocked_list_header",
                player.m_5446_().getString())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        
        Set<ResourceLocation> allBlockedDimensions = StageManager.getAllBlockedDimensions();
        boolean foundBlocked = false;
        
        // Only dimensions in StageManager's blocked set are checked, so a dimension missing from
        // it is never listed even if evaluation would deny it.
        for (ResourceLocation dimension : allBlockedDimensions) {
            AccessDecision decision = ZoneAccessService.evaluateDimension(player, dimension, AccessAction.REMAIN);
            if (!decision.allowed()) {
                String requiredStage = decision.primaryRequirement();
                context.getSource().m_288197_(() ->
                    Component.m_237110_("otherstages.commands.dimension.blocked_list_item",
                        dimension.toString(),
                        requiredStage != null ? requiredStage : "Unknown")
                        .m_130940_(ChatFormatting.RED), false);
                foundBlocked = true;
            }
        }
        
        // Reached both when the blocked set is empty and when every dimension in it is allowed for
        // this player.
        if (!foundBlocked) {
            context.getSource().m_288197_(() ->
                Component.m_237115_("otherstages.commands.dimension.no_blocked")
                    .m_130940_(ChatFormatting.GREEN), false);
        }
        
        return 1;
    }
}
