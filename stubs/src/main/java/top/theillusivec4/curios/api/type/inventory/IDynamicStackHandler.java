// Stand-in for Curios' dynamic stack handler.
package top.theillusivec4.curios.api.type.inventory;

public interface IDynamicStackHandler {
}
