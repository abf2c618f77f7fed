/*
 * Item that reports on the block or storage it is used on. If the player check m_6144_ is false,
 * it sends an instruction message and passes. Otherwise, when level.f_46443_ is false, it fetches
 * the block entity at the clicked position. isValidContainer decides the path: instanceof checks
 * first, then lowercase class-name substrings, then a reflection count of container-like methods.
 * A container is labelled by detectContainerType, analyzed by StageAnalyzer and reported in chat
 * with a short preview. Any other block goes through analyzeBlock. The tooltip adds a fixed set of
 * translated lines.
 */
package com.briletra.otherstages.items;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.util.StageAnalyzer;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StageAnalyzerItem extends Item {

    public StageAnalyzerItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns PASS when there is no player or m_6144_ is false, and SUCCESS in every other case,
     * including the branch where level.f_46443_ is true and no analysis runs.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();

        if (player == null) {
            return InteractionResult.PASS;
        }

        if (!player.m_6144_()) {
            // The instruction is sent only when f_46443_ is false, so it goes out once rather than
            // from both branches of that flag.
            if (!level.f_46443_) {
                player.m_213846_(
                    Component.m_237115_("item.otherstages.stage_analyzer.use_instructions")
                        .m_130940_(ChatFormatting.YELLOW)
                );
            }
            return InteractionResult.PASS;
        }

        if (!level.f_46443_) {
            BlockEntity blockEntity = level.m_7702_(pos);
            
            // Both paths return SUCCESS. A null block entity fails isValidContainer and is handled
            // as a plain block.
            if (isValidContainer(blockEntity)) {
                String containerType = detectContainerType(blockEntity);
                
                analyzeGenericContainer(player, blockEntity, pos, containerType);
                return InteractionResult.SUCCESS;
            } else {
                analyzeBlock(player, level, pos);
                return InteractionResult.SUCCESS;
            }
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Checks run in order and the first match returns true. Names are lowercased, so matching
     * ignores case. The simple name has no package, which is why package-style tokens are tested
     * against the full name. A non-null entity that matches nothing falls through to the
     * reflection test.
     */
    private boolean isValidContainer(BlockEntity blockEntity) {
        if (blockEntity == null) return false;
        
        String className = blockEntity.getClass().getSimpleName().toLowerCase();
        String fullClassName = blockEntity.getClass().getName().toLowerCase();
        
        if (blockEntity instanceof BaseContainerBlockEntity) {
            return true;
        }
        
        if (blockEntity instanceof Container) {
            return true;
        }
        
        if (className.contains("ironchest") || fullClassName.contains("ironchests") ||
            className.contains("copperchest") || className.contains("goldchest") ||
            className.contains("diamondchest") || className.contains("crystalchest") ||
            className.contains("obsidianchest") || className.contains("dirtchest")) {
            return true;
        }
        
        if (fullClassName.contains("sophisticatedstorage") || className.contains("sophisticatedbarrel") ||
            className.contains("sophisticatedchest") || className.contains("sophisticatedshulker")) {
            return true;
        }
        
        // Some tokens match on their own whatever the package: "terminal", "controller", "grid",
        // "drawer", "crate", "cache", "bin" and "barrel". For example, a simple name containing
        // "grid" returns true at the next group.
        if (fullClassName.contains("appliedenergistics") || className.contains("meinterface") ||
            className.contains("terminal") || (className.contains("chest") && fullClassName.contains("ae2"))) {
            return true;
        }
        
        if (fullClassName.contains("refinedstorage") || className.contains("controller") || 
            className.contains("grid") || (className.contains("interface") && fullClassName.contains("rs"))) {
            return true;
        }
        
        if (fullClassName.contains("enderstorage") || className.contains("enderchest") || className.contains("endertank")) {
            return true;
        }
        
        if (fullClassName.contains("storagedrawers") || className.contains("drawer") || className.contains("compacting")) {
            return true;
        }
        
        if (fullClassName.contains("actuallyadditions") || className.contains("giantchest") || className.contains("crate")) {
            return true;
        }
        
        if (fullClassName.contains("thermal") || className.contains("strongbox") || className.contains("cache")) {
            return true;
        }
        
        // "tank" only counts together with "item" in the same simple name, while "bin" alone is
        // enough.
        if (fullClassName.contains("mekanism") || className.contains("bin") || 
            (className.contains("tank") && className.contains("item"))) {
            return true;
        }
        
        if (fullClassName.contains("expandedstorage") || className.contains("barrel") || 
            (className.contains("chest") && fullClassName.contains("expandedstorage"))) {
            return true;
        }
        
        if (fullClassName.contains("quark") && (className.contains("chest") || className.contains("crate"))) {
            return true;
        }
        
        if (fullClassName.contains("colossalchests") || className.contains("colossalchest")) {
            return true;
        }
        
        if (fullClassName.contains("storagenetwork") || (className.contains("storage") && className.contains("request"))) {
            return true;
        }
        
        if (fullClassName.contains("yabba") || className.contains("itembarrel") || className.contains("antibarrel")) {
            return true;
        }
        
        // Reached only when no instanceof or name check matched.
        return hasContainerMethods(blockEntity);
    }

    /**
     * Uses only full-name substrings, in a fixed order where the first match wins. If none
     * matches, BaseContainerBlockEntity gives "vanilla" and anything else gives "modded". For
     * example, a class accepted by isValidContainer only because its simple name contains
     * "drawer", in a package without "storagedrawers", is labelled "vanilla" or "modded".
     */
    private String detectContainerType(BlockEntity blockEntity) {
        if (blockEntity == null) return "unknown";
        
        String className = blockEntity.getClass().getSimpleName().toLowerCase();
        String fullClassName = blockEntity.getClass().getName().toLowerCase();
        
        if (fullClassName.contains("ironchests")) return "ironchests";
        if (fullClassName.contains("sophisticatedstorage")) return "sophisticated";
        if (fullClassName.contains("appliedenergistics")) return "ae2";
        if (fullClassName.contains("refinedstorage")) return "refined_storage";
        if (fullClassName.contains("enderstorage")) return "ender_storage";
        if (fullClassName.contains("storagedrawers")) return "drawers";
        if (fullClassName.contains("actuallyadditions")) return "actually_additions";
        if (fullClassName.contains("thermal")) return "thermal";
        if (fullClassName.contains("mekanism")) return "mekanism";
        if (fullClassName.contains("expandedstorage")) return "expanded_storage";
        if (fullClassName.contains("quark")) return "quark";
        if (fullClassName.contains("colossalchests")) return "colossal";
        if (fullClassName.contains("storagenetwork")) return "storage_network";
        if (fullClassName.contains("yabba")) return "yabba";
        
        if (blockEntity instanceof BaseContainerBlockEntity) {
            return "vanilla";
        }
        
        return "modded";
    }

    /**
     * Counts how many names from the list the class has as public methods and returns true as soon
     * as the count reaches two. For example, a class with getItem and setItem returns true at
     * setItem, while one with only getSlots ends at a count of 1 and returns false.
     */
    private boolean hasContainerMethods(BlockEntity blockEntity) {
        try {
            Class<?> clazz = blockEntity.getClass();
            String[] containerMethods = {
                "getContainerSize", "size", "getSlots", 
                "getStackInSlot", "getItem", "setItem", 
                "getItems", "getContents", "insertItem", "extractItem",
                "canPlaceItem", "canTakeItem"
            };
            
            int methodCount = 0;
            for (String methodName : containerMethods) {
                if (hasMethod(clazz, methodName)) {
                    methodCount++;
                    if (methodCount >= 2) {
                        return true;
                    }
                }
            }
            return false;
            
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getMethods covers public methods, inherited ones included. The match is by name alone, so
     * any overload counts, such as getItem(int).
     */
    private boolean hasMethod(Class<?> clazz, String methodName) {
        try {
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                if (method.getName().equals(methodName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Chooses StageAnalyzer.analyzeContainer for BaseContainerBlockEntity and
     * analyzeGenericContainer otherwise. The analysis runs before any message, so if it throws,
     * the player gets only the failure messages.
     */
    private void analyzeGenericContainer(Player player, BlockEntity blockEntity, BlockPos pos, String containerType) {
        try {
            String analysis;
            
            if (blockEntity instanceof BaseContainerBlockEntity container) {
                analysis = StageAnalyzer.analyzeContainer(container);
            } else {
                analysis = StageAnalyzer.analyzeGenericContainer(blockEntity);
            }
            
            player.m_213846_(
                Component.m_237115_("otherstages.analyzer.config_success")
                    .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD)
            );
            
            player.m_213846_(
                Component.m_237110_("otherstages.analyzer.container_type", containerType.toUpperCase())
                    .m_130940_(ChatFormatting.AQUA)
            );
            
            player.m_213846_(
                Component.m_237110_("otherstages.analyzer.location", pos.m_123344_())
                    .m_130940_(ChatFormatting.GRAY)
            );
            
            player.m_213846_(
                Component.m_237115_("otherstages.analyzer.file_saved")
                    .m_130940_(ChatFormatting.YELLOW)
            );
            
            player.m_213846_(
                Component.m_237115_("otherstages.analyzer.check_folder")
                    .m_130940_(ChatFormatting.GREEN)
            );
            
            showModInfo(player, containerType);
            
            // Splitting an empty analysis still gives one empty element, so the preview header
            // appears with no lines under it.
            String[] lines = analysis.split("\n");
            if (lines.length > 0) {
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.preview")
                        .m_130940_(ChatFormatting.GRAY)
                );
                
                // Only the first three elements are considered. Blank ones are skipped but still
                // use a slot: ["a", "", "b", "c"] prints "a" and "b", then the preview_more notice
                // because the length 4 is greater than 3.
                for (int i = 0; i < Math.min(3, lines.length); i++) {
                    if (!lines[i].trim().isEmpty()) {
                        player.m_213846_(
                            Component.m_237113_("  " + lines[i])
                                .m_130940_(ChatFormatting.WHITE)
                        );
                    }
                }
                
                if (lines.length > 3) {
                    player.m_213846_(
                        Component.m_237115_("otherstages.analyzer.preview_more")
                            .m_130940_(ChatFormatting.GRAY)
                    );
                }
            }
            
        } catch (Exception e) {
            // Reports the exception message and the block entity's simple class name, and logs the
            // position together with the exception.
            player.m_213846_(
                Component.m_237110_("otherstages.analyzer.analysis_failed", e.getMessage())
                    .m_130940_(ChatFormatting.RED)
            );
            player.m_213846_(
                Component.m_237110_("otherstages.analyzer.container_class", blockEntity.getClass().getSimpleName())
                    .m_130940_(ChatFormatting.GRAY)
            );
            OtherStagesMod.LOGGER.error("Error analyzing container at " + pos, e);
        }
    }
    
    /**
     * Only seven labels have their own message and color. Every other label, such as
     * "ender_storage", "vanilla" or "modded", gets the generic message.
     */
    private void showModInfo(Player player, String containerType) {
        switch (containerType) {
            case "ironchests":
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.ironchests")
                        .m_130940_(ChatFormatting.BLUE)
                );
                break;
            case "sophisticated":
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.sophisticated")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE)
                );
                break;
            case "ae2":
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.ae2")
                        .m_130940_(ChatFormatting.DARK_AQUA)
                );
                break;
            case "refined_storage":
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.refined_storage")
                        .m_130940_(ChatFormatting.DARK_BLUE)
                );
                break;
            case "drawers":
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.drawers")
                        .m_130940_(ChatFormatting.GOLD)
                );
                break;
            case "thermal":
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.thermal")
                        .m_130940_(ChatFormatting.RED)
                );
                break;
            case "mekanism":
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.mekanism")
                        .m_130940_(ChatFormatting.DARK_GREEN)
                );
                break;
            default:
                player.m_213846_(
                    Component.m_237115_("otherstages.analyzer.mod_detected.generic")
                        .m_130940_(ChatFormatting.YELLOW)
                );
                break;
        }
    }

    /**
     * Sends the whole analysis string as one message, then a notice that the block is not a
     * container. If StageAnalyzer.analyzeBlock throws, none of these are sent and only the error
     * message goes out.
     */
    private void analyzeBlock(Player player, Level level, BlockPos pos) {
        try {
            String analysis = StageAnalyzer.analyzeBlock(level, pos);
            
            player.m_213846_(
                Component.m_237115_("otherstages.analyzer.block_header")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
            );
            
            player.m_213846_(
                Component.m_237110_("otherstages.analyzer.block_at", pos.m_123344_())
                    .m_130940_(ChatFormatting.AQUA)
            );
            
            player.m_213846_(
                Component.m_237113_(analysis)
                    .m_130940_(ChatFormatting.WHITE)
            );
            
            player.m_213846_(
                Component.m_237115_("item.otherstages.stage_analyzer.not_container")
                    .m_130940_(ChatFormatting.YELLOW)
            );
            
        } catch (Exception e) {
            // The "block" argument fills the error key's first placeholder, and the exception
            // message fills the second.
            player.m_213846_(
                Component.m_237110_("otherstages.analyzer.error", "block", e.getMessage())
                    .m_130940_(ChatFormatting.RED)
            );
            OtherStagesMod.LOGGER.error("Error analyzing block at " + pos, e);
        }
    }

    /**
     * Adds seven entries in a fixed order, whatever the stack, level or flag.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.otherstages.stage_analyzer.tooltip.mods_supported")
                .m_130940_(ChatFormatting.GREEN));
        tooltip.add(Component.m_237115_("item.otherstages.stage_analyzer.tooltip.mod_list_1")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.otherstages.stage_analyzer.tooltip.mod_list_2")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.otherstages.stage_analyzer.tooltip.mod_list_3")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.otherstages.stage_analyzer.tooltip.reflection_info")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("item.otherstages.stage_analyzer.tooltip.instruction")
                .m_130940_(ChatFormatting.YELLOW));
    }
}
