/*
 * Chooses the requirement rule passed to stage validation and kept in each snapshot.
 */
package com.briletra.otherstages.snapshot;

public enum RequirementMode {
    EXACT,
    ANCESTOR_CHAIN,
    ORDER_AT_LEAST
}
