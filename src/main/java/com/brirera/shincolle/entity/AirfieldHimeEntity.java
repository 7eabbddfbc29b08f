/*
 * Airfield hime entity. Every 128 ticks on the server it heals itself while it has grudge. With
 * ring effects active and grudge above 50, it also heals damaged allies within 12 blocks, paying
 * 50 grudge per ally.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.team.TeamRelations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** 基地航空棲姫本机实体。 */
public final class AirfieldHimeEntity extends CarrierShipEntity {
    private static final HimeRigging RIGGING = new HimeRigging(
            1.9F, 1.3F, 0.59F, -0.25F, -0.85F, 1.0F, -1.12F);

    public AirfieldHimeEntity(EntityType<? extends AirfieldHimeEntity> type, Level level) {
        super(type, level, ShipDefinitions.AIRFIELD_HIME);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && tickCount % 128 == 0) {
            if (getGrudge() > 0 && getHealth() < getMaxHealth()) {
                // Heals 6% of max health plus 1: at max health 200 that is 13.
                heal(getMaxHealth() * 0.06f + 1.0f);
            }
            if (ringEffectsActive() && getGrudge() > 50) {
                healNearbyAllies();
            }
        }
    }

    /** 戒指范围治疗附近盟友；返回实际治疗人数。 */
    public int healNearbyAllies() {
        // An ownerless hime heals no allies.
        UUID owner = getOwnerUUID();
        if (owner == null) {
            return 0;
        }
        // Caps how many allies are healed per call: level 45 allows 45/15 + 2 = 5.
        int remaining = getShipLevel() / 15 + 2;
        int healed = 0;
        List<LivingEntity> allies = new ArrayList<>();
        allies.addAll(level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(12.0),
                target -> target != this && TeamRelations.isAlly(this, target)));
        for (LivingEntity target : allies) {
            // Grudge is checked on each pass because each heal costs 50, so healing stops once 50
            // or less is left.
            if (remaining == 0 || getGrudge() <= 50) {
                break;
            }
            // Allies at 96% health or more are skipped and cost nothing.
            if (target.getHealth() / target.getMaxHealth() >= 0.96f) {
                continue;
            }
            // Players get a smaller level bonus: at level 100 a player gets +4, other allies +10,
            // each on top of 1 plus 4% of the target's max health.
            float levelBonus = target instanceof Player ? getShipLevel() * 0.04f : getShipLevel() * 0.1f;
            target.heal(1.0f + target.getMaxHealth() * 0.04f + levelBonus);
            consumeGrudge(50);
            remaining--;
            healed++;
        }
        return healed;
    }

    @Override
    public HimeRigging himeRigging() {
        return RIGGING;
    }
}
