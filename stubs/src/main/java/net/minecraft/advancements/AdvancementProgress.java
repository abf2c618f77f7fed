// Stand-in for Minecraft's advancement progress.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Collection<String> criteria) { criteria.forEach(c -> this.criteria.put(c, false)); }

    public boolean grantProgress(String criterion) { return criteria.replace(criterion, false, true); }
    public boolean m_8193_() { return !criteria.isEmpty() && !criteria.containsValue(false); }
    public Iterable<String> m_8220_() { return select(true); }
    public Iterable<String> m_8219_() { return select(false); }

    private List<String> select(boolean done) { return criteria.keySet().stream().filter(c -> criteria.get(c) == done).toList(); }
}
