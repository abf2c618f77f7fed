// Stand-in for Forge's common setup event.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

public class FMLCommonSetupEvent extends net.minecraftforge.eventbus.api.Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Runs the work at once; Forge queues it for later.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
