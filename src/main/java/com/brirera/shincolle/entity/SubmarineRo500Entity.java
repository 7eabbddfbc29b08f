/*
 * Defines the Ro-500 submarine ship, which answers a light attack with one torpedo launched from
 * its body centre and answers melee with a hit for an eighth of its melee damage. supportsAttack
 * adds LIGHT_SHELL to the parent's attack types. fireLightAttack checks the target, grudge and
 * light ammo before spending either resource, then spawns the torpedo, plays the attack emote and
 * grants light-attack experience. doHurtTarget applies impact effects, the attack pose and melee
 * experience only when the hit lands.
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

/** Ro-500: fires a single torpedo per light attack. */
public class SubmarineRo500Entity extends LegacySubmarineEntity {

    public SubmarineRo500Entity(EntityType<? extends SubmarineRo500Entity> type, Level level) {
        super(type, level, ShipDefinitions.SUBMARINE_RO500);
    }

    @Override
    public boolean supportsAttack(AttackType type) {
        // Adds LIGHT_SHELL on top of the attack types the parent class reports.
        return type == AttackType.LIGHT_SHELL || super.supportsAttack(type);
    }

    @Override
    public boolean fireLightAttack(Entity target) {
        // Returns false on the client and for a null, dead or friendly target, or when grudge is
        // below the light-attack cost.
        if (level().isClientSide() || target == null || !target.isAlive()
                || isFriendlyTarget(target) || getGrudge() < lightAttackGrudgeCost()) {
            return false;
        }
        // The ammo check also runs before anything is consumed, so a refused shot costs neither
        // grudge nor ammo.
        if (!canSupplyAmmo(ShipSupply.Kind.LIGHT, lightAttackAmmoCost())) {
            return false;
        }
        consumeGrudge(lightAttackGrudgeCost());
        consumeLightAmmo(lightAttackAmmoCost());
        TorpedoEntity torpedo = new TorpedoEntity(level(), this);
        torpedo.configure(effectiveLightAttackDamage(), combatStats().accuracy(),
                maximumLightAttackRange());
        torpedo.setNoGravity(true);
        // Spawns at half the bounding-box height, with no sideways offset.
        torpedo.setPos(getX(), getY() + getBbHeight() * 0.5D, getZ());
        // Aims at the target's eye height with speed 1.50 and zero spread; accuracy is passed
        // through configure instead.
        torpedo.shoot(target.getX() - torpedo.getX(),
                target.getEyeY() - torpedo.getY(),
                target.getZ() - torpedo.getZ(), 1.50F, 0.0F);
        level().addFreshEntity(torpedo);
        ShipEmoteReactions.attack(this);
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.LIGHT_ATTACK));
        return true;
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
}
