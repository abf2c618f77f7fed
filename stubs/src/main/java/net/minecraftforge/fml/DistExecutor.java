// Stand-in for Forge's side-conditional runner.
package net.minecraftforge.fml;

public class DistExecutor {
}
