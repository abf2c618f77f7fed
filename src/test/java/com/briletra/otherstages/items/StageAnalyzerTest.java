/*
 * Checks what the stage analyzer item does when used on a block. Sneaking on a container writes
 * one generated JSON file that lists its non-empty slots in slot order, with NBT where a stack has
 * it. Sneaking on a plain block prints its block data to chat, and using the item without sneaking
 * only prints instructions.
 */
package com.briletra.otherstages.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briletra.otherstages.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class StageAnalyzerTest {

    @Test
    void sneakUseOnAContainerWritesItsItemList() throws IOException {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.m_284548_();
        BaseContainerBlockEntity chest = new BaseContainerBlockEntity(27);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // The double space in the custom name must come through unchanged in the written JSON.
        sword.m_41751_(TagParser.m_129359_("{display: {Name: \"My  Sword\"}}"));
        chest.m_6836_(0, sword);
        // Only slots 0 and 5 are filled, and the output holds exactly two entries, so empty slots
        // are skipped and only the last entry lacks a trailing comma.
        chest.m_6836_(5, new ItemStack(Items.EMERALD));
        BlockPos pos = new BlockPos(1, 64, 1);
        level.blockEntities.put(pos, chest);
        player.shiftKeyDown = true;

        assertEquals(InteractionResult.SUCCESS, ModItems.STAGE_ANALYZER.get().m_6225_(new UseOnContext(level, player, pos)));

        Path generated = TestHost.GAME_DIR.resolve("config/otherstages/generated");
        List<Path> files;
        try (var list = Files.list(generated)) {
            files = list.toList();
        }
        // Exactly one file in the folder means this single use wrote a single output.
        assertEquals(1, files.size());
        String written = Files.readString(files.get(0));
        assertTrue(written.contains("{\"item\": \"minecraft:diamond_sword\",\"nbt\": {\"display\": {\"Name\": \"My  Sword\"}}},\n"
                + "{\"item\": \"minecraft:emerald\"}\n"), written);
        assertEquals("Stage configuration generated!", player.chatMessages.get(0).getString());
    }

    @Test
    void useOnAPlainBlockReportsItAndWithoutSneakingGivesInstructions() {
        ServerPlayer player = TestHost.start();
        ServerLevel level = player.m_284548_();
        BlockPos pos = new BlockPos(2, 64, 2);
        level.blocks.put(pos, new BlockState(Blocks.STONE));
        UseOnContext use = new UseOnContext(level, player, pos);

        // Without sneaking the use returns PASS and sends only the instruction line.
        assertEquals(InteractionResult.PASS, ModItems.STAGE_ANALYZER.get().m_6225_(use));
        assertEquals(List.of("Sneak and right-click a block or container to analyze it."),
                player.chatMessages.stream().map(Component::getString).toList());

        player.shiftKeyDown = true;
        ModItems.STAGE_ANALYZER.get().m_6225_(use);
        List<String> chat = player.chatMessages.stream().map(Component::getString).toList();
        // Index 0 still holds the instruction line from the first use, so the analysis starts at
        // index 1; index 2 is not checked, and index 3 holds the block's JSON.
        assertEquals("Block Analysis", chat.get(1));
        assertTrue(chat.get(3).contains("\"block\": \"minecraft:stone\""), chat.get(3));
        assertEquals("This block is not a container. Only its block information was analyzed.", chat.get(4));
    }
}
