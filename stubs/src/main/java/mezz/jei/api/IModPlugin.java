// Stand-in for JEI's mod plugin interface.
package mezz.jei.api;

public interface IModPlugin {
}
