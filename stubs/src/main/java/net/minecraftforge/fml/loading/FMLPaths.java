// Stand-in for Forge's game paths.
package net.minecraftforge.fml.loading;

public enum FMLPaths {
}
