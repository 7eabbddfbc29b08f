/*
 * Defines a carrier ship that rolls status effects on living targets for each landed melee hit and
 * each reported combat impact. Blindness and poison each use a separate roll whose chance equals
 * ship level, capped at 100 percent. Poison is only rolled while ring effects are active.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.CombatImpactListener;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Isolated Hime is a carrier-class ship that may blind struck targets and,
 * with ring effects active, may also poison them.
 */
public final class IsolatedHimeEntity extends CarrierShipEntity
        implements CombatImpactListener {
    public IsolatedHimeEntity(final EntityType<? extends IsolatedHimeEntity> type, final Level level) {
        super(type, level, ShipDefinitions.ISOLATED_HIME);
    }

    @Override
    public boolean doHurtTarget(final Entity target) {
        final boolean hit = super.doHurtTarget(target);
        if (hit) {
            // Routes landed melee hits through the same effect rolls as other impacts.
            this.onCombatImpact(AttackType.MELEE, target);
        }
        return hit;
    }

    @Override
    public void onCombatImpact(final AttackType type, final Entity target) {
        if (!(target instanceof LivingEntity living)) {
            return;
        }
        // At level 40 each roll succeeds 40 percent of the time, giving blindness for 140 ticks
        // and poison for 120 ticks at amplifier 0. Level 150 reaches 100 percent and poison
        // amplifier 2.
        final int chance = Math.min(100, this.getShipLevel());
        if (this.getRandom().nextInt(100) < chance) {
            living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,
                    100 + this.getShipLevel(), 0, false, false));
        }
        if (this.ringEffectsActive() && this.getRandom().nextInt(100) < chance) {
            living.addEffect(new MobEffectInstance(MobEffects.POISON,
                    80 + this.getShipLevel(), this.getShipLevel() / 75, false, false));
        }
    }

    @Override
    public HimeRigging himeRigging() {
        return RIGGING;
    }

    /**
     * Static and final, so one instance is shared by every Isolated Hime returned from
     * himeRigging.
     */
    private static final HimeRigging RIGGING = new HimeRigging(
            1.6F, 2.2F, -0.32F, 1.0F, 0.61F, 0.28F, 0.0F);
}
