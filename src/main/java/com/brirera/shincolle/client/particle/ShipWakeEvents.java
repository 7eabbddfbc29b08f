/*
 * After every unpaused client tick, checks each rendered PlayableShipEntity. It spawns wake
 * particles behind those that ShipWake.visible accepts: alive, in water, bubbles or lava, not
 * riding anything, and moved horizontally since the last tick. The spawn offset, velocity and
 * per-tick count come from ShipWake.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Observes client ship movement and spawns wake particles behind moving ships. */
@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class ShipWakeEvents {
    private ShipWakeEvents() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof PlayableShipEntity ship)) {
                continue;
            }
            // The horizontal displacement since the previous tick drives both the visibility check
            // and the wake motion.
            double dx = ship.getX() - ship.xo;
            double dz = ship.getZ() - ship.zo;
            if (!ShipWake.visible(ship.isAlive(), ship.isInWaterOrBubble() || ship.isInLava(),
                    ship.isPassenger(), dx, dz)) {
                continue;
            }
            ShipWake.Motion motion = ShipWake.motion(dx, dz);
            // The count follows the particle setting; for example, all gives (3 - 0) × 1.8 = 5.4,
            // truncated to 5 per tick.
            for (int i = 0; i < ShipWake.count(mc.options.particles().get().getId()); i++) {
                // The y velocity slot carries the ship's bounding-box width instead of a speed;
                // the spawn point is 0.4 above the ship's y.
                mc.particleEngine.createParticle((ParticleOptions) ModParticles.SHIP_WAKE.get(),
                        ship.getX() + motion.sourceX(), ship.getY() + 0.4d,
                        ship.getZ() + motion.sourceZ(), motion.velocityX(),
                        ship.getBbWidth(), motion.velocityZ());
            }
        }
    }
}
