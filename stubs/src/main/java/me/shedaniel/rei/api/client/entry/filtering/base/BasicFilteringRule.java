// Stand-in for REI's basic filtering rule: the entries it hides.
package me.shedaniel.rei.api.client.entry.filtering.base;

import java.util.LinkedHashSet;
import java.util.Set;

import me.shedaniel.rei.api.common.entry.EntryStack;

public class BasicFilteringRule<T> {
    public final Set<EntryStack<?>> hidden = new LinkedHashSet<>();

    public void hide(EntryStack<?> entry) {
        hidden.add(entry);
    }

    public void show(EntryStack<?> entry) {
        hidden.remove(entry);
    }
}
