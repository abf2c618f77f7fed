// Stand-in for JEI's ingredient type key.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
