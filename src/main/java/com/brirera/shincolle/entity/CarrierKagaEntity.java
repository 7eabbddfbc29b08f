/*
 * Mirrors the Akagi carrier but with larger capacity gains per level. The hostileVariant flag is
 * set at construction; it switches the aircraft to mob variants and turns off the aura tick. The
 * hunger hooks are protected for tuning in subclasses, while onCombatImpact keeps the roll itself.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.AircraftVariant;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.projectile.CombatImpactListener;

import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Carrier Kaga: aircraft capacity grows with level, aircraft hits may inflict hunger,
 * and the tamed variant grants jump boost to the owner's ships nearby.
 */
public class CarrierKagaEntity extends CarrierShipEntity implements CombatImpactListener {
    /**
     * False when built through the public constructor, and only the protected constructor can
     * create the hostile form.
     */
    private final boolean hostileVariant;

    public CarrierKagaEntity(EntityType<? extends CarrierKagaEntity> type, Level level) { this(type, level, false); }
    protected CarrierKagaEntity(EntityType<? extends CarrierKagaEntity> type, Level level, boolean hostileVariant) {
        super(type, level, ShipDefinitions.CARRIER_KAGA);
        this.hostileVariant = hostileVariant;
    }

    /**
     * The bonus is truncated after scaling: level 100 adds 40 aircraft slots here and 20 heavy
     * slots in the next method, while level 2 adds none.
     */
    @Override protected int aircraftCapacityForLevel() { return super.aircraftCapacityForLevel() + (int) (getShipLevel() * 0.4F); }
    @Override protected int heavyAircraftCapacityForLevel() { return super.heavyAircraftCapacityForLevel() + (int) (getShipLevel() * 0.2F); }
    @Override protected AircraftVariant aircraftVariant(boolean heavy) { return hostileVariant ? (heavy ? AircraftVariant.AIRPLANE_T_MOB : AircraftVariant.AIRPLANE_ZERO_MOB) : (heavy ? AircraftVariant.AIRPLANE_T : AircraftVariant.AIRPLANE_ZERO); }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!hostileVariant && !level().isClientSide()
                && tickCount % 128 == 0 && ringEffectsActive() && getGrudge() > 0) {
            applyJumpAura();
        }
    }

    /**
     * Returns how many ships were boosted, or 0 when unowned, and the search includes this ship
     * when it has the same owner. At level 170 the effect lasts 220 ticks at amplifier 2.
     */
    public int applyJumpAura() {
        UUID owner = getOwnerUUID();
        if (owner == null) return 0;
        int applied = 0;
        int duration = 50 + getShipLevel();
        int amplifier = getShipLevel() / 85;
        for (PlayableShipEntity ship : level().getEntitiesOfClass(PlayableShipEntity.class, getBoundingBox().inflate(16.0), candidate -> owner.equals(candidate.getOwnerUUID()))) {
            ship.addEffect(new MobEffectInstance(MobEffects.JUMP, duration, amplifier, false, false));
            applied++;
        }
        return applied;
    }

    protected int hungerAmplifier() { return getShipLevel() / 120; }
    /**
     * Hunger lasts 100 ticks plus the level, so level 50 gives 150 ticks, and the amplifier stays
     * 0 until level 120.
     */
    protected int hungerDuration() { return 100 + getShipLevel(); }
    /**
     * The value is a percentage: level 0 never inflicts hunger, and level 100 or higher always
     * does.
     */
    protected int hungerChance() { return Math.min(100, getShipLevel()); }

    @Override
    public void onCombatImpact(AttackType type, Entity target) {
        // Only aircraft hits on living targets roll, and the roll succeeds when nextInt(100) is
        // below the chance.
        if (type == AttackType.AIRCRAFT && target instanceof LivingEntity living && getRandom().nextInt(100) < hungerChance()) {
            living.addEffect(new MobEffectInstance(MobEffects.HUNGER, hungerDuration(), hungerAmplifier(), false, false));
        }
    }
}
