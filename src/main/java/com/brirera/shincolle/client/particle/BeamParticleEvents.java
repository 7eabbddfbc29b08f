/*
 * After every client tick, scans the entities the client level renders and calls
 * BeamLightningParticle.emit for each TatsutaBeamEntity not yet removed.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "shincolle", value = Dist.CLIENT)
public final class BeamParticleEvents {

    private BeamParticleEvents() {}

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // With no level there is nothing to scan, and skipping paused ticks stops bolts piling up
        // while the game is frozen.
        if (client.level == null || client.isPaused()) return;
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof TatsutaBeamEntity beam && !beam.isRemoved()) {
                BeamLightningParticle.emit(beam, client.level);
            }
        }
    }
}
