// Stand-in for REI's client plugin interface.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;

public interface REIClientPlugin {
    default void registerBasicEntryFiltering(BasicFilteringRule<?> rule) {
    }
}
