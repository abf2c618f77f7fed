// Stand-in for Minecraft's player: profile, inventory (hands and armour live in it), menus, experience.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public final List<ItemStack> dropped = new ArrayList<>();
    public final List<SoundEvent> playedSounds = new ArrayList<>();

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() { return profile; }
    public Inventory m_150109_() { return inventory; }
    public Component m_5446_() { return Component.m_237113_(profile.getName()); }
    /**
     * Always false in this stub, whereas Minecraft's creative check reads the player's game mode.
     */
    public boolean m_7500_() { return false; }
    public boolean m_5833_() { return false; }
    public boolean m_36341_() { return m_6144_(); }
    public void m_6749_(int levels) { f_36078_ = Math.max(0, f_36078_ + levels); }
    /**
     * Only records the stack in the dropped list; Minecraft spawns it in the level as an item
     * entity.
     */
    public void m_36176_(ItemStack stack, boolean includeThrower) { dropped.add(stack); }
    /**
     * Awards nothing in this stub, unlike Minecraft, which adds to the player's stats.
     */
    public void m_36220_(ResourceLocation stat) {}
    public void m_6915_() { f_36096_ = f_36095_; }
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { playedSounds.add(sound); }

    private int slot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.f_35977_ : slot == EquipmentSlot.OFFHAND ? 40 : 34 + slot.ordinal();
    }

    public ItemStack m_6844_(EquipmentSlot slot) { return inventory.m_8020_(slot(slot)); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { inventory.m_6836_(slot(slot), stack); }
}
