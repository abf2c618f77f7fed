/*
 * Removes blocked items from Curios slots, but only when the Curios mod is loaded. It reaches
 * CuriosSlotAdapter only by reflection, so that class and its Curios imports are never loaded
 * otherwise. The adapter's static sanitizeBlockedSlots method is looked up once and cached in
 * sanitizeMethod, and each call then invokes it with the player and the removal callback. Any
 * lookup or invocation failure returns false, and these failures share one warning, after which
 * later failures are silent.
 */
package com.briletra.otherstages.integration.curios;

import com.briletra.otherstages.OtherStagesMod;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

public final class CuriosIntegrationBridge {
    private static final String CURIOS_MOD_ID = "curios";
    // Loaded reflectively so Curios classes are only touched when the mod is present
    private static final String ADAPTER_CLASS = "com.briletra.otherstages.integration.curios.CuriosSlotAdapter";

    /**
     * Cached after the first successful lookup; it stays null after a failed one, so the lookup is
     * tried again on each later call.
     */
    private static Method sanitizeMethod;
    private static boolean warningLogged;

    private CuriosIntegrationBridge() {
    }

    /**
     * Returns false both when nothing was removed and when the integration could not run, so
     * callers cannot tell these cases apart.
     */
    public static boolean sanitizeBlockedSlots(Player player, Consumer<ItemStack> onRemoved) {
        // The mod check runs on every call before any reflection, so without Curios the adapter
        // class is never touched.
        if (player == null || onRemoved == null || !ModList.get().isLoaded(CURIOS_MOD_ID)) {
            return false;
        }

        Method method = resolveSanitizeMethod();
        if (method == null) {
            return false;
        }

        try {
            // The target is static, so the receiver is null; the cast unboxes the adapter's
            // boolean result.
            return (boolean) method.invoke(null, player, onRemoved);
        } catch (ReflectiveOperationException | LinkageError exception) {
            logWarningOnce("Failed to invoke Curios integration", exception);
            return false;
        }
    }

    private static Method resolveSanitizeMethod() {
        if (sanitizeMethod != null) {
            return sanitizeMethod;
        }

        try {
            Class<?> adapterClass = Class.forName(ADAPTER_CLASS);
            sanitizeMethod = adapterClass.getMethod("sanitizeBlockedSlots", Player.class, Consumer.class);
            return sanitizeMethod;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logWarningOnce("Failed to initialize Curios integration", exception);
            return null;
        }
    }

    private static void logWarningOnce(String message, Throwable throwable) {
        if (warningLogged) {
            return;
        }
        // The flag is set before logging, so only the first failure from either the lookup or the
        // invocation is ever reported.
        warningLogged = true;
        OtherStagesMod.LOGGER.warn("{}; Curios slots will not be sanitized", message, throwable);
    }
}
