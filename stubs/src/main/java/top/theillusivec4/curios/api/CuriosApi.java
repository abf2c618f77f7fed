// Stand-in for Curios' API entry point.
package top.theillusivec4.curios.api;

public class CuriosApi {
}
