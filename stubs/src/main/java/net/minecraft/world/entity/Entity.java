// Stand-in for Minecraft's entity: position, box, level, riding, and a plain move/collide against collision boxes.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Entity {
    private static final double EPSILON = 1.0E-7;
    private final EntityType<?> type;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private AABB bb;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int f_19797_;
    public boolean shiftKeyDown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public UUID m_20148_() { return uuid; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public Level m_20193_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level instanceof ServerLevel s ? s.server : null; }
    public Component m_5446_() { return type.m_20676_(); }
    public boolean m_20310_(int permissionLevel) { return false; }
    public void m_213846_(Component message) {}
    public boolean m_6144_() { return shiftKeyDown; }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }
    public AABB m_20191_() { return bb; }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double w = type.width / 2;
        bb = new AABB(x - w, y, z - w, x + w, y + type.height, z + w);
    }

    public void m_6021_(double x, double y, double z) { setPos(x, y, z); }

    public void move(Vec3 movement) {
        Vec3 v = collide(movement);
        setPos(x + v.f_82479_, y + v.f_82480_, z + v.f_82481_);
    }

    /**
     * No step-up onto ledges is tried, unlike Minecraft's collide.
     */
    public Vec3 collide(Vec3 movement) {
        AABB box = m_20191_();
        List<VoxelShape> shapes = new ArrayList<>(level.getBlockCollisions(box.m_82369_(movement)));
        return collideBoundingBox(this, movement, box, level, shapes);
    }

    /**
     * Always resolves Y, then X, then Z, unlike Minecraft, which after Y resolves whichever of X
     * and Z is larger first.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        double[] d = {movement.f_82479_, movement.f_82480_, movement.f_82481_};
        for (int axis : new int[] {1, 0, 2}) {
            for (VoxelShape shape : shapes) d[axis] = clip(axis, box, shape.box, d[axis]);
            box = box.m_82383_(new Vec3(axis == 0 ? d[0] : 0, axis == 1 ? d[1] : 0, axis == 2 ? d[2] : 0));
        }
        return new Vec3(d[0], d[1], d[2]);
    }

    private static double clip(int axis, AABB b, AABB s, double d) {
        double[] bl = {b.f_82288_, b.f_82289_, b.f_82290_}, bh = {b.f_82291_, b.f_82292_, b.f_82293_};
        double[] sl = {s.f_82288_, s.f_82289_, s.f_82290_}, sh = {s.f_82291_, s.f_82292_, s.f_82293_};
        for (int i = 0; i < 3; i++) if (i != axis && (bh[i] <= sl[i] + EPSILON || bl[i] >= sh[i] - EPSILON)) return d;
        if (d > 0 && bh[axis] <= sl[axis] + EPSILON) return Math.min(d, sl[axis] - bh[axis]);
        if (d < 0 && bl[axis] >= sh[axis] - EPSILON) return Math.max(d, sh[axis] - bl[axis]);
        return d;
    }

    /**
     * Samples points every 0.05 blocks and hits any position present in the block map, ignoring
     * shapes, partialTicks and the fluids flag; the eye sits at 0.9 of the height, where
     * Minecraft's default is 0.85.
     */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        double yr = Math.toRadians(yRot), xr = Math.toRadians(xRot);
        double dx = -Math.sin(yr) * Math.cos(xr), dy = -Math.sin(xr), dz = Math.cos(yr) * Math.cos(xr), eyeY = y + type.height * 0.9;
        for (double t = 0; t <= distance; t += 0.05) {
            Vec3 p = new Vec3(x + dx * t, eyeY + dy * t, z + dz * t);
            if (level.blocks.containsKey(BlockPos.m_274446_(p))) return new BlockHitResult(p, BlockPos.m_274446_(p));
        }
        return new HitResult(HitResult.Type.MISS, new Vec3(x + dx * distance, eyeY + dy * distance, z + dz * distance));
    }

    public boolean m_213877_() { return removed; }
    public boolean m_6084_() { return !removed; }

    public void m_146870_() {
        removed = true;
        m_20153_();
        m_8127_();
        level.entities.remove(this);
    }

    public Entity m_20201_() { return vehicle == null ? this : vehicle.m_20201_(); }
    public boolean m_20159_() { return vehicle != null; }
    public List<Entity> m_146897_() { return List.copyOf(passengers); }

    public boolean startRiding(Entity vehicle) {
        m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) passenger.m_8127_();
    }
}
