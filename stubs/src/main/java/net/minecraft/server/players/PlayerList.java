// Stand-in for Minecraft's server player list.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /**
     * Moves and returns the same player object, unlike Minecraft, which builds a new ServerPlayer;
     * keepEverything is ignored.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepEverything) {
        ServerLevel level = server.m_129880_(player.m_8963_());
        BlockPos pos = player.m_8961_();
        if (level == null || pos == null) {
            level = server.m_129880_(Level.f_46428_);
            pos = level.m_220360_();
        }
        player.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        return player;
    }
}
