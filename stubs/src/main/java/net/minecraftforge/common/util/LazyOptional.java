// Stand-in for Forge's lazy optional.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
