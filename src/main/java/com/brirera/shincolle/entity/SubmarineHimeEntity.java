/*
 * Defines a submarine ship that answers a light attack with two torpedoes, one launched from each
 * side of its body, and answers melee with a reduced hit. fireLightAttack and
 * fireRidingLightAttack both hand off to fireTorpedoes and differ only in which ammo cost they
 * pass. fireTorpedoes checks the target and resources before spending grudge and light ammo, then
 * spawns the pair, plays the attack emote and grants light-attack experience. himeRigging returns
 * one shared RIGGING value.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.supply.ShipSupply;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Submarine Hime: fires twin torpedo salvos, one from each side.
 */
public class SubmarineHimeEntity extends LegacySubmarineEntity {

    /**
     * One static instance, so every Submarine Hime returns the same object from himeRigging; the
     * seven floats are passed to HimeRigging as they stand.
     */
    private static final HimeRigging RIGGING = new HimeRigging(
            1.80F, 1.60F, -0.80F, 0.60F, 0.55F, 1.20F, 0.00F);
    public SubmarineHimeEntity(EntityType<? extends SubmarineHimeEntity> type, Level level) {
        super(type, level, ShipDefinitions.SUBMARINE_HIME);
    }

    @Override
    protected int concealmentBaseDuration() {
        return 80;
    }

    @Override
    public boolean supportsAttack(AttackType type) {
        // Adds LIGHT_SHELL on top of the attack types the parent class reports.
        return type == AttackType.LIGHT_SHELL || super.supportsAttack(type);
    }

    @Override
    public boolean fireLightAttack(Entity target) {
        return fireTorpedoes(target, lightAttackGrudgeCost(), lightAttackAmmoCost(), false);
    }

    @Override
    public boolean fireRidingLightAttack(Entity target) {
        // Fires the same salvo as fireLightAttack, but charges ridingAmmoCost instead of
        // lightAttackAmmoCost.
        return fireTorpedoes(target, lightAttackGrudgeCost(), ridingAmmoCost(), true);
    }

    /**
     * Returns false and spends nothing when called on the client, when the target is null, dead or
     * friendly, when grudge is below fuelCost, or when light ammo cannot cover ammoCost; grudge
     * and ammo are consumed only after every check passes.
     */
    private boolean fireTorpedoes(Entity target, int fuelCost, int ammoCost, boolean riding) {
        if (level().isClientSide() || target == null || !target.isAlive()
                || isFriendlyTarget(target) || getGrudge() < fuelCost
                || !canSupplyAmmo(ShipSupply.Kind.LIGHT, ammoCost)) {
            return false;
        }
        consumeGrudge(fuelCost);
        consumeLightAmmo(ammoCost);
        // Rotating the look vector a quarter turn in the horizontal plane, (x, y, z) to (-z, 0,
        // x), gives a unit sideways direction; looking along +X (1, 0, 0) yields (0, 0, 1), so the
        // torpedoes start one block to either side along Z.
        Vec3 side = new Vec3(-getLookAngle().z, 0.0D, getLookAngle().x).normalize();
        spawnTorpedo(target, side);
        // The negated vector places the second torpedo on the opposite side, so the pair straddles
        // the body.
        spawnTorpedo(target, side.scale(-1.0D));
        ShipEmoteReactions.attack(this);
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.LIGHT_ATTACK));
        return true;
    }

    private void spawnTorpedo(Entity target, Vec3 side) {
        TorpedoEntity torpedo = new TorpedoEntity(level(), this);
        torpedo.configure(effectiveLightAttackDamage(), combatStats().accuracy(),
                maximumLightAttackRange());
        torpedo.setNoGravity(true);
        // Starts one block out to the side, since side has unit length, and at 60% of the
        // bounding-box height.
        torpedo.setPos(getX() + side.x, getY() + getBbHeight() * 0.6D, getZ() + side.z);
        // Aims at the target's eye height with speed 1.30 and zero spread; the ship's accuracy
        // reaches the torpedo only through configure.
        torpedo.shoot(target.getX() - torpedo.getX(), target.getEyeY() - torpedo.getY(),
                target.getZ() - torpedo.getZ(), 1.30F, 0.0F);
        level().addFreshEntity(torpedo);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (level().isClientSide() || target == null || !target.isAlive()
                || isFriendlyTarget(target)) {
            return false;
        }
        // Melee hits for an eighth of the melee attack damage.
        boolean hit = target.hurt(damageSources().mobAttack(this),
                (float) (effectiveAttackDamage(AttackType.MELEE) * 0.125D));
        // The impact effect, attack pose and melee experience follow only when hurt reports that
        // the damage landed.
        if (hit) {
            ShipAttackEffects.meleeImpact(target);
            startMeleeAttackPose();
            addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE));
        }
        return hit;
    }

    @Override
    public HimeRigging himeRigging() {
        return RIGGING;
    }

}
