/*
 * Collector that keeps only the first box and zone reported to it and ignores every later call. It
 * exposes that contact as an Optional, which is empty when nothing was added.
 */
package com.briletra.otherstages.boundary;

import com.briletra.otherstages.access.ZoneRef;

import java.util.Optional;

import net.minecraft.world.phys.AABB;

public final class ContactCollector implements CollisionCollector {
    private BoundaryContact firstContact;

    @Override
    public void add(AABB box, ZoneRef zone) {
        if (firstContact == null) {
            firstContact = new BoundaryContact(zone, box);
        }
    }

    public Optional<BoundaryContact> firstContact() {
        return Optional.ofNullable(firstContact);
    }
}
