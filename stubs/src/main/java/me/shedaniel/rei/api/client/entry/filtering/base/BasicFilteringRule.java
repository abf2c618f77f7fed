// Stand-in for REI's basic filtering rule.
package me.shedaniel.rei.api.client.entry.filtering.base;

public interface BasicFilteringRule<T> {
}
