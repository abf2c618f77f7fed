// Stand-in for Minecraft's vertex sink used while rendering.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
