// Stand-in for REI's entry stack.
package me.shedaniel.rei.api.common.entry;

public interface EntryStack<T> {
}
