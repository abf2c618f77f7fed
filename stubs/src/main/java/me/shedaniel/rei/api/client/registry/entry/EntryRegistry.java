// Stand-in for REI's entry registry: every entry REI knows.
package me.shedaniel.rei.api.client.registry.entry;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import me.shedaniel.rei.api.common.entry.EntryStack;

public class EntryRegistry {
    private static final EntryRegistry INSTANCE = new EntryRegistry();
    public final List<EntryStack<?>> entries = new ArrayList<>();

    public static EntryRegistry getInstance() {
        return INSTANCE;
    }

    public Stream<EntryStack<?>> getEntryStacks() {
        return entries.stream();
    }
}
