/*
 * The three kinds of zone that access checks distinguish.
 */
package com.briletra.otherstages.access;

public enum ZoneType {
    BIOME,
    STRUCTURE,
    DIMENSION
}
