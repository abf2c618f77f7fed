// Stand-in for Forge's network registry.
package net.minecraftforge.network;

public class NetworkRegistry {
}
