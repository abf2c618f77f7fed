// Stand-in for Forge's config spec, on night-config.
package net.minecraftforge.common;

public class ForgeConfigSpec {
}
