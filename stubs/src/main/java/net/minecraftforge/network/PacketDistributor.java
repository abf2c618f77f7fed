// Stand-in for Forge's packet distributor.
package net.minecraftforge.network;

public class PacketDistributor<T> {
}
