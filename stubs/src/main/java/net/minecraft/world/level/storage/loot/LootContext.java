// Stand-in for Minecraft's loot context.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final Map<LootContextParam<?>, Object> params = new HashMap<>();

    public <T> LootContext withParameter(LootContextParam<T> param, T value) {
        params.put(param, value);
        return this;
    }

    public boolean m_78936_(LootContextParam<?> param) { return params.get(param) != null; }

    @SuppressWarnings("unchecked")
    public <T> T m_165124_(LootContextParam<T> param) { return (T) params.get(param); }
}
