// Stand-in for Minecraft's server-side game mode holder of a player.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    public GameType gameType = GameType.SURVIVAL;

    public GameType m_9290_() { return gameType; }
}
