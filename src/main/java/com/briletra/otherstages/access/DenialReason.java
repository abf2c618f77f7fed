package com.briletra.otherstages.access;

/**
 * Also set on allowed decisions to say why access was granted. NONE means the player's stages were
 * enough.
 */
public enum DenialReason {
    NONE,
    STAGE_MODE_DISABLED,
    ZONE_NOT_RESTRICTED,
    BYPASS_ALLOWED,
    MISSING_STAGE
}
