// Stand-in for Minecraft's loot table (a settable list of stacks, handed out as copies).
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public final List<ItemStack> items = new ArrayList<>();

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        for (ItemStack stack : items) loot.add(stack.m_41777_());
        return loot;
    }
}
