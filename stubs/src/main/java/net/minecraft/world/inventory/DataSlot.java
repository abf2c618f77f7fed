// Stand-in for Minecraft's menu data slot.
package net.minecraft.world.inventory;

public class DataSlot {
    private int value;

    public int m_6501_() { return value; }
    public void m_6422_(int value) { this.value = value; }
}
