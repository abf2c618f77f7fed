/*
 * Turns the contents of a container block, a single block or a single item stack into compact JSON
 * text built from registry ids and selected NBT. The container entry points choose a way to read
 * the slots: a vanilla container, storage classes matched by class name, the Forge item-handler
 * capability, or reflection. Each stack that is not skipped becomes a one-line JSON object through
 * createItemLine, and repeated lines are dropped while first-seen order is kept. The collected
 * lines are returned joined by ",\n" and also written to a timestamped file under the config
 * folder, named from keywords found in those lines.
 */
package com.briletra.otherstages.util;

import com.briletra.otherstages.OtherStagesMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public class StageAnalyzer {
    /**
     * Pretty printing stays on so analyzeBlock returns indented JSON; createItemLine strips the
     * newlines and indentation this adds, leaving one line per item.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * Analyzes a vanilla container and returns simplified JSON
     */
    public static String analyzeContainer(BaseContainerBlockEntity container) {
        // itemLines keeps first-seen order and processedItems only answers the duplicate check. A
        // line holds just the item id and kept NBT, never the count, so stacks of 64 stone and 3
        // stone collapse into one line.
        List<String> itemLines = new ArrayList<>();
        Set<String> processedItems = new HashSet<>();
        
        // Slots run from 0 up to the m_6643_ bound, each read with m_8020_; stacks for which
        // m_41619_ returns true are skipped.
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) {
                String itemLine = createItemLine(stack);
                if (!processedItems.contains(itemLine)) {
                    processedItems.add(itemLine);
                    itemLines.add(itemLine);
                }
            }
        }
        
        // Save flat configuration file
        saveToConfigFolderFlat(itemLines, generateFileNameFromItems(itemLines));
        
        // Uses the same separator the saved file uses between items, so the returned text matches
        // the file body apart from its header and final newline.
        return String.join(",\n", itemLines);
    }
    
    /**
     * Analyzes a generic container block entity using reflection and capabilities
     */
    public static String analyzeGenericContainer(BlockEntity blockEntity) {
        List<String> itemLines = new ArrayList<>();
        
        // The class-name check runs first, so a matching storage class always takes that path even
        // when it also offers the item-handler capability; only the last branch uses reflection.
        try {
            // Check if it's a Sophisticated Storage container
            if (isSophisticatedStorage(blockEntity)) {
                itemLines = analyzeSophisticatedStorage(blockEntity);
            }
            // Check if it has IItemHandler capability
            else if (hasForgeCapability(blockEntity)) {
                itemLines = analyzeForgeCapability(blockEntity);
            }
            // Try to access items through reflection
            else {
                itemLines = analyzeReflectionContainer(blockEntity);
            }
        } catch (Exception e) {
            // Any exception from the three branches ends here: the caller gets this message text
            // and no file is written. An exception from analyzeSophisticatedStorage has already
            // been logged once there.
            OtherStagesMod.LOGGER.error("Failed to analyze generic container: " + e.getMessage());
            return "Error analyzing container: " + e.getMessage() + 
                   "\nContainer class: " + blockEntity.getClass().getName() +
                   "\nTry with vanilla containers if this persists.";
        }
        
        // Save flat configuration file
        saveToConfigFolderFlat(itemLines, generateFileNameFromItems(itemLines));
        
        return String.join(",\n", itemLines);
    }
    
    /**
     * Checks if the block entity is from Sophisticated Storage mod
     */
    private static boolean isSophisticatedStorage(BlockEntity blockEntity) {
        // Lowercasing makes the match case-insensitive over the fully qualified name, so the
        // package part alone is enough to match.
        String className = blockEntity.getClass().getName().toLowerCase();
        return className.contains("sophisticatedstorage") || 
               className.contains("sophisticatedcore");
    }
    
    /**
     * Analyzes Sophisticated Storage containers
     */
    private static List<String> analyzeSophisticatedStorage(BlockEntity blockEntity) throws Exception {
        List<String> itemLines = new ArrayList<>();
        Set<String> processedItems = new HashSet<>();
        
        // The whole body sits in this try so every failure, including the ones thrown deliberately
        // below, is logged and then rethrown to analyzeGenericContainer.
        try {
            // Try to use the capability system
            LazyOptional<IItemHandler> capability = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER);
            // When the capability is present, its slots are read exactly as analyzeItemHandler
            // would read them.
            if (capability.isPresent()) {
                IItemHandler itemHandler = capability.orElse(null);
                if (itemHandler != null) {
                    for (int i = 0; i < itemHandler.getSlots(); i++) {
                        ItemStack stack = itemHandler.getStackInSlot(i);
                        if (!stack.m_41619_()) {
                            String itemLine = createItemLine(stack);
                            if (!processedItems.contains(itemLine)) {
                                processedItems.add(itemLine);
                                itemLines.add(itemLine);
                            }
                        }
                    }
                    // Returns even when every slot was skipped, so the reflective fallback below
                    // runs only when the capability is absent or yields null.
                    return itemLines;
                }
            }
            
            // Fallback: try to access the inventory directly
            Class<?> clazz = blockEntity.getClass();
            Method inventoryMethod = null;
            
            // Try common method names for Sophisticated Storage
            try {
                // getMethod finds only public methods, inherited ones included. The three names
                // are tried in order and the first one found wins, even if its result later proves
                // unusable.
                inventoryMethod = clazz.getMethod("getInventoryHandler");
            } catch (NoSuchMethodException e) {
                try {
                    inventoryMethod = clazz.getMethod("getStorageWrapper");
                } catch (NoSuchMethodException e2) {
                    try {
                        inventoryMethod = clazz.getMethod("getWrappedStorageHandler");
                    } catch (NoSuchMethodException e3) {
                        // Try to find any field that looks like an inventory
                        Field[] fields = clazz.getDeclaredFields();
                        // getDeclaredFields lists only fields declared on the concrete class, not
                        // its superclasses. The substring test is case-sensitive: a field named
                        // inventoryHandler matches through "inventory", but itemHandler matches
                        // none of the three words.
                        for (Field field : fields) {
                            if (field.getName().contains("inventory") || 
                                field.getName().contains("handler") || 
                                field.getName().contains("storage")) {
                                // setAccessible lets private fields be read. The first matching
                                // field whose value is an IItemHandler wins; matching fields
                                // holding anything else are passed over.
                                field.setAccessible(true);
                                Object inventory = field.get(blockEntity);
                                if (inventory instanceof IItemHandler) {
                                    return analyzeItemHandler((IItemHandler) inventory);
                                }
                            }
                        }
                        // Reached only when none of the method names exist and no declared field
                        // qualified.
                        throw new Exception("No inventory method found for Sophisticated Storage");
                    }
                }
            }
            
            // The found method must itself return an IItemHandler; any other result falls through
            // to the exception below.
            if (inventoryMethod != null) {
                Object inventory = inventoryMethod.invoke(blockEntity);
                if (inventory instanceof IItemHandler) {
                    return analyzeItemHandler((IItemHandler) inventory);
                }
            }
            
            throw new Exception("Could not access Sophisticated Storage inventory");
            
        } catch (Exception e) {
            OtherStagesMod.LOGGER.error("Error with Sophisticated Storage analysis: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Analyzes an IItemHandler
     */
    private static List<String> analyzeItemHandler(IItemHandler handler) {
        List<String> itemLines = new ArrayList<>();
        Set<String> processedItems = new HashSet<>();
        
        // Same slot walk and de-duplication as analyzeContainer, but over handler slots, so
        // capability and reflective results share one line format.
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.m_41619_()) {
                String itemLine = createItemLine(stack);
                if (!processedItems.contains(itemLine)) {
                    processedItems.add(itemLine);
                    itemLines.add(itemLine);
                }
            }
        }
        return itemLines;
    }
    
    /**
     * Checks if the block entity has IItemHandler capability
     */
    private static boolean hasForgeCapability(BlockEntity blockEntity) {
        // An exception from getCapability counts as no capability, which sends
        // analyzeGenericContainer on to the reflection branch instead of failing.
        try {
            LazyOptional<IItemHandler> capability = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER);
            return capability.isPresent();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Analyzes containers with ForgeCapability
     */
    private static List<String> analyzeForgeCapability(BlockEntity blockEntity) throws Exception {
        // The capability is queried again rather than passed in. If it is no longer present, or
        // orElse yields null, the throw sends control to the error text in
        // analyzeGenericContainer.
        LazyOptional<IItemHandler> capability = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER);
        if (capability.isPresent()) {
            IItemHandler itemHandler = capability.orElse(null);
            if (itemHandler != null) {
                return analyzeItemHandler(itemHandler);
            }
        }
        throw new Exception("ForgeCapability not available");
    }
    
    /**
     * Analyzes generic containers using reflection
     */
    private static List<String> analyzeReflectionContainer(BlockEntity blockEntity) throws Exception {
        List<String> itemLines = new ArrayList<>();
        Set<String> processedItems = new HashSet<>();
        
        // Try to find getContainerSize and getItem methods
        int containerSize = getContainerSize(blockEntity);
        
        for (int i = 0; i < containerSize; i++) {
            ItemStack stack = getItemFromContainer(blockEntity, i);
            // Stacks for which m_41619_ returns true are skipped, and a repeated line is kept only
            // at its first slot.
            if (!stack.m_41619_()) {
                String itemLine = createItemLine(stack);
                if (!processedItems.contains(itemLine)) {
                    processedItems.add(itemLine);
                    itemLines.add(itemLine);
                }
            }
        }
        return itemLines;
    }
    
    /**
     * Creates a single line representation of an item
     */
    private static String createItemLine(ItemStack stack) {
        // The id is the item registry key of whatever m_41720_ returns, so the line names the item
        // type and nothing about the count.
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        JsonObject itemObj = new JsonObject();
        itemObj.addProperty("item", itemId.toString());
        
        // Add only significant NBT data
        CompoundTag nbt = stack.m_41783_();
        // No "nbt" member is added when m_41783_ returns null or m_128456_ returns true.
        if (nbt != null && !nbt.m_128456_()) {
            JsonObject nbtObj = simplifyNBTFlat(nbt, true);
            // Top-level keys outside isRelevantNBTKey are dropped before this check. With only
            // Damage and Enchantments present, the result is roughly {"item":
            // "minecraft:diamond_sword","nbt": {"Enchantments": [...]}}. With only Damage, the
            // line is just the item object.
            if (nbtObj.size() > 0) {
                itemObj.add("nbt", nbtObj);
            }
        }
        
        // Convert to single line without indentation
        return GSON.toJson(itemObj).replaceAll("\n *", "");
    }
    
    /**
     * Simplifies NBT to only include relevant custom data (flat structure)
     */
    private static JsonObject simplifyNBTFlat(CompoundTag nbt, boolean topLevel) {
        JsonObject result = new JsonObject();
        
        // Filter out irrelevant top-level NBT tags; nested compounds keep all their keys
        for (String key : nbt.m_128431_()) {
            Tag tag = nbt.m_128423_(key);
            // The key filter applies only when topLevel is true; nested compounds reach this loop
            // with topLevel false and keep every key.
            if (tag != null && (!topLevel || isRelevantNBTKey(key))) {
                addNbtToJsonFlat(result, key, tag);
            }
        }
        
        return result;
    }
    
    /**
     * Converts NBT tag to JSON format (flat structure)
     */
    private static void addNbtToJsonFlat(JsonObject jsonObject, String key, Tag tag) {
        // Dispatches on the tag type id, with ids as labelled in the case comments. Any id without
        // a case adds nothing, so that key is simply missing from the JSON.
        switch (tag.m_7060_()) {
            case 1: // Byte
                jsonObject.addProperty(key, ((ByteTag) tag).m_7063_());
                break;
            case 2: // Short
                jsonObject.addProperty(key, ((ShortTag) tag).m_7053_());
                break;
            case 3: // Int
                jsonObject.addProperty(key, ((IntTag) tag).m_7047_());
                break;
            case 4: // Long
                jsonObject.addProperty(key, ((LongTag) tag).m_7046_());
                break;
            case 5: // Float
                jsonObject.addProperty(key, ((FloatTag) tag).m_7057_());
                break;
            case 6: // Double
                jsonObject.addProperty(key, ((DoubleTag) tag).m_7061_());
                break;
            case 8: // String
                // Strings are stored through m_7916_ rather than a typed getter; the same call is
                // used for string list elements below.
                jsonObject.addProperty(key, tag.m_7916_());
                break;
            case 9: // List
                JsonArray array = new JsonArray();
                ListTag listTag = (ListTag) tag;
                
                // Special handling for enchantments
                if (key.equals("StoredEnchantments") || key.equals("Enchantments")) {
                    for (int i = 0; i < listTag.size(); i++) {
                        Tag element = listTag.get(i);
                        if (element instanceof CompoundTag) {
                            CompoundTag enchantTag = (CompoundTag) element;
                            JsonObject enchantObj = new JsonObject();
                            enchantObj.addProperty("id", enchantTag.m_128461_("id"));
                            enchantObj.addProperty("lvl", enchantTag.m_128451_("lvl"));
                            array.add(enchantObj);
                        }
                    }
                } else {
                    // For other lists, keep compound, int and string elements
                    for (int i = 0; i < listTag.size(); i++) {
                        Tag element = listTag.get(i);
                        if (element instanceof CompoundTag) {
                            // Compound elements go through simplifyNBTFlat with topLevel false, so
                            // the relevant-key filter never reaches inside lists.
                            array.add(simplifyNBTFlat((CompoundTag) element, false));
                        } else {
                            // Only ids 3 and 8 survive, cast the same way as the Int and String
                            // cases above. A list made only of other types still produces an empty
                            // array under its key.
                            switch (element.m_7060_()) {
                                case 3: array.add(((IntTag) element).m_7047_()); break;
                                case 8: array.add(element.m_7916_()); break;
                                // Skip other NBT types
                            }
                        }
                    }
                }
                jsonObject.add(key, array);
                break;
            case 10: // Compound
                // Nested compounds are added whole, minus unsupported tag types, even when the
                // result is empty.
                jsonObject.add(key, simplifyNBTFlat((CompoundTag) tag, false));
                break;
            // Byte arrays, int arrays, long arrays and other types are skipped
        }
    }
    
    /**
     * Saves flat configuration to config folder
     */
    private static void saveToConfigFolderFlat(List<String> itemLines, String fileName) {
        try {
            // Files land in config/otherstages/generated under the game's config directory, and
            // the missing folders are created first.
            File configDir = FMLPaths.CONFIGDIR.get().toFile();
            File otherStagesDir = new File(configDir, "otherstages");
            File generatedDir = new File(otherStagesDir, "generated");
            
            if (!generatedDir.exists()) {
                // The result of mkdirs is not checked; if the folder is still missing, the
                // FileWriter below throws an IOException, which the catch at the end handles.
                generatedDir.mkdirs();
            }
            
            LocalDateTime now = LocalDateTime.now();
            // The second-resolution timestamp is appended to the keyword name, giving names like
            // diamond_tools_sharpness_stage_ followed by the timestamp and .json.
            String timestamp = now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            String fullFileName = fileName + "_" + timestamp + ".json";
            File outputFile = new File(generatedDir, fullFileName);
            
            try (FileWriter writer = new FileWriter(outputFile)) {
                // Three plain-text header lines and a blank line come before the item lines.
                writer.write("Generated stage configuration\n");
                writer.write("Copy these lines to your stage configuration file\n");
                writer.write("Format: one item per line, comma-separated\n\n");
                
                for (int i = 0; i < itemLines.size(); i++) {
                    writer.write(itemLines.get(i));
                    // The last item ends with a plain newline instead of ",\n", so the body equals
                    // the returned string plus a trailing newline.
                    if (i < itemLines.size() - 1) {
                        writer.write(",\n");
                    } else {
                        writer.write("\n");
                    }
                }
            }
            
            OtherStagesMod.LOGGER.info("Stage configuration saved to: {}", outputFile.getAbsolutePath());
            
        } catch (IOException e) {
            // Only IOException is caught. It is logged without rethrowing, so callers still get
            // their analysis text when saving fails.
            OtherStagesMod.LOGGER.error("Failed to save stage configuration file", e);
        }
    }
    
    /**
     * Generates filename from items
     */
    private static String generateFileNameFromItems(List<String> itemLines) {
        Set<String> itemTypes = new HashSet<>();
        Set<String> materials = new HashSet<>();
        Set<String> enchantments = new HashSet<>();
        
        // The tests are substring matches over the whole JSON line, NBT included, so an
        // enchantment id such as minecraft:sharpness counts as well as the item id.
        for (String line : itemLines) {
            // Analyze item type
            if (line.contains("netherite")) {
                materials.add("netherite");
            } else if (line.contains("diamond")) {
                materials.add("diamond");
            } else if (line.contains("iron")) {
                materials.add("iron");
            } else if (line.contains("gold")) {
                materials.add("golden");
            }
            
            // Analyze item category
            if (line.contains("_sword") || line.contains("_axe") || line.contains("_pickaxe") || 
                line.contains("_shovel") || line.contains("_hoe")) {
                itemTypes.add("tools");
            } else if (line.contains("_helmet") || line.contains("_chestplate") || 
                       line.contains("_leggings") || line.contains("_boots")) {
                itemTypes.add("armor");
            } else if (line.contains("enchanted_book")) {
                itemTypes.add("enchanted_books");
            }
            
            // Analyze enchantments
            if (line.contains("sharpness")) {
                enchantments.add("sharpness");
            }
            if (line.contains("protection")) {
                enchantments.add("protection");
            }
        }
        
        // Each set is a HashSet, whose iteration order is unspecified. When lines name several
        // materials or types, which one the name shows is not fixed.
        StringBuilder stageName = new StringBuilder();
        if (!materials.isEmpty()) {
            stageName.append(materials.iterator().next()).append("_");
        }
        if (!itemTypes.isEmpty()) {
            stageName.append(itemTypes.iterator().next()).append("_");
        }
        if (!enchantments.isEmpty()) {
            stageName.append(enchantments.iterator().next()).append("_");
        }
        
        // An empty item list, or lines matching no keyword, give "mixed_items_stage". A single
        // diamond sword with sharpness gives "diamond_tools_sharpness_stage".
        if (stageName.length() == 0) {
            stageName.append("mixed_items_");
        }
        
        stageName.append("stage");
        
        return stageName.toString();
    }
    
    /**
     * Gets the container size using reflection
     */
    private static int getContainerSize(BlockEntity blockEntity) throws Exception {
        Class<?> clazz = blockEntity.getClass();
        
        // Try common methods for getting container size
        try {
            // getMethod sees only public methods. The returned value is cast to Integer and
            // unboxed, so a method returning another type throws, which ends in the caller's error
            // text.
            Method method = clazz.getMethod("getContainerSize");
            return (Integer) method.invoke(blockEntity);
        } catch (NoSuchMethodException e) {
            try {
                Method method = clazz.getMethod("size");
                return (Integer) method.invoke(blockEntity);
            } catch (NoSuchMethodException e2) {
                // Fall back to the Container interface
                if (blockEntity instanceof Container) {
                    return ((Container) blockEntity).m_6643_();
                }
                throw new Exception("No container size method found");
            }
        }
    }
    
    /**
     * Gets an item from the container using reflection
     */
    private static ItemStack getItemFromContainer(BlockEntity blockEntity, int slot) throws Exception {
        Class<?> clazz = blockEntity.getClass();
        
        // Try common methods for getting items
        try {
            // Looked up again for every slot. If the public getItem(int) is missing, the
            // Container's m_8020_ is used instead.
            Method method = clazz.getMethod("getItem", int.class);
            return (ItemStack) method.invoke(blockEntity, slot);
        } catch (NoSuchMethodException e) {
            if (blockEntity instanceof Container) {
                return ((Container) blockEntity).m_8020_(slot);
            }
            throw new Exception("No getItem method found");
        }
    }
    
    /**
     * Checks if NBT key is relevant for stage configuration
     */
    private static boolean isRelevantNBTKey(String key) {
        // Only consulted for top-level keys of a stack's NBT; the listed keys pass and every other
        // key is dropped.
        return switch (key) {
            case "display", "Enchantments", "StoredEnchantments", "CustomPotionEffects", 
                 "Potion", "SkullOwner", "BlockEntityTag", "Items", "Fireworks", "Explosion", "pages",
                 "author", "title", "map" -> true;
            default -> false;
        };
    }
    
    /**
     * Analyzes a block at position
     */
    public static String analyzeBlock(Level level, BlockPos pos) {
        // The block id comes from the registry key of the block returned by m_60734_ on the state
        // at pos.
        BlockState state = level.m_8055_(pos);
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        
        JsonObject result = new JsonObject();
        result.addProperty("block", blockId.toString());
        // The position is stored as whatever m_123344_ returns for pos, added as a JSON property.
        result.addProperty("position", pos.m_123344_());
        
        // Add block states if present
        if (!state.m_61147_().isEmpty()) {
            JsonObject properties = new JsonObject();
            state.m_61148_().forEach((property, value) -> {
                properties.addProperty(property.m_61708_(), value.toString());
            });
            result.add("properties", properties);
        }
        
        // Unlike the item lines, this stays pretty printed across several lines.
        return GSON.toJson(result);
    }
    
    /**
     * Quick analysis for single item
     */
    public static String analyzeSingleItem(ItemStack stack) {
        // A stack for which m_41619_ returns true gives "{}". Otherwise the result is the same
        // one-line form used in container analysis, but no file is saved.
        if (stack.m_41619_()) {
            return "{}";
        }
        
        return createItemLine(stack);
    }
}
