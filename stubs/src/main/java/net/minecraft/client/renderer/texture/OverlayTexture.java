// Stand-in for Minecraft's overlay texture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
