// Stand-in for Forge's loaded mod list.
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * A fixed set of ids; Forge lists the mods actually loaded.
     */
    public final Set<String> loadedMods = new HashSet<>(Set.of("minecraft", "forge", "otherstages"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loadedMods.contains(modId);
    }
}
