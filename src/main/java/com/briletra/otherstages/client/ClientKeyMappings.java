/*
 * Declares one client-only key binding in the mod's own category and registers it when the mod
 * event bus fires RegisterKeyMappingsEvent.
 */
package com.briletra.otherstages.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientKeyMappings {
    /**
     * Constructing the mapping does not register it; onRegisterKeyMappings must pass this same
     * instance to the event.
     */
    public static final KeyMapping OPEN_STAGE_PROGRESS = new KeyMapping(
            "key.otherstages.open_progress",
            InputConstants.Type.KEYSYM,
            80, // P key
            "key.categories.otherstages"
    );

    private ClientKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_STAGE_PROGRESS);
    }
}
