// Stand-in for Minecraft's action-bar packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetActionBarTextPacket implements Packet<Object> {
    private final Component text;

    /**
     * Keeps only the text, with no encoding or handling step, unlike Minecraft's packet.
     */
    public ClientboundSetActionBarTextPacket(Component text) {
        this.text = text;
    }

    public Component getText() {
        return text;
    }
}
