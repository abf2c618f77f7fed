// Stand-in for Forge's effective logical side.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class EffectiveSide {
    public static LogicalSide get() {
        // Decided by dist here; Forge checks the running thread.
        return FMLEnvironment.dist == Dist.CLIENT ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
