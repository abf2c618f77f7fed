// Stand-in for REI's filtering rule registry.
package me.shedaniel.rei.api.client.entry.filtering;

public interface FilteringRuleTypeRegistry {
}
