// Stand-in for REI's filtering rule registry.
package me.shedaniel.rei.api.client.entry.filtering;

import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;

public class FilteringRuleTypeRegistry {
    private static final FilteringRuleTypeRegistry INSTANCE = new FilteringRuleTypeRegistry();
    private final BasicFilteringRule<?> basic = new BasicFilteringRule<>();

    public static FilteringRuleTypeRegistry getInstance() {
        return INSTANCE;
    }

    public BasicFilteringRule<?> basic() {
        return basic;
    }
}
