/*
 * Immutable snapshot of where a player last stood at an accepted spot, with their rotation, the
 * level tick and the stage snapshot revision at that moment.
 */
package com.briletra.otherstages.enforcement;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record SafePosition(
    ResourceKey<Level> dimension,
    Vec3 position,
    float yRot,
    float xRot,
    long tick,
    long snapshotRevision
) {}
