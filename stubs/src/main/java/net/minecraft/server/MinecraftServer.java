// Stand-in for the Minecraft server: the overworld, nether and end, the player list and advancements.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.network.simple.SimpleChannel;

public class MinecraftServer {
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    public MinecraftServer() {
        // Only these three levels exist, fixed at construction, unlike a real server, which can
        // load more dimensions.
        for (ResourceKey<Level> key : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) levels.put(key, new ServerLevel(this, key));
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList m_6846_() { return playerList; }
    public ServerAdvancementManager m_129889_() { return advancements; }

    private Path worldDir;
    private Commands commands;

    // The host's part of a start: the world's server configs load, commands register, the start is announced.
    public void startServer(Path worldDir) {
        this.worldDir = worldDir;
        StandInLoader.loadServerConfigs(worldDir);
        commands = new Commands();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    // A player joins the overworld with its saved data; in single player the client's player joins with it.
    public ServerPlayer joinPlayer(String name, int permissionLevel) {
        ServerLevel overworld = m_129880_(Level.f_46428_);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, overworld, new GameProfile(id, name));
        player.permissionLevel = permissionLevel;
        try {
            // Player data is read from a plain SNBT text file, unlike Minecraft, which keeps
            // compressed binary NBT in a .dat file.
            if (Files.exists(playerFile(id))) player.readAdditionalSaveData(TagParser.m_129359_(Files.readString(playerFile(id))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        playerList.m_11314_().add(player);
        overworld.entities.add(player);
        if (FMLEnvironment.dist == Dist.CLIENT && SimpleChannel.clientConnectionPlayer == null) {
            SimpleChannel.clientConnectionPlayer = player;
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.f_91073_ = new ClientLevel(Level.f_46428_);
            minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, player.m_36316_());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    // Runs a line typed by the player; the returned source holds the command's answers.
    public CommandSourceStack runCommand(ServerPlayer player, String line) {
        CommandSourceStack source = new CommandSourceStack(this, player, player.permissionLevel);
        commands.performPrefixedCommand(source, line);
        return source;
    }

    /**
     * Only advances each level's game time and posts the tick events: no world, entity or player
     * logic runs, and each player's START and END tick events are posted back to back.
     */
    public void tick() {
        levels.values().forEach(level -> level.gameTime++);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    // Players leave and are saved, then the stop is announced.
    public void stopServer() {
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            CompoundTag tag = new CompoundTag();
            player.addAdditionalSaveData(tag);
            try {
                Files.createDirectories(playerFile(player.m_20148_()).getParent());
                Files.writeString(playerFile(player.m_20148_()), tag.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            playerList.m_11314_().remove(player);
            player.m_9236_().entities.remove(player);
        }
        if (SimpleChannel.clientConnectionPlayer != null) {
            SimpleChannel.clientConnectionPlayer = null;
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_91152_(null);
            minecraft.f_91074_ = null;
            minecraft.f_91073_ = null;
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    private Path playerFile(UUID id) {
        return worldDir.resolve("playerdata").resolve(id + ".snbt");
    }
}
