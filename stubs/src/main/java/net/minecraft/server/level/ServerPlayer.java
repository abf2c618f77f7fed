// Stand-in for Minecraft's server player: keeps the chat and action-bar messages it was sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl f_8906_;
    public int permissionLevel;
    public final List<Component> chatMessages = new ArrayList<>();
    public final List<Component> actionBarMessages = new ArrayList<>();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    /**
     * Reads a plain field instead of the server's operator list.
     */
    public boolean m_20310_(int level) { return permissionLevel >= level; }
    public void m_213846_(Component message) { chatMessages.add(message); }
    public void m_5661_(Component message, boolean actionBar) { (actionBar ? actionBarMessages : chatMessages).add(message); }
    public PlayerAdvancements m_8960_() { return advancements; }
    public ServerStatsCounter m_8951_() { return stats; }
    public void m_36220_(ResourceLocation stat) { stats.values.merge(Stats.CUSTOM.m_12902_(stat), 1, Integer::sum); }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public BlockPos m_8961_() { return respawnPosition; }

    /**
     * Angle, forced and sendMessage are ignored, unlike Minecraft, which stores the angle and
     * forced flag and may tell the player.
     */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = dimension;
        respawnPosition = pos;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) {
            m_9236_().entities.remove(this);
            level.entities.add(this);
            setLevel(level);
        }
        setRot(yRot, xRot);
        setPos(x, y, z);
    }

    /**
     * Only the XpLevel and GameType entries are written, far less than Minecraft saves.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128356_("XpLevel", f_36078_);
        tag.m_128359_("GameType", f_8941_.gameType.name());
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        f_36078_ = (int) tag.m_128454_("XpLevel");
        if (tag.m_128441_("GameType")) f_8941_.gameType = GameType.valueOf(tag.m_128461_("GameType"));
    }
}
