// Stand-in for Minecraft's mutable chat component.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
}
