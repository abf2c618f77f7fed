/*
 * Immutable outcome of one access check. allow always carries an empty missing-stage list and an
 * empty requirement, with the caller supplying the reason. deny always uses MISSING_STAGE.
 */
package com.briletra.otherstages.access;

import java.util.List;

public record AccessDecision(
    boolean allowed,
    ZoneRef zone,
    AccessAction action,
    List<String> missingStages,
    String primaryRequirement,
    DenialReason reason
) {
    public static AccessDecision allow(ZoneRef zone, AccessAction action, DenialReason reason) {
        return new AccessDecision(true, zone, action, List.of(), "", reason);
    }

    /**
     * A null or blank requirement gives an empty missing list; null becomes "", so
     * primaryRequirement is never null.
     */
    public static AccessDecision deny(ZoneRef zone, AccessAction action, String primaryRequirement) {
        List<String> missingStages = primaryRequirement != null && !primaryRequirement.isBlank()
            ? List.of(primaryRequirement)
            : List.of();
        return new AccessDecision(
            false,
            zone,
            action,
            missingStages,
            primaryRequirement != null ? primaryRequirement : "",
            DenialReason.MISSING_STAGE
        );
    }
}
