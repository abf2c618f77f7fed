/*
 * Client-side Forge event handlers. At the end of each client tick they send one
 * RequestStageProgressPacket for each press of the stage-progress key. On logout they reset every
 * warning overlay, the boundary restriction state and the stage cache.
 */
package com.briletra.otherstages.client.events;

import com.briletra.otherstages.OtherStagesMod;
import com.briletra.otherstages.client.ClientKeyMappings;
import com.briletra.otherstages.client.boundary.ClientRestrictionState;
import com.briletra.otherstages.client.gui.BiomeWarningOverlay;
import com.briletra.otherstages.client.gui.DimensionWarningOverlay;
import com.briletra.otherstages.client.gui.StageUnlockedOverlay;
import com.briletra.otherstages.client.gui.StructureWarningOverlay;
import com.briletra.otherstages.core.StageManager;
import com.briletra.otherstages.network.NetworkHandler;
import com.briletra.otherstages.network.packets.RequestStageProgressPacket;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientEvents {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The loop repeats while m_90859_ returns true, sending one packet each time; the phase
        // test is in the condition, so the START phase sends nothing.
        while (event.phase == TickEvent.Phase.END && ClientKeyMappings.OPEN_STAGE_PROGRESS.m_90859_()) {
            NetworkHandler.sendToServer(new RequestStageProgressPacket());
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        OtherStagesMod.LOGGER.debug("Client logging out, resetting state");

        // Resetting every overlay keeps warnings from one session from showing in the next.
        StructureWarningOverlay.reset();
        DimensionWarningOverlay.reset();
        BiomeWarningOverlay.reset();
        StageUnlockedOverlay.reset();
        // Resets the boundary revision to 0 and empties the boundary cache.
        ClientRestrictionState.clear();

        StageManager.clearCache();
    }
}
