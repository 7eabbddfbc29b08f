/*
 * A legacy submarine tied to its ship definition. On the client it puffs two smoke particles every
 * fourth tick while it is not ordered to wait.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SubmarineYoEntity extends LegacySubmarineEntity {
    public SubmarineYoEntity(EntityType<? extends SubmarineYoEntity> entityType, Level level) {
        super(entityType, level, ShipDefinitions.SUBMARINE_YO);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Particles are visual only, so this runs client-side. The two puffs sit 0.35 to either
        // side on X, 0.35 back on Z and 0.2 above eye height, and drift up at 0.05 per tick.
        if (level().isClientSide()
                && tickCount % 4 == 0
                && !isOrderedToWait()) {
            level().addParticle(ParticleTypes.SMOKE, getX() + 0.35, getEyeY() + 0.2, getZ() - 0.35, 0.0, 0.05, 0.0);
            level().addParticle(ParticleTypes.SMOKE, getX() - 0.35, getEyeY() + 0.2, getZ() - 0.35, 0.0, 0.05, 0.0);
        }
    }
}
