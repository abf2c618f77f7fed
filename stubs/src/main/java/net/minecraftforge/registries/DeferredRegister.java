// Stand-in for Forge's deferred register.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
