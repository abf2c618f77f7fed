/*
 * Checks vehicles carrying players once per server tick and recovers every player passenger when
 * any sample point of the root vehicle is refused for any of them. Each riding player's tick
 * handler reaches the same root vehicle, so a map from vehicle UUID to tick lets only the first
 * handler in a tick do the work. That map is pruned periodically and cleared when the server
 * stops. Recovery goes through RecoveryService with the VEHICLE reason, where a boat as root
 * vehicle skips the cooldown and is detached.
 */
package com.briletra.otherstages.enforcement;

import com.briletra.otherstages.access.AccessDecision;
import com.briletra.otherstages.access.PlayerAccessContext;
import com.briletra.otherstages.access.ZoneAccessService;
import com.briletra.otherstages.core.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "otherstages", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VehicleGuard {

    /**
     * Entries older than this are pruned, and pruning runs only on ticks divisible by this value.
     */
    private static final long VEHICLE_DEDUPE_RETENTION_TICKS = 200L;
    private static final Map<UUID, Long> LAST_PROCESSED_ROOT_VEHICLE_TICK = new ConcurrentHashMap<>();

    private VehicleGuard() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (!player.m_20159_() || !ConfigManager.ENABLE_STAGE_MODE.get()) {
            return;
        }

        Entity rootVehicle = player.m_20201_();
        long tick = player.m_284548_().m_46467_();
        if (!markRootVehicleForThisTick(rootVehicle, tick)) {
            return;
        }

        List<ServerPlayer> passengerPlayers = collectPassengerPlayers(rootVehicle);
        if (vehicleTouchesRestrictedZone(rootVehicle, passengerPlayers)) {
            recoverPassengers(passengerPlayers);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_PROCESSED_ROOT_VEHICLE_TICK.clear();
    }

    // Ensures each root vehicle is checked only once per tick, even with several riding players
    private static boolean markRootVehicleForThisTick(Entity rootVehicle, long tick) {
        UUID vehicleId = rootVehicle.m_20148_();
        Long previousTick = LAST_PROCESSED_ROOT_VEHICLE_TICK.put(vehicleId, tick);
        // Example: at tick 400 an entry last seen at tick 150 is removed (250 > 200), while one
        // from tick 250 stays (150 is not > 200).
        if (tick % VEHICLE_DEDUPE_RETENTION_TICKS == 0L) {
            LAST_PROCESSED_ROOT_VEHICLE_TICK.entrySet().removeIf(entry -> tick - entry.getValue() > VEHICLE_DEDUPE_RETENTION_TICKS);
        }
        // True only for the first call in this tick; a second passenger of the same vehicle in the
        // same tick gets false and skips the check.
        return previousTick == null || previousTick != tick;
    }

    private static List<ServerPlayer> collectPassengerPlayers(Entity rootVehicle) {
        List<ServerPlayer> passengerPlayers = new ArrayList<>();
        for (Entity passenger : rootVehicle.m_146897_()) {
            if (passenger instanceof ServerPlayer passengerPlayer) {
                passengerPlayers.add(passengerPlayer);
            }
        }
        return passengerPlayers;
    }

    private static boolean vehicleTouchesRestrictedZone(Entity rootVehicle, List<ServerPlayer> passengerPlayers) {
        // A vehicle with no player passengers is treated as not touching any restricted zone.
        if (passengerPlayers.isEmpty()) {
            return false;
        }

        Vec3[] samples = vehicleSamples(rootVehicle);
        // Each passenger is judged with their own access context, so one passenger refused at any
        // sample is enough to recover all of them.
        for (ServerPlayer passengerPlayer : passengerPlayers) {
            PlayerAccessContext context = PlayerAccessContext.from(passengerPlayer);
            for (Vec3 sample : samples) {
                AccessDecision decision = ZoneAccessService.evaluatePoint(context, sample);
                if (!decision.allowed()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Samples the vehicle position plus the four slightly inset corners of its bounding box
    private static Vec3[] vehicleSamples(Entity rootVehicle) {
        AABB box = rootVehicle.m_20191_();
        // The sample height is the entity's Y clamped to lie 0.1 inside the box's bottom and top.
        // Example: box from 64.0 to 65.5 with Y 64.0 gives 64.1.
        double y = Math.max(box.f_82289_ + 0.1D, Math.min(rootVehicle.m_20186_(), box.f_82292_ - 0.1D));
        // Insetting by 0.05 keeps each corner sample strictly inside the box.
        double minX = box.f_82288_ + 0.05D;
        double maxX = box.f_82291_ - 0.05D;
        double minZ = box.f_82290_ + 0.05D;
        double maxZ = box.f_82293_ - 0.05D;
        return new Vec3[] {
            rootVehicle.m_20182_(),
            new Vec3(minX, y, minZ),
            new Vec3(minX, y, maxZ),
            new Vec3(maxX, y, minZ),
            new Vec3(maxX, y, maxZ)
        };
    }

    private static void recoverPassengers(List<ServerPlayer> passengerPlayers) {
        // Each passenger is recovered separately, so one may be moved while another is held back
        // by their own cooldown.
        for (ServerPlayer passengerPlayer : passengerPlayers) {
            RecoveryService.recover(passengerPlayer, RecoveryReason.VEHICLE);
        }
    }
}
