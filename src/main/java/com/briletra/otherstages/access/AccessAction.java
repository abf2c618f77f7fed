/*
 * Kinds of player action an access check is evaluated for.
 */
package com.briletra.otherstages.access;

public enum AccessAction {
    ENTER,
    REMAIN,
    EXIT,
    TELEPORT,
    RIDE,
    INTERACT,
    BREAK,
    PLACE,
    ATTACK
}
