/*
 * Tags why a recovery ran; RecoveryService passes it into its log messages.
 */
package com.briletra.otherstages.enforcement;

public enum RecoveryReason {
    MOVEMENT_WATCHDOG,
    LOGIN,
    RESPAWN,
    DIMENSION_CHANGE,
    VEHICLE
}
