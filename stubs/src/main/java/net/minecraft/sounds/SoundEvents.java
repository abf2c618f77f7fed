// Stand-in for Minecraft's vanilla sound events.
package net.minecraft.sounds;

public class SoundEvents {
}
