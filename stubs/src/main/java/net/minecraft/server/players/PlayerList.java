// Stand-in for Minecraft's server player list.
package net.minecraft.server.players;

public class PlayerList {
}
