/*
 * Writes periodic diagnostic log lines about a ship's AI state, switched on either by set or by
 * the runtime debug mode. log can be called every tick. It writes a line only when logging is
 * enabled and the ship's tick count is a multiple of the interval, so an interval of 20 logs each
 * ship about once a second. The flag and interval are static and shared by all ships.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.command.ShinColleCommand;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public final class ShipAiDebugLog {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean enabled;
    private static int intervalTicks = 20;

    private ShipAiDebugLog() {
    }

    public static boolean enabled() {
        // Either switch enables logging, so turning it off with set leaves it on while the
        // config's debug mode is set.
        return enabled || ShipRuntimeConfig.debugMode();
    }

    public static int intervalTicks() {
        return intervalTicks;
    }

    public static void set(boolean on, int interval) {
        enabled = on;
        // The interval is kept at least 1 so the modulo in log never divides by zero.
        intervalTicks = Math.max(1, interval);
        LOGGER.info("SHIP_AI_DEBUG {} interval={}", on ? "on" : "off", intervalTicks);
    }

    public static void log(PlayableShipEntity ship) {
        if (!enabled() || ship.tickCount % intervalTicks != 0) return;
        Player owner = ship.getOwnerPlayer();
        BlockPos command = ship.commandedPosition().orElse(null);
        LivingEntity rider = ship.getControllingPassenger();
        // Records the rider's forward and strafe input and whether the ship is controlled locally.
        String riderState = rider == null ? "none"
                : rider.getName().getString()
                + " input(forward=" + rider.zza
                + ",left=" + rider.xxa + ")"
                + " controlledLocally=" + ship.isControlledByLocalInstance();
        LOGGER.info("SHIP_AI id={} type={} pos={} delta={} riding={} rider={} owner={} ownerNear={} ownerDistance={} wait={} grudge={} noFuel={} command={} guarded={} allowsCombat={} inWater={} onGround={} route={} routeState={} navDone={} target={} aiStopped={} goals={}",
                ship.getId(), ship.getType().getDescriptionId(), ship.position(), ship.getDeltaMovement(),
                ship.seatedOnHimeMount() ? ship.getPassengers().size() : -1,
                riderState, ship.getOwnerUUID(),
                owner != null, owner == null ? -1D : ship.distanceTo(owner), ship.isOrderedToWait(),
                ship.getGrudge(), ship.hasNoFuel(), command, ship.guardedEntity(), ship.commandAllowsCombat(),
                ship.isInWater(), ship.onGround(), ship.hasActiveSurfaceRoute(), ship.surfaceRouteDiagnostics(),
                ship.getNavigation().isDone(), ship.getTarget(),
                ShinColleCommand.isAiStopped(),
                ship.runningGoalDiagnostics());
    }
}
