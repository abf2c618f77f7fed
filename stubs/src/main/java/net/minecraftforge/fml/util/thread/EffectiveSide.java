// Stand-in for Forge's effective logical side.
package net.minecraftforge.fml.util.thread;

public class EffectiveSide {
}
