/*
 * A slow homing heavy-shell projectile that steers toward a target stored by UUID and bursts once,
 * damaging living entities around it. On the server, tick aims it at 0.45 blocks per tick and
 * calls detonate when the target is gone or dead, when the target is close, or after 500 ticks;
 * any entity or block hit also detonates it. detonate rolls a miss and a dodge for each nearby
 * target, takes damage from the fort's own damage value through CombatResolver, and then removes
 * the fort. configureFort gives it its target; without that call it detonates on its first server
 * tick.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatDamageRules;
import com.brirera.shincolle.entity.combat.CombatDodge;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.entity.combat.CombatResolver;
import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.particle.CombatText;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class FloatingFortEntity extends TypedCombatProjectileEntity {
    private static final String TARGET = "FortTarget";
    private static final String DAMAGE = "FortDamage";
    private static final String ACCURACY = "FortAccuracy";
    private static final String RANGE = "FortRange";

    /**
     * Stored as a UUID and looked up each tick through the ServerLevel, so the target survives a
     * save and reload.
     */
    private UUID targetId;
    private float fortDamage = 1.0F;
    private float fortAccuracy;
    private float fortRange = 24.0F;
    /**
     * Not saved, because detonate discards the entity right after setting it.
     */
    private boolean detonated;

    @Override
    protected boolean canBeShotDown() {
        return true;
    }

    public FloatingFortEntity(EntityType<? extends FloatingFortEntity> type, Level level) {
        super(type, level, AttackType.HEAVY_SHELL);
    }

    public FloatingFortEntity(Level level, LivingEntity owner) {
        this(ModEntities.FLOATING_FORT.get(), level);
        setOwnerAndDefaults(owner);
    }

    /**
     * Keeps its own copy of the stats and also passes them to configure; turning gravity off lets
     * the steering velocity alone set its path.
     */
    public void configureFort(Entity target, double damage, double accuracy, double range) {
        targetId = target.getUUID();
        fortDamage = (float) damage;
        fortAccuracy = (float) accuracy;
        fortRange = (float) range;
        configure(damage, accuracy, range);
        setNoGravity(true);
    }

    @Override
    public void tick() {
        if (!level().isClientSide()) {
            Entity target = target();
            // 500 ticks is the fort's longest life before it bursts on its own.
            if (target == null || !target.isAlive() || tickCount >= 500) {
                detonate();
                return;
            }
            Vec3 toTarget = target.getBoundingBox().getCenter().subtract(position());
            // A squared distance of 6.0 means within about 2.45 blocks of the centre of the
            // target's bounding box.
            if (toTarget.lengthSqr() <= 6.0) {
                detonate();
                return;
            }
            // The velocity is reset every tick toward the target's current centre, so it follows a
            // moving target.
            setDeltaMovement(toTarget.normalize().scale(0.45));
        }
        // Base movement runs after steering so that it uses this tick's new velocity; clients only
        // run the base tick.
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Skips the base hit handling, so damage comes only from detonate's area sweep.
        detonate();
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
        detonate();
    }

    public void detonate() {
        // Guards against a second burst from later hits or ticks in the same tick.
        if (detonated || level().isClientSide()) return;
        detonated = true;
        Entity owner = getOwner();
        // Searches living entities within 4.5 blocks of the fort's own bounding box.
        for (LivingEntity target : level().getEntitiesOfClass(
                LivingEntity.class,
                getBoundingBox().inflate(4.5),
                LivingEntity::isAlive)) {
            // The owner and, for ship owners, any friendly target are never hit.
            if (target == owner
                    || owner instanceof PlayableShipEntity ownerShip && ownerShip.isFriendlyTarget(target)) continue;
            CombatStats targetStats = target instanceof PlayableShipEntity targetShip
                    ? targetShip.combatStats()
                    : CombatStats.NEUTRAL;
            // The miss roll uses the owner-to-target distance, not the fort's position; with no
            // owner the distance is 0.
            double distance = owner == null ? 0.0 : owner.distanceTo(target);
            if (legacyHitSnapshot().misses(distance, random.nextDouble())) {
                CombatFeedback.spawn(owner, CombatText.MISS);
                continue;
            }
            if (CombatDodge.dodgesProjectile(target, owner)) continue;
            // Non-ship targets use neutral stats; the resolved damage is then capped per target.
            float damage = CombatDamageRules.limitForTarget(target, CombatResolver.damage(
                    AttackType.HEAVY_SHELL,
                    fortDamage,
                    targetStats));
            // The owner listener is told of an impact only when hurt reports that the damage
            // landed.
            if (target.hurt(damageSources().explosion(this, owner), damage)
                    && owner instanceof CombatImpactListener listener) {
                listener.onCombatImpact(AttackType.HEAVY_SHELL, target);
            }
        }
        // Zero power and no block interaction, so this adds explosion effects without breaking
        // blocks.
        level().explode(owner, getX(), getY(), getZ(), 0.0F, Level.ExplosionInteraction.NONE);
        discard();
    }

    private Entity target() {
        // Always null on the client or before a target is set.
        return targetId == null || !(level() instanceof ServerLevel server) ? null
                : server.getEntity(targetId);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (targetId != null) tag.putUUID(TARGET, targetId);
        tag.putFloat(DAMAGE, fortDamage);
        tag.putFloat(ACCURACY, fortAccuracy);
        tag.putFloat(RANGE, fortRange);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        targetId = tag.hasUUID(TARGET) ? tag.getUUID(TARGET) : null;
        // Loading clamps damage and range to at least 1 and accuracy to at least 0.
        fortDamage = Math.max(1.0F, tag.getFloat(DAMAGE));
        fortAccuracy = Math.max(0.0F, tag.getFloat(ACCURACY));
        fortRange = Math.max(1.0F, tag.getFloat(RANGE));
    }
}
