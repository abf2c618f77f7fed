// Stand-in for Forge's level render stage event.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
    /**
     * Forge's Stage is a class holding many stages; this stub has only one.
     */
    public enum Stage { AFTER_PARTICLES }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Camera getCamera() {
        return camera;
    }
}
