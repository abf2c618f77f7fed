// Stand-in for ModLauncher's Mixin service bootstrap.
package net.minecraftforge.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/**
 * Selects StandInMixinService; bootstrap() does nothing.
 */
public class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "OtherStagesStandIn"; }
    @Override public String getServiceClassName() { return StandInMixinService.class.getName(); }
    @Override public void bootstrap() { }
}
