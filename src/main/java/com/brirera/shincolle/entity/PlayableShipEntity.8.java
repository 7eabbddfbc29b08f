package com.brirera.shincolle.entity;

import com.brirera.shincolle.blockentity.ShipLightBlockEntity;
import com.brirera.shincolle.config.ShipAttributeConfig;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackSpec;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.HostileShipStats;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.LegacyEquipmentAttributes;
import com.brirera.shincolle.entity.combat.LegacyHitSnapshot;
import com.brirera.shincolle.entity.combat.LegacyPotionAttributes;
import com.brirera.shincolle.entity.combat.LegacyShipAttributeTables;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.progression.ShipLevelAttributes;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;
import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetFormationModifiers;
import com.brirera.shincolle.sound.ShipVoices;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen {
    private static final ResourceLocation COMBAT_ATTACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("shincolle", "combat_attack");
    private final ShipEquipmentInventory equipment;
    /**
     * Synced to clients so the ranged attack pose can be shown there.
     */
    private static final EntityDataAccessor<Integer> RANGED_ATTACK_POSE_TICKS =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private int kills;

    public ShipAttributeSnapshot attributesSnapshot() {
        HostileShipStats hostile = hostileStats();
        ShipAttributeSnapshot raw;
        ShipAttributeSnapshot gear;
        ShipAttributeSnapshot morale;
        ShipAttributeSnapshot formation;
        // Hostile stats come straight from the hostile table. Light and heavy attack fill both
        // attack pairs, and there is no gear, morale or formation bonus.
        if (hostile != null) {
            raw = new ShipAttributeSnapshot(
                    hostile.health(), hostile.attackLight(), hostile.attackHeavy(),
                    hostile.attackLight(), hostile.attackHeavy(), hostile.defense(), hostile.attackSpeed(),
                    hostile.movement(), hostile.range(), 0.15D, 0.1D, 0.1D, rawMissReduction(),
                    0, 0, 0.15D, 1.0D, 1.0D, 1.0D, 1.0D, hostile.knockbackResistance());
            gear = ShipAttributeSnapshot.ZERO;
            morale = ShipAttributeSnapshot.NEUTRAL_MORALE;
            formation = ShipAttributeSnapshot.NEUTRAL_FORMATION;
        } else {
            LegacyShipStats legacy = definition().legacyStats();
            int shipLevel = getShipLevel();
            // Unlike the other stats, the attack modernization term has no +1, because the
            // level-based base already comes from ShipLevelAttributes.
            double attack = ShipLevelAttributes.atLevel(definition(), shipLevel).attackDamage()
                    + modernizationLevel(ShipModernization.Axis.ATTACK) * shipLevel * 0.133D * legacy.attackGrowth();
            // Each modernization level adds a full share of level growth, e.g. modernization 1,
            // level 50, growth 2 gives base + 2*50*2 = base + 200.
            double health = legacy.baseHealth()
                    + (modernizationLevel(ShipModernization.Axis.HEALTH) + 1) * shipLevel * legacy.healthGrowth();
            double defense = legacy.baseDefense()
                    + (modernizationLevel(ShipModernization.Axis.DEFENSE) + 1) * shipLevel * 0.00133D
                            * legacy.defenseGrowth();
            double speed = legacy.baseAttackSpeed()
                    + (modernizationLevel(ShipModernization.Axis.ATTACK_SPEED) + 1) * shipLevel * 0.004D
                            * legacy.attackSpeedGrowth();
            double hit = legacy.baseAccuracy()
                    + (modernizationLevel(ShipModernization.Axis.RANGE) + 1) * shipLevel * 0.02D
                            * legacy.accuracyGrowth();
            // Heavy attack is always three times light attack, e.g. 12 light gives 36 heavy.
            // Knockback resistance grows 0.005 per level, so level 100 gives 0.5.
            raw = new ShipAttributeSnapshot(
                    health, attack, attack * 3.0D, attack, attack * 3.0D, defense, speed,
                    rawMovement(), hit, 0.15D, 0.1D, 0.1D, rawMissReduction(),
                    0, 0, 0.0D, 1.0D, 1.0D, 1.0D, 1.0D, shipLevel * 0.005D);
            gear = LegacyEquipmentAttributes.combined(equipment);
            morale = LegacyShipAttributeTables.morale(getMorale());
            formation = currentFormationAttributes();
        }
        ShipAttributeSnapshot potion = LegacyPotionAttributes.from(getActiveEffects());
        // Hostile ships return here, so the config scales and limits never apply to them, and
        // gear, morale and formation play no part.
        if (hostile != null) return ShipAttributeSnapshot.assembleHostile(raw, potion);
        double[] scales = ShipAttributeConfig.scales();
        // Raw values are scaled before gear, morale, potion and formation are combined. The same
        // scales are also passed on to assemble.
        raw = ShipAttributeSnapshot.scaledRaw(raw, scales);
        return ShipAttributeSnapshot.assemble(raw, gear, morale, potion, formation, scales,
                ShipAttributeConfig.limits());
    }

    private double rawMovement() {
        LegacyShipStats legacy = definition().legacyStats();
        return legacy.baseMovement()
                + (modernizationLevel(ShipModernization.Axis.MOVEMENT) + 1) * getShipLevel()
                        * 0.002D * legacy.movementGrowth();
    }

    private double baseMovement() {
        LegacyShipStats legacy = definition().legacyStats();
        return legacy.baseMovement() + getShipLevel() * 0.002D * legacy.movementGrowth();
    }

    private double rawMissReduction() {
        return switch (definition().id()) {
            case "heavy_cruiser_ri" -> 0.15D;
            case "battleship_ta" -> 0.1D;
            default -> 0.0D;
        };
    }

    private ShipAttributeSnapshot currentFormationAttributes() {
        Player owner = getOwnerPlayer();
        if (owner == null) return ShipAttributeSnapshot.NEUTRAL_FORMATION;
        AdmiralFleetRoster roster = AdmiralCapabilities.get(owner)
                .map(data -> data.fleetRoster()).orElse(null);
        if (roster == null) return ShipAttributeSnapshot.NEUTRAL_FORMATION;
        // Fleets 0 to 8 are scanned, and the first fleet holding this ship decides the formation.
        // A ship in no fleet, or with no owner or roster, gets the neutral formation.
        for (int fleet = 0; fleet < 9; fleet++) {
            Optional<Integer> slot = roster.slotOf(fleet, getUUID());
            if (slot.isPresent()) return LegacyShipAttributeTables.formation(roster.formation(fleet),
                    slot.get());
        }
        return ShipAttributeSnapshot.NEUTRAL_FORMATION;
    }

    /**
     * Returns -1 when there is no owner, no roster, or the ship is in none of the nine fleets.
     */
    public int currentFormationIndex() {
        Player owner = getOwnerPlayer();
        if (owner == null) return -1;
        AdmiralFleetRoster roster = AdmiralCapabilities.get(owner)
                .map(data -> data.fleetRoster()).orElse(null);
        if (roster == null) return -1;
        for (int fleet = 0; fleet < 9; fleet++) {
            if (roster.slotOf(fleet, getUUID()).isPresent()) return roster.formation(fleet);
        }
        return -1;
    }

    public int kills() {
        return kills;
    }

    @Override
    public void awardKillScore(Entity killed, int score, DamageSource source) {
        super.awardKillScore(killed, score, source);
        // The count stops at Integer.MAX_VALUE instead of wrapping negative.
        if (kills < Integer.MAX_VALUE) kills++;
        // Morale is gained only by non-Enemy ships, and only for kills made directly or by a light
        // shell.
        if (!(this instanceof Enemy)
                && (source.getDirectEntity() == this
                        || source.getDirectEntity() instanceof LightShellEntity)) {
            addMorale(2);
        }
    }

    public double legacyAttackSpeed() {
        return attributesSnapshot().attackSpeed();
    }

    private double attackSpeedMultiplier() {
        LegacyShipStats legacy = definition().legacyStats();
        double baseline = legacy.baseAttackSpeed() + getShipLevel() * 0.004D * legacy.attackSpeedGrowth();
        // Ratio of current attack speed to the modernization-free baseline. The baseline is
        // floored at 0.2, so a baseline of 0.1 divides by 0.2.
        return attributesSnapshot().attackSpeed() / Math.max(0.2D, baseline);
    }

    private double movementSpeedMultiplier() {
        LegacyShipStats legacy = definition().legacyStats();
        double baseline = legacy.baseMovement() + getShipLevel() * 0.002D * legacy.movementGrowth();
        // Same ratio for movement, with the baseline floored at 0.01.
        return attributesSnapshot().movement() / Math.max(0.01D, baseline);
    }

    public double defenseDamageMultiplier() {
        // Defense acts as a damage fraction removed, e.g. 0.3 defense leaves a 0.7 multiplier.
        return 1.0D - attributesSnapshot().defense();
    }

    @Override
    public CombatStats combatStats() {
        ShipAttributeSnapshot values = attributesSnapshot();
        return new CombatStats(values.hitRange(), values.dodge(), values.defense(), values.antiAir());
    }

    public double legacyMissReduction() {
        return attributesSnapshot().missReduction();
    }

    @Override
    public CombatRates combatRates() {
        ShipAttributeSnapshot values = attributesSnapshot();
        return new CombatRates(values.critical(), values.doubleHit(), values.tripleHit());
    }

    public double currentFormationAttackMultiplier() {
        Player owner = getOwnerPlayer();
        if (owner == null) return 1.0D;
        AdmiralFleetRoster roster = AdmiralCapabilities.get(owner)
                .map(data -> data.fleetRoster()).orElse(null);
        if (roster == null) return 1.0D;
        for (int fleet = 0; fleet < 9; fleet++) {
            Optional<Integer> slot = roster.slotOf(fleet, getUUID());
            if (slot.isPresent()) {
                return FleetFormationModifiers.attackMultiplier(
                        roster.formation(fleet), slot.get());
            }
        }
        return 1.0D;
    }

    public double currentMoraleAttackMultiplier() {
        return ShipMorale.attackMultiplier(getMorale());
    }

    public double currentAttackMultiplier() {
        // Hostile ships ignore both formation and morale.
        if (hostileStats() != null) return 1.0D;
        return currentFormationAttackMultiplier() * currentMoraleAttackMultiplier();
    }

    private void refreshAttackModifier() {
        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage == null) return;
        // The old fixed-id modifier is removed first so it cannot stack on top of the new base
        // value.
        clearOldAttackModifier();
        // The attribute is set from the light attack scaled by 0.125, e.g. 40 light attack gives
        // 5.0. The value is passed through the effect adjustment so that active effects land near
        // that figure instead of stacking on it.
        attackDamage.setBaseValue(baseWithoutVanillaEffects(Attributes.ATTACK_DAMAGE,
                attributesSnapshot().lightAttack() * 0.125D));
    }

    private void clearOldAttackModifier() {
        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage == null) return;
        attackDamage.removeModifier(COMBAT_ATTACK_MODIFIER_ID);
    }

    // Undoes the modifiers of active effects so that the attribute ends up at the given effective value.
    private double baseWithoutVanillaEffects(Holder<Attribute> attribute, double effective) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) return effective;
        // Running totals for the effect modifiers: additive amounts, summed base multipliers, and
        // the product of total multipliers starting at 1. An array is used because the lambda
        // below can only change captured state through a reference.
        double[] sums = {0.0D, 0.0D, 1.0D};
        for (MobEffectInstance effect : getActiveEffects()) {
            effect.getEffect().value().createModifiers(effect.getAmplifier(), (modified, modifier) -> {
                // Only modifiers of this attribute that are actually attached to the instance are
                // counted, so an effect whose modifiers are absent does not distort the result.
                if (!modified.equals(attribute) || instance.getModifier(modifier.id()) == null) return;
                switch (modifier.operation()) {
                    case ADD_VALUE -> sums[0] += modifier.amount();
                    case ADD_MULTIPLIED_BASE -> sums[1] += modifier.amount();
                    case ADD_MULTIPLIED_TOTAL -> sums[2] *= 1.0D + modifier.amount();
                }
            });
        }
        double addition = sums[0];
        double multiplyBase = sums[1];
        double multiplyTotal = sums[2];
        // If either multiplier factor is zero or negative, dividing would blow up or flip the
        // sign, so only the flat additions are taken off.
        return multiplyTotal > 0.0D && 1.0D + multiplyBase > 0.0D
                ? (effective / multiplyTotal - addition) / (1.0D + multiplyBase)
                : effective - addition;
    }

    private void tickSearchlight() {
        if (!ShipPresentationConfig.searchlights()
                || tickCount % ShipPresentationConfig.searchlightInterval() != 0) {
            return;
        }
        if (!hasSearchlight()) return;
        // In dim spots (brightness under 11) a light is placed. Otherwise existing nearby lights
        // are only renewed.
        if (level().getMaxLocalRawBrightness(blockPosition()) < 11) {
            ShipLightBlockEntity.placeLight(level(), blockPosition());
        } else {
            ShipLightBlockEntity.renewNearbyLights(level(), blockPosition());
        }
    }

    protected void flareTarget(Entity target) {
        if (level().isClientSide() || target == null || !ShipPresentationConfig.flares()
                || !hasSupportEquipment(LegacySupportEquipment.Role.FLARE)) {
            return;
        }
        // The light goes into the block under the target.
        ShipLightBlockEntity.placeLight(level(), target.blockPosition().below());
    }

    public boolean hasSupportEquipment(LegacySupportEquipment.Role role) {
        for (int slot = 0; slot < equipment().getSlots(); slot++) {
            if (equipment().getStackInSlot(slot).getItem() instanceof LegacySupportEquipmentItem item
                    && item.definition().role() == role) {
                return true;
            }
        }
        return false;
    }

    public boolean fireLightAttack(Entity target) {
        return fireLightAttack(target, lightAttackGrudgeCost(), lightAttackAmmoCost(), false);
    }

    public boolean fireRidingLightAttack(Entity target) {
        return fireLightAttack(target, lightAttackGrudgeCost(), ridingAmmoCost(), true);
    }

    public int ridingAmmoCost() {
        return lightAttackAmmoCost();
    }

    public int lightAttackAmmoCost() {
        return ShipRuntimeConfig.ammo(definition().shipClass());
    }

    public int lightAttackGrudgeCost() {
        return ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.LIGHT_ATTACK);
    }

    public int attackAmmoCost(AttackType type) {
        // Aircraft attacks cost six times the class light ammo, e.g. 2 ammo becomes 12.
        return lightAttackAmmoCost() * (type == AttackType.AIRCRAFT ? 6 : 1);
    }

    public int attackGrudgeCost(AttackType type) {
        // Aircraft use the aircraft grudge cost, light shells and anti-air use the light attack
        // cost, and every other type uses the heavy attack cost.
        return ShipRuntimeConfig.grudge(type == AttackType.AIRCRAFT
                ? ShipRuntimeConfig.Action.LIGHT_AIRCRAFT
                : type == AttackType.LIGHT_SHELL || type == AttackType.ANTI_AIR
                        ? ShipRuntimeConfig.Action.LIGHT_ATTACK
                        : ShipRuntimeConfig.Action.HEAVY_ATTACK);
    }

    private boolean fireLightAttack(Entity target, int fuelCost, int ammoCost, boolean manual) {
        // Every check runs before anything is consumed, so a rejected shot costs no grudge or
        // ammo.
        if (level().isClientSide() || target == null || getGrudge() < fuelCost
                || !canSupplyAmmo(ShipSupply.Kind.LIGHT, ammoCost) || !target.isAlive()
                || isFriendlyTarget(target)) {
            return false;
        }
        consumeGrudge(fuelCost);
        consumeLightAmmo(ammoCost);
        flareTarget(target);
        LightShellEntity projectile = new LightShellEntity(level(), this);
        projectile.setLightAttackDamage(effectiveLightAttackDamage());
        projectile.setBallistics(combatStats().accuracy(), maximumLightAttackRange());
        projectile.setPos(getX(), getEyeY() - 0.1D, getZ());
        projectile.strikeNow(target);
        ShipAttackEffects.lightMuzzle(this, target);
        playLightAttackSound();
        markRangedAttackPose();
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.LIGHT_ATTACK));
        return true;
    }

    protected final void markRangedAttackPose() {
        // Keeps the ranged attack pose for 50 ticks through synced data and also sends entity
        // event 91.
        entityData.set(RANGED_ATTACK_POSE_TICKS, 50);
        level().broadcastEntityEvent(this, (byte) 91);
    }

    public boolean fireRidingHeavyAttack(Vec3 destination, @Nullable Entity target) {
        if (level().isClientSide() || getGrudge() < ShipRuntimeConfig.grudge(
                ShipRuntimeConfig.Action.HEAVY_ATTACK) || !canSupplyAmmo(ShipSupply.Kind.HEAVY, ridingAmmoCost())
                || (target != null && (!target.isAlive() || isFriendlyTarget(target)))) {
            return false;
        }
        // Ammo is taken before grudge, so if ammo consumption fails the grudge is left untouched.
        if (!consumeHeavyAmmo(ridingAmmoCost())) return false;
        consumeGrudge(ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.HEAVY_ATTACK));
        LegacyHitSnapshot hit = LegacyHitSnapshot.capture(this, maximumLightAttackRange());
        // On a miss the aim point is shifted up to 5 blocks either way on X and Z and 0 to 5
        // blocks up, and a miss marker is shown.
        if (hit.misses(position().distanceTo(destination), random.nextDouble())) {
            destination = destination.add(-5.0F + random.nextFloat() * 10.0F,
                    random.nextFloat() * 5.0F, -5.0F + random.nextFloat() * 10.0F);
            CombatFeedback.spawn(this, CombatText.MISS);
        }
        // Harbour Hime fires heavy shells at 75% of heavy attack.
        double damage = this instanceof HarbourHimeEntity
                ? attributesSnapshot().heavyAttack() * 0.75D
                : attributesSnapshot().heavyAttack();
        HeavyShellEntity missile = new HeavyShellEntity(level(), this);
        missile.configure(damage, combatStats().accuracy(), attributesSnapshot().hitRange());
        missile.setImpactPoint(destination);
        // Without gravity the shell flies straight toward the impact point. With zero inaccuracy,
        // the miss offset is the only scatter.
        missile.setNoGravity(true);
        missile.setPos(getX(), getEyeY() - 0.1D, getZ());
        Vec3 direction = destination.subtract(missile.position());
        missile.shoot(direction.x, direction.y, direction.z, 1.5F, 0.0F);
        level().addFreshEntity(missile);
        playCombatSound(ModSounds.SHIP_FIREHEAVY.get());
        ShipEmoteReactions.attack(this);
        markRangedAttackPose();
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.HEAVY_ATTACK));
        return true;
    }

    protected void playLightAttackSound() {
        playCombatSound(ModSounds.SHIP_FIRELIGHT.get());
    }

    private void playCombatSound(SoundEvent sound) {
        level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(),
                ShipPresentationConfig.attackVolume(), getVoicePitch() * 0.85F);
        // One shot in eight also plays a voice line.
        if (random.nextInt(8) == 0) {
            ShipVoices.play(this, 1);
        }
    }

    public boolean supportsAttack(AttackType type) {
        // The switch covers every ship class. Transports support no attack type.
        return switch (definition().shipClass()) {
            case DESTROYER -> type == AttackType.MELEE || type == AttackType.LIGHT_SHELL
                    || type == AttackType.TORPEDO || type == AttackType.ANTI_AIR
                    || type == AttackType.ANTI_SUB;
            case LIGHT_CRUISER -> type == AttackType.MELEE || type == AttackType.LIGHT_SHELL
                    || type == AttackType.TORPEDO || type == AttackType.ANTI_AIR
                    || type == AttackType.ANTI_SUB;
            case HEAVY_CRUISER -> type == AttackType.MELEE || type == AttackType.LIGHT_SHELL
                    || type == AttackType.HEAVY_SHELL || type == AttackType.TORPEDO
                    || type == AttackType.ANTI_AIR;
            case BATTLESHIP -> type == AttackType.MELEE || type == AttackType.LIGHT_SHELL
                    || type == AttackType.HEAVY_SHELL || type == AttackType.ANTI_AIR;
            case AVIATION_BATTLESHIP -> type == AttackType.MELEE || type == AttackType.LIGHT_SHELL
                    || type == AttackType.HEAVY_SHELL || type == AttackType.ANTI_AIR
                    || type == AttackType.AIRCRAFT;
            case TRANSPORT -> false;
            case CARRIER -> type == AttackType.MELEE || type == AttackType.LIGHT_SHELL
                    || type == AttackType.ANTI_AIR || type == AttackType.AIRCRAFT;
            case SUBMARINE -> type == AttackType.MELEE || type == AttackType.TORPEDO;
        };
    }

    public boolean canAffordAttack(AttackType type) {
        AttackSpec spec = LegacyAttackSpecs.get(type);
        // A type with no attack spec can never be afforded.
        return spec != null && getGrudge() >= attackGrudgeCost(type)
                && canSupplyAmmo(ammoKind(type), attackAmmoCost(type));
    }

}
