// Stand-in for JEI's plugin annotation.
package mezz.jei.api;

public @interface JeiPlugin {
}
