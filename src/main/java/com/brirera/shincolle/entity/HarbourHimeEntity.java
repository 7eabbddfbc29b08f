/*
 * A carrier ship on the harbour hime definition with its own melee and heavy-shell damage and its
 * own melee hit handling. On the server it also heals itself every 128 ticks, and heals nearby
 * allies when its ring effects are active. Self-healing only needs grudge above zero and costs
 * none. Ally healing needs more than 50 grudge and spends 50 per target. The fixed rigging record
 * supplies the hitbox size and rider seat offsets used for its hime rigging.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.team.TeamRelations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class HarbourHimeEntity extends CarrierShipEntity {
    public HarbourHimeEntity(EntityType<? extends HarbourHimeEntity> type, Level level) {
        super(type, level, ShipDefinitions.HARBOUR_HIME);
    }

    @Override
    public double effectiveAttackDamage(AttackType type) {
        // Melee uses the light attack stat as is. Heavy shells deal three quarters of the heavy
        // attack stat, so 40 becomes 30. Every other attack type keeps the carrier's value.
        return switch (type) {
            case MELEE -> attributesSnapshot().lightAttack();
            case HEAVY_SHELL -> attributesSnapshot().heavyAttack() * 0.75D;
            default -> super.effectiveAttackDamage(type);
        };
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Runs only on the server. Null, dead or friendly targets are refused before any damage,
        // so they get no effects and give no experience.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)) return false;
        boolean hit = target.hurt(damageSources().mobAttack(this), (float) effectiveAttackDamage(AttackType.MELEE));
        // Impact effects, the melee pose and experience apply only when hurt reports a landed hit,
        // so a blocked or cancelled hit grants nothing.
        if (hit) {
            ShipAttackEffects.meleeImpact(target);
            startMeleeAttackPose();
            addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE));
        }
        return hit;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;
        // Every 128 ticks the ship heals itself by 6% of max health plus 1. For example, 200 max
        // health heals 13.
        if (tickCount % 128 == 0) {
            if (getGrudge() > 0 && getHealth() < getMaxHealth()) heal(getMaxHealth() * 0.06F + 1.0F);
            if (ringEffectsActive() && getGrudge() > 50) healNearbyAllies();
        }
    }

    /**
     * Returns the number of allies healed. Needs an owner, and heals at most shipLevel/50 + 1
     * allies, so level 120 allows 3.
     */
    public int healNearbyAllies() {
        UUID owner = getOwnerUUID();
        if (owner == null) return 0;
        int healed = 0;
        int count = getShipLevel() / 50 + 1;
        List<LivingEntity> candidates = new ArrayList<>();
        candidates.addAll(level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(12.0), entity -> entity != this && TeamRelations.isAlly(this, entity)));
        for (LivingEntity target : candidates) {
            // Stops once the quota is used up or grudge falls to 50 or below, since each heal
            // costs 50 grudge.
            if (count == 0 || getGrudge() <= 50) break;
            // Only allies below 94% health qualify. Each heal is 4 plus 6% of the target's max
            // health, plus level*0.06 for players or level*0.2 for others. At level 100 a
            // 20-health player gets 11.2 and a 20-health mob gets 25.2.
            if (target.getHealth() / target.getMaxHealth() < 0.94F) {
                float amount = target instanceof Player ? 4.0F + target.getMaxHealth() * 0.06F + getShipLevel() * 0.06F : 4.0F + target.getMaxHealth() * 0.06F + getShipLevel() * 0.2F;
                target.heal(amount);
                consumeGrudge(50);
                count--;
                healed++;
            }
        }
        return healed;
    }

    @Override
    public HimeRigging himeRigging() { return RIGGING; }

    private static final HimeRigging RIGGING =
            new HimeRigging(1.9F, 1.60F, 0.0F, -0.2900F, -1.5F, 1.06F, 0.44F);
}
