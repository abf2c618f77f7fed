/*
 * Callback that receives each collision box together with the zone that produced it.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.access.ZoneRef;

import net.minecraft.world.phys.AABB;

public interface CollisionCollector {
    void add(AABB box, ZoneRef zone);
}
