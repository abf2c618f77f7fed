// Stand-in for Minecraft's game rules: boolean rules with defaults the host may override.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key f_46137_ = new Key("doEntityDrops", true);
    public final Map<Key, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key key) { return values.getOrDefault(key, key.defaultValue); }

    public record Key(String name, boolean defaultValue) {}
}
