// Stand-in for JEI's ingredient manager.
package mezz.jei.api.runtime;

public interface IIngredientManager {
}
