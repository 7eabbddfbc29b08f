/*
 * A ship whose light attack launches summoned rensouhou from a limited stock, and whose torpedo
 * attack fires a five-torpedo spread. The stock starts full at the maximum given to the
 * constructor (6 from the public one). Each light attack uses one, and one is regained every 128
 * server ticks. The mob subclass is detected with instanceof: its light attacks are free, and it
 * summons the mob variant sized by rensouhouScaleLevel. The count is saved to NBT and clamped into
 * range when read.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackSpec;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.projectile.RensouhouMobEntity;
import com.brirera.shincolle.entity.projectile.RensouhouSEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ShimakazeEntity extends PlayableShipEntity {
    private static final String RENSOUHOU = "ShimakazeRensouhou";
    /**
     * Capacity of the stock. A value of 6 also enables the owner speed buff and selects the lower
     * torpedo damage multiplier.
     */
    private final int maximumRensouhou;
    private int rensouhou;
    public ShimakazeEntity(EntityType<? extends ShimakazeEntity> type, Level level) {
        this(type, level, 6);
    }

    protected ShimakazeEntity(EntityType<? extends ShimakazeEntity> type, Level level, int maxRensouhou) {
        super(type, level, ShipDefinitions.SHIMAKAZE);
        maximumRensouhou = maxRensouhou;
        rensouhou = maxRensouhou;
    }

    @Override public void aiStep() {
        super.aiStep();
        if (level().isClientSide() || tickCount % 128 != 0) return;
        if (rensouhou < maximumRensouhou) rensouhou++;
        net.minecraft.world.entity.player.Player playerTarget = getOwnerPlayer();
        // Only with a capacity of 6, and only for an owner within 16 blocks (256 squared). Speed
        // lasts 80 + level ticks at amplifier level/35 + 1, so level 70 gives 150 ticks at
        // amplifier 3.
        if (maximumRensouhou == 6 && ringEffectsActive() && getGrudge() > 0
                && playerTarget != null && distanceToSqr(playerTarget) < 256D) {
            playerTarget.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80 + getShipLevel(),
                    getShipLevel() / 35 + 1, false, false));
        }
    }

    @Override public boolean fireLightAttack(Entity target) {
        // Player-side ships pay four times the normal light grudge and ammo; the mob variant pays
        // nothing.
        int grudgeCost = this instanceof ShimakazeMobEntity ? 0 : lightAttackGrudgeCost() * 4;
        int ammoCost = this instanceof ShimakazeMobEntity ? 0 : lightAttackAmmoCost() * 4;
        // All conditions, including an empty stock, are checked before anything is spent.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)
                || rensouhou <= 0 || getGrudge() < grudgeCost
                || !canSupplyAmmo(ShipSupply.Kind.LIGHT, ammoCost)) return false;
        consumeGrudge(grudgeCost); consumeLightAmmo(ammoCost); rensouhou--;
        RensouhouEntity summon;
        // The mob variant summons the scaled mob rensouhou. Otherwise bit 1 of the model display
        // state picks the S variant, and the standard one is used when it is clear.
        if (this instanceof ShimakazeMobEntity) {
            summon = new RensouhouMobEntity(
                    (EntityType<RensouhouMobEntity>) ModEntities.RENSOUHOU_MOB.get(), level(), this,
                    rensouhouScaleLevel());
        } else if ((modelDisplayState() & 1) != 0) {
            summon = new RensouhouSEntity(
                    (EntityType<RensouhouSEntity>) ModEntities.RENSOUHOU_S.get(), level(), this);
        } else {
            summon = new RensouhouEntity(level(), this);
        }
        summon.configureSummon(target, effectiveLightAttackDamage(),
                combatStats().accuracy(), maximumLightAttackRange());
        summon.setPos(getX(), getEyeY(), getZ()); level().addFreshEntity(summon);
        ShipEmoteReactions.attack(this);
        // A light attack here earns twice the normal light-attack experience.
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.LIGHT_ATTACK) * 2);
        return true;
    }

    @Override public boolean fireSpecialAttack(AttackType type, Entity target) {
        if (type != AttackType.TORPEDO) return super.fireSpecialAttack(type, target);
        AttackSpec spec = LegacyAttackSpecs.get(type);
        // The target must lie between the spec's minimum range and the effective torpedo range.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)
                || distanceTo(target) < spec.minimumRange() || distanceTo(target) > effectiveAttackRange(type)
                || getGrudge() < attackGrudgeCost(type)
                || !canSupplyAmmo(ShipSupply.Kind.HEAVY, attackAmmoCost(type))) return false;
        consumeGrudge(attackGrudgeCost(type)); consumeHeavyAmmo(attackAmmoCost(type));
        // Each torpedo deals 30% of torpedo damage when capacity is 6, and 90% otherwise. For
        // example, 20 damage becomes 6 per torpedo, or 30 if all five hit.
        double damage = effectiveAttackDamage(type) * (maximumRensouhou == 6 ? .3D : .9D);
        // Aim points are the target itself plus four points offset 3.5 blocks diagonally on x and
        // z, forming an X around it.
        double[][] offsets = {{0, 0},
                {3.5D, 3.5D}, {-3.5D, 3.5D}, {3.5D, -3.5D}, {-3.5D, -3.5D}};
        for (double[] offset : offsets) {
            TorpedoEntity torpedo = new TorpedoEntity(level(), this);
            torpedo.configure(damage, combatStats().accuracy(), effectiveAttackRange(type));
            // Torpedoes ignore gravity and start just below eye height. Each is shot toward its
            // aim point at speed 1.3 with zero spread.
            torpedo.setNoGravity(true); torpedo.setPos(getX(), getEyeY() - .1D, getZ());
            torpedo.shoot(target.getX() + offset[0] - getX(), target.getEyeY() - torpedo.getY(),
                    target.getZ() + offset[1] - getZ(), 1.3F, 0F); level().addFreshEntity(torpedo);
        }
        ShipEmoteReactions.attack(this);
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.HEAVY_ATTACK));
        return true;
    }

    public int rensouhouCount() { return rensouhou; }
    public int maximumRensouhou() { return maximumRensouhou; }
    /**
     * The base ship returns 0; the mob subclass returns its own scale level.
     */
    protected int rensouhouScaleLevel() { return 0; }
    public void setRensouhouCount(int count) {
        // Clamped to [0, maximum], so 9 with a maximum of 6 becomes 6.
        rensouhou = Math.max(0, Math.min(maximumRensouhou, count));
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putInt(RENSOUHOU, rensouhou);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key keeps the full stock set in the constructor.
        if (tag.contains(RENSOUHOU)) setRensouhouCount(tag.getInt(RENSOUHOU));
    }
}
