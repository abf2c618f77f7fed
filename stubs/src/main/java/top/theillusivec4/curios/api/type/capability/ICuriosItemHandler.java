// Stand-in for Curios' item handler.
package top.theillusivec4.curios.api.type.capability;

public interface ICuriosItemHandler {
}
