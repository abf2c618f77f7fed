// Stand-in for JEI's vanilla ingredient types.
package mezz.jei.api.constants;

public class VanillaTypes {
}
