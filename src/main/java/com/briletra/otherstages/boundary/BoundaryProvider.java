/*
 * Contract for a source of collision boxes; findContact runs the same collection through a
 * ContactCollector and returns the contact it reports.
 */
package com.briletra.otherstages.boundary;

import java.util.Optional;

public interface BoundaryProvider {
    void collectCollisions(BoundaryQuery query, CollisionCollector collector);

    default Optional<BoundaryContact> findContact(BoundaryQuery query) {
        ContactCollector collector = new ContactCollector();
        collectCollisions(query, collector);
        return collector.firstContact();
    }
}
