// Stand-in for REI's Forge client plugin annotation.
package me.shedaniel.rei.forge;

public @interface REIPluginClient {
}
