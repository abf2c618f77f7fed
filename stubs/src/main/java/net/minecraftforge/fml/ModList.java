// Stand-in for Forge's loaded mod list.
package net.minecraftforge.fml;

public class ModList {
}
