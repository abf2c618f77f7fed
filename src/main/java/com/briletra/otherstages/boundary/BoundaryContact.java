/*
 * Pairs a blocked zone with the box where it was met.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.access.ZoneRef;

import net.minecraft.world.phys.AABB;

public record BoundaryContact(ZoneRef zone, AABB box) {
}
