// Stand-in for JEI's ingredient manager: the ingredients currently shown, per type.
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

public class IIngredientManager {
    private final Map<IIngredientType<?>, List<Object>> shown = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <V> Collection<V> getAllIngredients(IIngredientType<V> type) {
        return new ArrayList<>((List<V>) shown.getOrDefault(type, List.of()));
    }

    public <V> void addIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
        shown.computeIfAbsent(type, t -> new ArrayList<>()).addAll(ingredients);
    }

    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
        List<Object> list = shown.get(type);
        if (list != null) {
            list.removeIf(shownOne -> ingredients.stream().anyMatch(removed -> same(shownOne, removed)));
        }
    }

    private static boolean same(Object a, Object b) {
        return a.equals(b) || a instanceof ItemStack x && b instanceof ItemStack y && x.m_41720_() == y.m_41720_();
    }
}
