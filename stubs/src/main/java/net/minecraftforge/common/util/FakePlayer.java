// Stand-in for Forge's fake player.
package net.minecraftforge.common.util;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer(net.minecraft.server.level.ServerLevel level, com.mojang.authlib.GameProfile profile) { super(level.server, level, profile); }
}
