// Stand-in for Forge's capabilities.
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
