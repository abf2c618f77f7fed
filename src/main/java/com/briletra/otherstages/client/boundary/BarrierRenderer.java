/*
 * Draws translucent forcefield-textured faces on client-side boundary boxes near the local player,
 * once per frame at the after-particles stage. onRenderLevel fetches nearby boxes from
 * ClientBoundaryCache and builds a per-frame AabbSpatialLookup from them. For each box,
 * contactFaces picks the faces that face the player, isExteriorFace drops faces covered by a
 * neighbouring box, and the render methods emit one quad per face with an alpha that fades with
 * distance. Vertices are written in world coordinates under a camera-relative pose, and the
 * forcefield batch is flushed before the method returns. If the config values cannot be read,
 * fixed defaults are used.
 */
package com.briletra.otherstages.client.boundary;

import com.briletra.otherstages.core.ConfigManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BarrierRenderer
{
    private static final ResourceLocation FORCEFIELD_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/forcefield.png");
    private static final RenderType FORCEFIELD_RENDER_TYPE = RenderType.m_110473_(FORCEFIELD_TEXTURE);

    private static final double SURFACE_OFFSET = 0.0D;
    /**
     * Horizontal reach of faceReferenceBox; a box must fall within this many blocks of the player
     * sideways before its side, top or bottom faces are considered.
     */
    private static final double PERIPHERAL_FACE_RANGE = 4.5D;
    /**
     * A face still counts when the box overlaps the player by up to this much on that side, so
     * standing flush against or slightly inside a wall keeps it visible.
     */
    private static final double CONTACT_TOLERANCE = 0.08D;
    /**
     * A box whose extent along an axis is at most this value is treated as a thin wall or slab
     * along that axis.
     */
    private static final double THIN_SURFACE_MAX = 0.125D;
    /**
     * Distance outside a face that the neighbour probe reaches; the probe spans from half this
     * distance to the full distance.
     */
    private static final double NEIGHBOR_PROBE = 0.02D;
    /**
     * Upper limit passed to boxesNear, which caps the number of boxes handled per frame.
     */
    private static final int MAX_RENDER_BOXES = 1024;

    private BarrierRenderer()
    {
    }

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event)
    {
        // Drawing happens at only one stage, so the faces are emitted once per frame and not once
        // per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !isEnabled())
        {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;

        // An empty cache skips the spatial query and all of the buffer setup.
        if (level == null || player == null || ClientBoundaryCache.boxCount() == 0)
        {
            return;
        }

        double renderDistance = renderDistance();
        // Example: with the default distance of 16, the area reaches 16 blocks beyond the player's
        // box on every side, including up and down.
        AABB renderArea = player.m_20191_().m_82377_(renderDistance, renderDistance, renderDistance);
        // The query area is one block wider than renderArea, so boxes just past its edge still
        // enter the lookup and can hide faces of boxes inside it.
        List<AABB> boxes = ClientBoundaryCache.boxesNear(level.m_46472_().m_135782_(), renderArea.m_82400_(1.0D), MAX_RENDER_BOXES);

        if (boxes.isEmpty())
        {
            return;
        }

        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = bufferSource.m_6299_(FORCEFIELD_RENDER_TYPE);
        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPosition = event.getCamera().m_90583_();
        AABB playerBox = player.m_20191_();
        AABB faceReferenceBox = playerBox.m_82377_(PERIPHERAL_FACE_RANGE, 0.0D, PERIPHERAL_FACE_RANGE);
        // Built from the full query result, including the one-block margin, and shared by every
        // isExteriorFace call this frame.
        AabbSpatialLookup spatialLookup = AabbSpatialLookup.from(boxes);
        float scroll = 0.0F;

        // Translating by the negative camera position lets vertices be given in world coordinates.
        // The matching pop must run before the method returns.
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);

        // The matrices are read once, after the translation, and reused for every vertex of every
        // box.
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f poseMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();

        for (AABB box : boxes)
        {
            // Boxes that came only from the one-block margin are not drawn, but they still serve
            // as neighbours in spatialLookup.
            if (!renderArea.m_82381_(box))
            {
                continue;
            }

            renderExteriorFaces(consumer, poseMatrix, normalMatrix, spatialLookup, box, playerBox, faceReferenceBox, scroll, renderDistance);
        }

        poseStack.m_85849_();
        // Flushes this render type now, so the quads are drawn at this stage and not with a later
        // batch.
        bufferSource.m_109912_(FORCEFIELD_RENDER_TYPE);
    }

    /**
     * Reads the enable flag from the config. If reading throws IllegalStateException, the barrier
     * is treated as enabled.
     */
    private static boolean isEnabled()
    {
        try
        {
            return ConfigManager.ENABLE_BOUNDARY_GHOST_BARRIER.get();
        }
        catch (IllegalStateException ignored)
        {
            return true;
        }
    }

    /**
     * Reads the configured render distance, falling back to 16 blocks when the config value cannot
     * be read.
     */
    private static double renderDistance()
    {
        try
        {
            return ConfigManager.BOUNDARY_GHOST_BARRIER_RENDER_DISTANCE.get();
        }
        catch (IllegalStateException ignored)
        {
            return 16.0D;
        }
    }

    /**
     * Alpha is computed once per box. A face is drawn only when it is in the contact set and no
     * other box sits directly against it; the contact check comes first, so excluded faces cost no
     * probe query.
     */
    private static void renderExteriorFaces(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix,
            final AabbSpatialLookup spatialLookup, final AABB box, final AABB playerBox, final AABB faceReferenceBox,
            final float scroll, final double renderDistance)
    {
        int alpha = alphaForDistance(box, playerBox, renderDistance);
        EnumSet<BoundaryFace> faces = contactFaces(box, playerBox, faceReferenceBox, renderDistance);

        if (faces.contains(BoundaryFace.WEST) && isExteriorFace(spatialLookup, box, BoundaryFace.WEST))
        {
            renderWest(consumer, poseMatrix, normalMatrix, box, scroll, alpha);
        }
        if (faces.contains(BoundaryFace.EAST) && isExteriorFace(spatialLookup, box, BoundaryFace.EAST))
        {
            renderEast(consumer, poseMatrix, normalMatrix, box, scroll, alpha);
        }
        if (faces.contains(BoundaryFace.NORTH) && isExteriorFace(spatialLookup, box, BoundaryFace.NORTH))
        {
            renderNorth(consumer, poseMatrix, normalMatrix, box, scroll, alpha);
        }
        if (faces.contains(BoundaryFace.SOUTH) && isExteriorFace(spatialLookup, box, BoundaryFace.SOUTH))
        {
            renderSouth(consumer, poseMatrix, normalMatrix, box, scroll, alpha);
        }
        if (faces.contains(BoundaryFace.DOWN) && isExteriorFace(spatialLookup, box, BoundaryFace.DOWN))
        {
            renderDown(consumer, poseMatrix, normalMatrix, box, scroll, alpha);
        }
        if (faces.contains(BoundaryFace.UP) && isExteriorFace(spatialLookup, box, BoundaryFace.UP))
        {
            renderUp(consumer, poseMatrix, normalMatrix, box, scroll, alpha);
        }
    }

    /**
     * Chooses which faces of a box to show relative to the player. Thin boxes get exactly one
     * face, on the player's side. Thicker boxes get every face the player is outside of within
     * renderDistance and near horizontally. If the player overlaps the box and no face qualified,
     * the face with the least penetration is used.
     */
    private static EnumSet<BoundaryFace> contactFaces(final AABB box, final AABB playerBox, final AABB faceReferenceBox,
            final double renderDistance)
    {
        EnumSet<BoundaryFace> faces = EnumSet.noneOf(BoundaryFace.class);
        double sizeX = box.f_82291_ - box.f_82288_;
        double sizeY = box.f_82292_ - box.f_82289_;
        double sizeZ = box.f_82293_ - box.f_82290_;

        // Thin walls and slabs only show the side facing the player
        if (sizeX <= THIN_SURFACE_MAX && sizeZ > THIN_SURFACE_MAX)
        {
            // A wall thin in X but wide in Z shows WEST when the player's centre is at or west of
            // the box centre. Example: box centre x 10.05 and player centre x 8 gives WEST. A box
            // thin in both X and Z skips both thin cases.
            faces.add(playerBox.m_82399_().f_82479_ <= box.m_82399_().f_82479_ ? BoundaryFace.WEST : BoundaryFace.EAST);
            return faces;
        }

        if (sizeZ <= THIN_SURFACE_MAX && sizeX > THIN_SURFACE_MAX)
        {
            faces.add(playerBox.m_82399_().f_82481_ <= box.m_82399_().f_82481_ ? BoundaryFace.NORTH : BoundaryFace.SOUTH);
            return faces;
        }

        // The slab case needs both horizontal extents to exceed the threshold, so a box thin on
        // every axis falls through to the general tests.
        if (sizeY <= THIN_SURFACE_MAX && sizeX > THIN_SURFACE_MAX && sizeZ > THIN_SURFACE_MAX)
        {
            faces.add(playerBox.m_82399_().f_82480_ <= box.m_82399_().f_82480_ ? BoundaryFace.DOWN : BoundaryFace.UP);
            return faces;
        }

        // Each separation is the gap between the player and that face of the box, positive when
        // the player is outside that side. Example: player max X 10.3 and box min X 12 give a
        // westSeparation of 1.7.
        double westSeparation = box.f_82288_ - playerBox.f_82291_;
        double eastSeparation = playerBox.f_82288_ - box.f_82291_;
        double northSeparation = box.f_82290_ - playerBox.f_82293_;
        double southSeparation = playerBox.f_82290_ - box.f_82293_;
        double downSeparation = box.f_82289_ - playerBox.f_82292_;
        double upSeparation = playerBox.f_82289_ - box.f_82292_;
        // X-axis faces need overlap in Z and Z-axis faces need overlap in X, each measured against
        // faceReferenceBox. The bottom and top faces need both.
        boolean xRangeNearby = intervalsOverlap(faceReferenceBox.f_82288_, faceReferenceBox.f_82291_, box.f_82288_, box.f_82291_);
        boolean zRangeNearby = intervalsOverlap(faceReferenceBox.f_82290_, faceReferenceBox.f_82293_, box.f_82290_, box.f_82293_);

        // Accepted range is from -0.08 (slight overlap) up to renderDistance.
        if (westSeparation >= -CONTACT_TOLERANCE && westSeparation <= renderDistance && zRangeNearby)
        {
            faces.add(BoundaryFace.WEST);
        }
        if (eastSeparation >= -CONTACT_TOLERANCE && eastSeparation <= renderDistance && zRangeNearby)
        {
            faces.add(BoundaryFace.EAST);
        }
        if (northSeparation >= -CONTACT_TOLERANCE && northSeparation <= renderDistance && xRangeNearby)
        {
            faces.add(BoundaryFace.NORTH);
        }
        if (southSeparation >= -CONTACT_TOLERANCE && southSeparation <= renderDistance && xRangeNearby)
        {
            faces.add(BoundaryFace.SOUTH);
        }

        if (downSeparation >= -CONTACT_TOLERANCE && downSeparation <= renderDistance && xRangeNearby && zRangeNearby)
        {
            faces.add(BoundaryFace.DOWN);
        }
        if (upSeparation >= -CONTACT_TOLERANCE && upSeparation <= renderDistance && xRangeNearby && zRangeNearby)
        {
            faces.add(BoundaryFace.UP);
        }

        // Reached when the player overlaps the box by more than the tolerance on every candidate
        // side, so the box would otherwise show nothing.
        if (faces.isEmpty() && playerBox.m_82381_(box))
        {
            faces.add(leastPenetratedFace(box, playerBox));
        }

        return faces;
    }

    /**
     * For each axis, takes the side the player's centre lies toward and that side's overlap depth,
     * then returns the shallowest one. Ties keep X over Z and Z over Y, since only a strictly
     * smaller value replaces the current choice. Example: player X 9.7 to 10.3 against box min X
     * 10.0 gives a west penetration of 0.3.
     */
    private static BoundaryFace leastPenetratedFace(final AABB box, final AABB playerBox)
    {
        Vec3 playerCenter = playerBox.m_82399_();
        Vec3 boxCenter = box.m_82399_();

        // Clamped at zero so a side without overlap counts as 0 and wins over any positive depth.
        double westPenetration = Math.max(0.0D, playerBox.f_82291_ - box.f_82288_);
        double eastPenetration = Math.max(0.0D, box.f_82291_ - playerBox.f_82288_);
        double northPenetration = Math.max(0.0D, playerBox.f_82293_ - box.f_82290_);
        double southPenetration = Math.max(0.0D, box.f_82293_ - playerBox.f_82290_);
        double downPenetration = Math.max(0.0D, playerBox.f_82292_ - box.f_82289_);
        double upPenetration = Math.max(0.0D, box.f_82292_ - playerBox.f_82289_);

        BoundaryFace bestFace = playerCenter.f_82479_ <= boxCenter.f_82479_ ? BoundaryFace.WEST : BoundaryFace.EAST;
        double bestPenetration = playerCenter.f_82479_ <= boxCenter.f_82479_ ? westPenetration : eastPenetration;

        double zPenetration = playerCenter.f_82481_ <= boxCenter.f_82481_ ? northPenetration : southPenetration;
        if (zPenetration < bestPenetration)
        {
            bestFace = playerCenter.f_82481_ <= boxCenter.f_82481_ ? BoundaryFace.NORTH : BoundaryFace.SOUTH;
            bestPenetration = zPenetration;
        }

        double yPenetration = playerCenter.f_82480_ <= boxCenter.f_82480_ ? downPenetration : upPenetration;
        if (yPenetration < bestPenetration)
        {
            return playerCenter.f_82480_ <= boxCenter.f_82480_ ? BoundaryFace.DOWN : BoundaryFace.UP;
        }

        return bestFace;
    }

    /**
     * Bounds are inclusive, so intervals that only touch at an end count as overlapping.
     */
    private static boolean intervalsOverlap(final double minA, final double maxA, final double minB, final double maxB)
    {
        return maxA >= minB && minA <= maxB;
    }

    /**
     * Computes the straight-line gap between the box and the player box; each axis gap is 0 where
     * they overlap. Alpha is 165 up to 2 blocks and fades linearly to 70 over max(1,
     * renderDistance - 2) blocks. Example with renderDistance 16: a distance of 9 gives (9 - 2) /
     * 14 = 0.5, so 70 + 47.5 rounds to 118.
     */
    private static int alphaForDistance(final AABB box, final AABB playerBox, final double renderDistance)
    {
        double dx = Math.max(Math.max(box.f_82288_ - playerBox.f_82291_, 0.0D), playerBox.f_82288_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - playerBox.f_82292_, 0.0D), playerBox.f_82289_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - playerBox.f_82293_, 0.0D), playerBox.f_82290_ - box.f_82293_);
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double fadeRange = Math.max(1.0D, renderDistance - 2.0D);
        double fade = 1.0D - Mth.m_14008_((distance - 2.0D) / fadeRange, 0.0D, 1.0D);
        return Mth.m_14045_((int) Math.round(70.0D + 95.0D * fade), 70, 165);
    }

    /**
     * A face is hidden when any other box in the lookup intersects the thin probe outside it. The
     * box itself is skipped by identity.
     */
    private static boolean isExteriorFace(final AabbSpatialLookup spatialLookup, final AABB box, final BoundaryFace face)
    {
        AABB probe = outsideProbe(box, face);

        for (AABB other : spatialLookup.query(probe))
        {
            if (other != box && other.m_82381_(probe))
            {
                return false;
            }
        }

        return true;
    }

    // Thin slab just outside the given face, shrunk slightly so edge-adjacent boxes don't count as neighbours
    private static AABB outsideProbe(final AABB box, final BoundaryFace face)
    {
        // Insets the probe's cross-section from the face edges by up to NEIGHBOR_PROBE on each
        // side.
        double xMargin = margin(box.f_82288_, box.f_82291_);
        double yMargin = margin(box.f_82289_, box.f_82292_);
        double zMargin = margin(box.f_82290_, box.f_82293_);
        double minX = box.f_82288_ + xMargin;
        double maxX = box.f_82291_ - xMargin;
        double minY = box.f_82289_ + yMargin;
        double maxY = box.f_82292_ - yMargin;
        double minZ = box.f_82290_ + zMargin;
        double maxZ = box.f_82293_ - zMargin;

        return switch (face)
        {
            // Example: a box with min X 5 gets a west probe from x 4.98 to 4.99, so it does not
            // touch the box itself.
            case WEST -> new AABB(box.f_82288_ - NEIGHBOR_PROBE, minY, minZ, box.f_82288_ - NEIGHBOR_PROBE / 2.0D, maxY, maxZ);
            case EAST -> new AABB(box.f_82291_ + NEIGHBOR_PROBE / 2.0D, minY, minZ, box.f_82291_ + NEIGHBOR_PROBE, maxY, maxZ);
            case NORTH -> new AABB(minX, minY, box.f_82290_ - NEIGHBOR_PROBE, maxX, maxY, box.f_82290_ - NEIGHBOR_PROBE / 2.0D);
            case SOUTH -> new AABB(minX, minY, box.f_82293_ + NEIGHBOR_PROBE / 2.0D, maxX, maxY, box.f_82293_ + NEIGHBOR_PROBE);
            case DOWN -> new AABB(minX, box.f_82289_ - NEIGHBOR_PROBE, minZ, maxX, box.f_82289_ - NEIGHBOR_PROBE / 2.0D, maxZ);
            case UP -> new AABB(minX, box.f_82292_ + NEIGHBOR_PROBE / 2.0D, minZ, maxX, box.f_82292_ + NEIGHBOR_PROBE, maxZ);
        };
    }

    /**
     * Quarter of the extent, capped at NEIGHBOR_PROBE. Example: an extent of 0.04 gives 0.01, and
     * an extent of 1 gives 0.02. A zero or negative extent gives 0.
     */
    private static double margin(final double min, final double max)
    {
        return Math.min(NEIGHBOR_PROBE, Math.max(0.0D, (max - min) * 0.25D));
    }

    /**
     * Quad on the min X plane with U taken from Z and V from Y. Each face lists its corners in its
     * own order to match its normal.
     */
    private static void renderWest(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix, final AABB box, final float scroll, final int alpha)
    {
        double x = box.f_82288_ - SURFACE_OFFSET;
        float u0 = textureCoordinate(box.f_82290_, scroll);
        float u1 = textureCoordinate(box.f_82293_, scroll);
        float v0 = textureCoordinate(box.f_82289_, -scroll);
        float v1 = textureCoordinate(box.f_82292_, -scroll);
        quad(consumer, poseMatrix, normalMatrix,
                x, box.f_82289_, box.f_82290_, u0, v0,
                x, box.f_82292_, box.f_82290_, u0, v1,
                x, box.f_82292_, box.f_82293_, u1, v1,
                x, box.f_82289_, box.f_82293_, u1, v0,
                -1.0F, 0.0F, 0.0F, alpha);
    }

    /**
     * Quad on the max X plane; corners run from max Z to min Z, the reverse of the west face.
     */
    private static void renderEast(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix, final AABB box, final float scroll, final int alpha)
    {
        double x = box.f_82291_ + SURFACE_OFFSET;
        float u0 = textureCoordinate(box.f_82290_, scroll);
        float u1 = textureCoordinate(box.f_82293_, scroll);
        float v0 = textureCoordinate(box.f_82289_, -scroll);
        float v1 = textureCoordinate(box.f_82292_, -scroll);
        quad(consumer, poseMatrix, normalMatrix,
                x, box.f_82289_, box.f_82293_, u1, v0,
                x, box.f_82292_, box.f_82293_, u1, v1,
                x, box.f_82292_, box.f_82290_, u0, v1,
                x, box.f_82289_, box.f_82290_, u0, v0,
                1.0F, 0.0F, 0.0F, alpha);
    }

    /**
     * Quad on the min Z plane with U from X, listed from max X to min X.
     */
    private static void renderNorth(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix, final AABB box, final float scroll, final int alpha)
    {
        double z = box.f_82290_ - SURFACE_OFFSET;
        float u0 = textureCoordinate(box.f_82288_, scroll);
        float u1 = textureCoordinate(box.f_82291_, scroll);
        float v0 = textureCoordinate(box.f_82289_, -scroll);
        float v1 = textureCoordinate(box.f_82292_, -scroll);
        quad(consumer, poseMatrix, normalMatrix,
                box.f_82291_, box.f_82289_, z, u1, v0,
                box.f_82291_, box.f_82292_, z, u1, v1,
                box.f_82288_, box.f_82292_, z, u0, v1,
                box.f_82288_, box.f_82289_, z, u0, v0,
                0.0F, 0.0F, -1.0F, alpha);
    }

    /**
     * Quad on the max Z plane, listed from min X to max X.
     */
    private static void renderSouth(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix, final AABB box, final float scroll, final int alpha)
    {
        double z = box.f_82293_ + SURFACE_OFFSET;
        float u0 = textureCoordinate(box.f_82288_, scroll);
        float u1 = textureCoordinate(box.f_82291_, scroll);
        float v0 = textureCoordinate(box.f_82289_, -scroll);
        float v1 = textureCoordinate(box.f_82292_, -scroll);
        quad(consumer, poseMatrix, normalMatrix,
                box.f_82288_, box.f_82289_, z, u0, v0,
                box.f_82288_, box.f_82292_, z, u0, v1,
                box.f_82291_, box.f_82292_, z, u1, v1,
                box.f_82291_, box.f_82289_, z, u1, v0,
                0.0F, 0.0F, 1.0F, alpha);
    }

    /**
     * Quad on the min Y plane with U from X and V from Z.
     */
    private static void renderDown(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix, final AABB box, final float scroll, final int alpha)
    {
        double y = box.f_82289_ - SURFACE_OFFSET;
        float u0 = textureCoordinate(box.f_82288_, scroll);
        float u1 = textureCoordinate(box.f_82291_, scroll);
        float v0 = textureCoordinate(box.f_82290_, -scroll);
        float v1 = textureCoordinate(box.f_82293_, -scroll);
        quad(consumer, poseMatrix, normalMatrix,
                box.f_82288_, y, box.f_82293_, u0, v1,
                box.f_82291_, y, box.f_82293_, u1, v1,
                box.f_82291_, y, box.f_82290_, u1, v0,
                box.f_82288_, y, box.f_82290_, u0, v0,
                0.0F, -1.0F, 0.0F, alpha);
    }

    /**
     * Quad on the max Y plane, with corners in the opposite turning order to the bottom face.
     */
    private static void renderUp(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix, final AABB box, final float scroll, final int alpha)
    {
        double y = box.f_82292_ + SURFACE_OFFSET;
        float u0 = textureCoordinate(box.f_82288_, scroll);
        float u1 = textureCoordinate(box.f_82291_, scroll);
        float v0 = textureCoordinate(box.f_82290_, -scroll);
        float v1 = textureCoordinate(box.f_82293_, -scroll);
        quad(consumer, poseMatrix, normalMatrix,
                box.f_82288_, y, box.f_82290_, u0, v0,
                box.f_82291_, y, box.f_82290_, u1, v0,
                box.f_82291_, y, box.f_82293_, u1, v1,
                box.f_82288_, y, box.f_82293_, u0, v1,
                0.0F, 1.0F, 0.0F, alpha);
    }

    /**
     * Texture coordinates come from world position scaled by 0.5, so one texture span covers two
     * blocks. Because they come from world position, patterns on adjacent boxes line up. V faces
     * pass a negated scroll, so V shifts opposite to U.
     */
    private static float textureCoordinate(final double position, final float scroll)
    {
        return (float) (position * 0.5D) + scroll;
    }

    /**
     * Emits four vertices that share one normal and alpha, in the corner order given by the
     * caller.
     */
    private static void quad(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix,
            final double x1, final double y1, final double z1, final float u1, final float v1,
            final double x2, final double y2, final double z2, final float u2, final float v2,
            final double x3, final double y3, final double z3, final float u3, final float v3,
            final double x4, final double y4, final double z4, final float u4, final float v4,
            final float normalX, final float normalY, final float normalZ, final int alpha)
    {
        vertex(consumer, poseMatrix, normalMatrix, x1, y1, z1, u1, v1, normalX, normalY, normalZ, alpha);
        vertex(consumer, poseMatrix, normalMatrix, x2, y2, z2, u2, v2, normalX, normalY, normalZ, alpha);
        vertex(consumer, poseMatrix, normalMatrix, x3, y3, z3, u3, v3, normalX, normalY, normalZ, alpha);
        vertex(consumer, poseMatrix, normalMatrix, x4, y4, z4, u4, v4, normalX, normalY, normalZ, alpha);
    }

    private static void vertex(final VertexConsumer consumer, final Matrix4f poseMatrix, final Matrix3f normalMatrix,
            final double x, final double y, final double z, final float u, final float v,
            final float normalX, final float normalY, final float normalZ, final int alpha)
    {
        // Transforms the position by the pose matrix, then writes a fixed colour with the per-box
        // alpha, the texture coordinates, a fixed overlay and light value, and the normal
        // transformed by normalMatrix, then closes the vertex.
        consumer.m_252986_(poseMatrix, (float) x, (float) y, (float) z)
                .m_6122_(84, 238, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normalMatrix, normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * Render methods place WEST and EAST at min and max X, NORTH and SOUTH at min and max Z, and
     * DOWN and UP at min and max Y.
     */
    private enum BoundaryFace
    {
        WEST,
        EAST,
        NORTH,
        SOUTH,
        DOWN,
        UP
    }

    // Buckets boxes by the unit cells they touch for quick neighbour lookups
    private static final class AabbSpatialLookup
    {
        /**
         * Maps a packed cell key to every box touching that unit cell. A box spanning several
         * cells appears in each of them.
         */
        private final Map<Long, List<AABB>> boxesByCell;

        private AabbSpatialLookup(final Map<Long, List<AABB>> boxesByCell)
        {
            this.boxesByCell = boxesByCell;
        }

        /**
         * Registers each box in every cell from the floor of its min to the floor of its max on
         * each axis, inclusive. Example: a box from x 0 to 1 lands in cells 0 and 1.
         */
        private static AabbSpatialLookup from(final List<AABB> boxes)
        {
            Map<Long, List<AABB>> boxesByCell = new HashMap<>();

            for (AABB box : boxes)
            {
                int minX = cell(box.f_82288_);
                int maxX = cell(box.f_82291_);
                int minY = cell(box.f_82289_);
                int maxY = cell(box.f_82292_);
                int minZ = cell(box.f_82290_);
                int maxZ = cell(box.f_82293_);

                for (int x = minX; x <= maxX; x++)
                {
                    for (int y = minY; y <= maxY; y++)
                    {
                        for (int z = minZ; z <= maxZ; z++)
                        {
                            boxesByCell.computeIfAbsent(key(x, y, z), ignored -> new ArrayList<>()).add(box);
                        }
                    }
                }
            }

            return new AabbSpatialLookup(boxesByCell);
        }

        /**
         * Collects boxes from each cell the area touches. The HashSet drops boxes found in several
         * cells. The result holds candidates in no fixed order, so callers still test for
         * intersection.
         */
        private List<AABB> query(final AABB area)
        {
            Set<AABB> result = new HashSet<>();
            int minX = cell(area.f_82288_);
            int maxX = cell(area.f_82291_);
            int minY = cell(area.f_82289_);
            int maxY = cell(area.f_82292_);
            int minZ = cell(area.f_82290_);
            int maxZ = cell(area.f_82293_);

            for (int x = minX; x <= maxX; x++)
            {
                for (int y = minY; y <= maxY; y++)
                {
                    for (int z = minZ; z <= maxZ; z++)
                    {
                        List<AABB> boxes = this.boxesByCell.get(key(x, y, z));

                        if (boxes != null)
                        {
                            result.addAll(boxes);
                        }
                    }
                }
            }

            return List.copyOf(result);
        }

        private static int cell(final double coordinate)
        {
            // Floor rounds negative coordinates downward, so -0.5 maps to cell -1, whereas a plain
            // int cast would give 0.
            return (int) Math.floor(coordinate);
        }

        // Packs 26 bits of x, 26 bits of z and 12 bits of y into one long
        private static long key(final int x, final int y, final int z)
        {
            // Only the low bits are kept, so cells that differ by multiples of 2^26 in x or z, or
            // 4096 in y, share a key. Such matches only add candidates that the caller's
            // intersection test rejects.
            return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
        }
    }
}
