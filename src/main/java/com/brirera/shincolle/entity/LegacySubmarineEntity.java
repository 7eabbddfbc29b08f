/*
 * Submarine base that, every 128 server ticks, grants itself invisibility and may extend it to a
 * nearby owner. applyConcealment needs the subclass switch, the ring effect to be enabled and
 * positive Grudge; otherwise it does nothing and returns 0. The duration is a base of 40 ticks
 * plus ship level, and subclasses can override both that base and the switch.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatTarget;
import com.brirera.shincolle.entity.combat.TargetProfile;
import com.brirera.shincolle.entity.definition.ShipDefinition;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Shared submarine base: periodically grants ring-effect invisibility to the
 * ship and, when ring effects are active, to its owner within 16 blocks.
 */
public abstract class LegacySubmarineEntity extends PlayableShipEntity implements CombatTarget {
    protected LegacySubmarineEntity(EntityType<? extends LegacySubmarineEntity> type, Level level,
            ShipDefinition definition) { super(type, level, definition); }

    @Override public TargetProfile combatTargetProfile() {
        return new TargetProfile(false, true);
    }

    @Override public void aiStep() {
        super.aiStep();
        // Runs on the server once every 128 ticks.
        if (!level().isClientSide() && tickCount % 128 == 0) applyConcealment();
    }

    protected boolean usesMarriageConcealment() { return true; }
    protected int concealmentBaseDuration() { return 40; }

    public int applyConcealment() {
        // If any gate fails, no effect is applied and the result is 0.
        if (!usesMarriageConcealment() || !isRingEffectEnabled() || getGrudge() <= 0) return 0;
        // At level 60 this gives 100 ticks, so invisibility lapses for 28 ticks before the next
        // 128-tick call; it lasts the whole gap only from level 88 up.
        int duration = concealmentBaseDuration() + getShipLevel();
        int affected = 1;
        addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0, false, false));
        // 256 is 16 squared, so the owner must be within 16 blocks; this needs ringEffectsActive,
        // a separate check from isRingEffectEnabled above.
        if (ringEffectsActive() && getOwnerPlayer() != null && distanceToSqr(getOwnerPlayer()) < 256.0D) {
            getOwnerPlayer().addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, duration, 0, false, false));
            affected++;
        }
        // 1 when only the ship is affected, 2 when the owner is too.
        return affected;
    }
}
