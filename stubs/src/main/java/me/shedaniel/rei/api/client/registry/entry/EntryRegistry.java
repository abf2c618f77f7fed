// Stand-in for REI's entry registry.
package me.shedaniel.rei.api.client.registry.entry;

public interface EntryRegistry {
}
