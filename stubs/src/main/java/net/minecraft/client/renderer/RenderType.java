// Stand-in for Minecraft's render type.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    public final String name;
    public final ResourceLocation texture;

    public RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        // This stub makes a new type on every call; Minecraft caches one per texture.
        return new RenderType("translucent", texture);
    }
}
