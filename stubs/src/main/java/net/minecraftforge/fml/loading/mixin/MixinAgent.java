// Stand-in for the part of ModLauncher that boots Mixin and runs its transformer as classes load.
package net.minecraftforge.fml.loading.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    private MixinAgent() {
    }

    // Agent argument: "client" or "server" (default), the side whose mixins apply.
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        // Any argument other than "client", including none, gives the server side.
        StandInMixinService.side = "client".equalsIgnoreCase(args) ? "CLIENT" : "SERVER";
        MixinBootstrap.init();
        Mixins.addConfiguration("otherstages.mixins.json");
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Only net/minecraft/ classes are offered to Mixin, and only after the service
                // holds a transformer; earlier classes load untransformed.
                if (name == null || !name.startsWith("net/minecraft/") || StandInMixinService.transformer == null) {
                    return null;
                }
                String className = name.replace('/', '.');
                return StandInMixinService.transformer.transformClassBytes(className, className, bytes);
            }
        });
    }
}
