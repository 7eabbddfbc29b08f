/*
 * Runs a server-side, multi-phase cruiser attack skill on top of the playable ship. Each tick,
 * aiStep counts down the cooldown, starts the skill against a target within 16 blocks, and runs a
 * charge phase (-1) that pays the cost and then moves to phase 1. In every phase above 0 it hands
 * the tick to the subclass's tickLegacySkill. Phase, ticks and remaining attacks are synced entity
 * data; subclasses drive them through setSkillState, decrementSkillTicks and setSkillRemaining,
 * and deal area hits through hurtSkillTargets. When isHostileCruiser returns true, the same class
 * acts as a hostile mob with its own goals, cannon shot, scale-dependent size and no resource
 * cost.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatDamageRules;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.entity.combat.CombatOutcome;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.combat.CombatResolver;
import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.CruiserSkillProfile;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.goal.HostileAircraftDefenseGoal;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.goal.UnownedRandomStrollGoal;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.CombatImpactListener;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.particle.CruiserSkillVisuals;
import com.brirera.shincolle.sound.ShipVoices;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Shared cruiser attack-skill lifecycle. */
public abstract class CruiserSkillShipEntity extends PlayableShipEntity {
	/**
	 * Skill phase: 0 idle, -1 charging, 1 to 3 active, clamped to that range by setSkillState.
	 */
	private static final EntityDataAccessor<Integer> SKILL_PHASE = SynchedEntityData.defineId(
			CruiserSkillShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> SKILL_TICKS = SynchedEntityData.defineId(
			CruiserSkillShipEntity.class, EntityDataSerializers.INT);
	/**
	 * Attacks left in the skill; aiStep only looks for a new target while this is above 1.
	 */
	private static final EntityDataAccessor<Integer> SKILL_REMAINING = SynchedEntityData.defineId(
			CruiserSkillShipEntity.class, EntityDataSerializers.INT);
	/**
	 * Size step for hostile cruisers, clamped to 0..3; scaleLevel ignores it for owned ships.
	 */
	private static final EntityDataAccessor<Integer> MOB_SCALE = SynchedEntityData.defineId(
			CruiserSkillShipEntity.class, EntityDataSerializers.INT);

	/**
	 * Server-side only and not synced, but written to the save tag; aiStep lowers it by one per
	 * tick.
	 */
	private int skillCooldown;
	/**
	 * Counts every hostile cannon shot, hit or miss; it is not saved.
	 */
	private int hostileCannonShots;
	/**
	 * Target UUID read from the save; aiStep resolves it once the entity is loaded, and
	 * targetRestoreTicks counts failed lookups.
	 */
	private UUID savedSkillTarget;
	private int targetRestoreTicks;
	/**
	 * Entities already struck by hurtSkillTargets, emptied by setSkillState and
	 * resetSkillHitTargets so each is hit at most once in between.
	 */
	private final Set<UUID> skillHitTargets =
			new HashSet<>();

	protected CruiserSkillShipEntity(
			final EntityType<? extends CruiserSkillShipEntity> entityType,
			final Level level,
			final ShipDefinition definition) {
		super(entityType, level, definition);
	}

	@Override
	protected void defineSynchedData(final SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(SKILL_PHASE, 0);
		builder.define(SKILL_TICKS, 0);
		builder.define(SKILL_REMAINING, 0);
		builder.define(MOB_SCALE, 0);
	}

	public boolean isHostileCruiser() {
		return false;
	}

	public int hostileCannonShots() {
		return hostileCannonShots;
	}

	@Override
	public final int scaleLevel() {
		return isHostileCruiser() ? entityData.get(MOB_SCALE) : 0;
	}

	@Override
	public final void setScaleLevel(final int value) {
		// Clamps the value, so 5 becomes 3 and -1 becomes 0, then recomputes attributes and the
		// hitbox.
		entityData.set(MOB_SCALE, Math.max(0, Math.min(3, value)));
		customizeProgressionAttributes(false);
		refreshDimensions();
	}

	@Override
	public void onSyncedDataUpdated(final EntityDataAccessor<?> data) {
		super.onSyncedDataUpdated(data);
		// Clients get the new scale through sync and resize their own copy here.
		if (MOB_SCALE.equals(data)) refreshDimensions();
	}

	@Override
	public EntityDimensions getDefaultDimensions(final Pose pose) {
		if (!isHostileCruiser()) return super.getDefaultDimensions(pose);

		// Each step grows the hitbox; step 2, for example, is 1.3 wide and 4.8 tall, against 0.75
		// by 1.65 at step 0.
		return switch (scaleLevel()) {
		case 1 -> EntityDimensions.fixed(0.9F, 3.2F);
		case 2 -> EntityDimensions.fixed(1.3F, 4.8F);
		case 3 -> EntityDimensions.fixed(1.7F, 6.4F);
		default -> EntityDimensions.fixed(0.75F, 1.65F);
		};
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (level().isClientSide()) return;

		if (skillCooldown > 0) skillCooldown--;
		// Every 128 ticks an owner within 16 blocks (256 is 16 squared) gets night vision for 100
		// plus ship level ticks, so 150 ticks at level 50.
		if (!isHostileCruiser() && tickCount % 128 == 0 && ringEffectsActive() &&
				getGrudge() > 0) {
			final Player owner = getOwnerPlayer();
			if (owner != null && distanceToSqr(owner) < 256D) owner.addEffect(
					new MobEffectInstance(MobEffects.NIGHT_VISION, 100 + getShipLevel(), 0,
							false, false));
		}

		LivingEntity target = getTarget();
		// Waiting, crane work or a command that forbids combat cancels a running skill outright.
		if (skillPhase() != 0 &&
				(isOrderedToWait() ||
						craneState() > 0 ||
						!commandAllowsCombat())) {
			finishLegacySkill();
			return;
		}

		// After a load the target is null, so the saved UUID is looked up. While it is missing,
		// the method returns for up to 100 ticks; after that it falls through with no target and
		// the skill ends below unless a new enemy is found.
		if (target == null && skillPhase() != 0 && savedSkillTarget != null &&
				level() instanceof ServerLevel serverLevel) {
			final Entity restored = serverLevel.getEntity(savedSkillTarget);
			if (restored instanceof LivingEntity living) {
				target = living;
				setTarget(target);
				savedSkillTarget = null;
			} else if (++targetRestoreTicks < 100) return;
		}

		// When idle, the only work is trying to start the skill on a target within 16 blocks.
		if (skillPhase() == 0) {
			if (target != null && target.isAlive() && distanceToSqr(target) <= 256D)
				tryStartLegacySkill(target);
			return;
		}

		// While more than one attack remains, a target that is gone, friendly or out of light
		// range is swapped for a random nearby enemy. Enemies must lie inside the
		// skillRetargetRadius box and within light range.
		if (!isOrderedToWait() &&
				commandAllowsCombat() &&
				skillRemaining() > 1 &&
				(target == null ||
						!target.isAlive() ||
						isFriendlyTarget(target) ||
						distanceToSqr(target) >
								maximumLightAttackRange() * maximumLightAttackRange())) {
			final List<LivingEntity> enemies = level().getEntitiesOfClass(LivingEntity.class,
					getBoundingBox().inflate(skillRetargetRadius()),
					entity -> entity != this &&
							entity.isAlive() &&
							!isFriendlyTarget(entity) &&
							distanceToSqr(entity) <=
									maximumLightAttackRange() * maximumLightAttackRange());
			if (!enemies.isEmpty()) {
				target = enemies.get(random.nextInt(enemies.size()));
				setTarget(target);
				savedSkillTarget = null;
				targetRestoreTicks = 0;
			}
		}
		// With no usable target after retargeting, the skill ends.
		if (target == null ||
				!target.isAlive() ||
				isFriendlyTarget(target) ||
				distanceToSqr(target) > maximumLightAttackRange() * maximumLightAttackRange() ||
				isOrderedToWait() ||
				!commandAllowsCombat()) {
			finishLegacySkill();
			return;
		}

		// Charge phase. Owned cruisers pause here without ending when attack type 2 is disabled.
		// When the ticks reach 0, resources are checked and paid a second time, the cooldown
		// restarts and phase 1 begins.
		if (skillPhase() == -1) {
			if (!isHostileCruiser() && !aiAttackEnabled(2)) return;
			if (decrementSkillTicks() == 0) {
				if (!hasHeavySkillResources()) {
					finishLegacySkill();
					return;
				}
				payHeavySkillCost();
				skillCooldown = heavySkillInterval();
				setSkillState(1, initialPhaseTicks(), initialAttackCount(getShipLevel()));
				ShipEmoteReactions.attack(this);
			}
			return;
		}

		// Navigation is stopped every active tick so pathing cannot move the ship during the
		// subclass's phase logic.
		getNavigation().stop();
		tickLegacySkill(target);
	}

	/**
	 * Returns false without changing anything unless every check passes. On success it pays the
	 * cost, sets the cooldown and enters the charge phase, with charge ticks equal to the
	 * cooldown.
	 */
	public final boolean tryStartLegacySkill(final LivingEntity target) {
		if (level().isClientSide() ||
				skillPhase() != 0 ||
				skillCooldown > 0 ||
				target == null ||
				!isAlive() ||
				isOrderedToWait() ||
				craneState() > 0 ||
				!commandAllowsCombat() ||
				(!isHostileCruiser() && !aiAttackEnabled(2)) ||
				!target.isAlive() ||
				target.level() != level() ||
				distanceToSqr(target) > 256D ||
				isFriendlyTarget(target) ||
				!hasHeavySkillResources()) return false;

		payHeavySkillCost();
		skillCooldown = heavySkillInterval();
		setSkillState(-1, skillCooldown, initialAttackCount(getShipLevel()));
		playLegacySkillSound(ModSounds.SHIP_AP_PHASE1.get(), 1F, 1F);
		ShipAttackEffects.cruiserSkill(this, CruiserSkillVisuals.Effect.CHARGE, position(),
				Vec3.ZERO);
		setTarget(target);
		savedSkillTarget = null;
		targetRestoreTicks = 0;
		ShipEmoteReactions.attack(this);
		return true;
	}

	protected final void playLegacySkillSound(
			final SoundEvent sound, final float volumeScale, final float pitch) {
		playSound(sound, ShipPresentationConfig.attackVolume() * volumeScale, pitch);
	}

	public final int heavySkillInterval() {
		// The attack-type-2 delay from config, scaled by the legacy attack speed.
		return ShipRuntimeConfig.attackDelay(2, legacyAttackSpeed());
	}

	@Override
	public double currentAttackMultiplier() {
		return isHostileCruiser() ? 1D : super.currentAttackMultiplier();
	}

	@Override
	public CombatStats combatStats() {
		final CombatStats stats = super.combatStats();
		if (!isHostileCruiser())
			return CruiserSkillProfile.nightEvasionStats(stats, !level().isDay(), false);
		// Hostile defense starts from hostileStats and is shifted by effect levels capped at 5.
		// Poison amplifier 1 (level 2) subtracts 0.5, so a base of 1.0 becomes 0.5; absorption
		// adds 0.2 per level, and the result never drops below 0.
		double defense = hostileStats().defense();
		final MobEffectInstance poison = getEffect(MobEffects.POISON);
		if (poison != null) defense -= 0.25F * Math.max(1, Math.min(5, poison.getAmplifier() + 1));
		final MobEffectInstance absorption = getEffect(MobEffects.ABSORPTION);
		if (absorption != null)
			defense += 0.2F * Math.max(1, Math.min(5, absorption.getAmplifier() + 1));
		defense = Math.max(0D, defense);
		return new CombatStats(stats.accuracy(), stats.evasion(), defense, 0D);
	}

	@Override
	public CombatRates combatRates() {
		final CombatRates base = super.combatRates();
		// Only owned cruisers at night gain the extra 0.15 on the first rate component.
		return isHostileCruiser() || level().isDay()
				? base
				: base.plus(new CombatRates(0.15D, 0D, 0D));
	}

	/**
	 * Hostile cruisers pay nothing. Owned ones spend heavy-attack grudge, heavy ammo equal to the
	 * light attack ammo cost and 2 morale, and gain heavy-attack experience.
	 */
	private void payHeavySkillCost() {
		if (isHostileCruiser()) return;
		consumeGrudge(ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.HEAVY_ATTACK));
		consumeHeavyAmmo(lightAttackAmmoCost());
		setMorale(getMorale() - 2);
		addShipExperience(
				ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.HEAVY_ATTACK));
	}

	private boolean hasHeavySkillResources() {
		return isHostileCruiser() ||
				(getGrudge() >= ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.HEAVY_ATTACK) &&
						getHeavyAmmo() >= lightAttackAmmoCost());
	}

	/**
	 * Tick length of phase 1, used when the charge completes.
	 */
	protected abstract int initialPhaseTicks();

	/**
	 * Radius by which the bounding box is grown when searching for a replacement target.
	 */
	protected double skillRetargetRadius() {
		return 10D;
	}

	@Override
	protected void registerGoals() {
		// Owned cruisers keep the inherited goals; hostile ones get defense, ranged attack,
		// strolling and look goals plus revenge and ship targeting.
		if (!isHostileCruiser()) {
			super.registerGoals();
		} else {
			goalSelector.addGoal(1, new HostileAircraftDefenseGoal(this));
			goalSelector.addGoal(2, new LightRangedAttackGoal(this, 1D));
			goalSelector.addGoal(7, new UnownedRandomStrollGoal(this, 0.8D));
			goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8F, 0.1F));
			goalSelector.addGoal(9, new RandomLookAroundGoal(this));
			targetSelector.addGoal(1, new HurtByTargetGoal(this));
			targetSelector.addGoal(2, new HostileShipTargetGoal(this));
		}
		// At priority -2, this uninterruptible goal claims MOVE, LOOK and JUMP while a phase above
		// 0 runs, so other goals needing those flags cannot start. Starting it stops navigation
		// and any surface route.
		goalSelector.addGoal(-2, new Goal() {
			{
				setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
			}

			@Override
			public boolean canUse() {
				return skillPhase() > 0;
			}

			@Override
			public boolean canContinueToUse() {
				return canUse();
			}

			@Override
			public boolean isInterruptable() {
				return false;
			}

			@Override
			public void start() {
				getNavigation().stop();
				if (hasActiveSurfaceRoute()) stopSurfaceRoute();
			}
		});
	}

	@Override
	public boolean fireLightAttack(final Entity target) {
		// No light shots during active phases; the charge phase still allows them.
		if (skillPhase() > 0) return false;
		if (!isHostileCruiser()) return super.fireLightAttack(target);
		if (level().isClientSide() ||
				!isAlive() ||
				target == null ||
				!target.isAlive() ||
				target.level() != level() ||
				isOrderedToWait() ||
				!commandAllowsCombat() ||
				isFriendlyTarget(target)) return false;
		final AttackType attackType = AttackType.LIGHT_SHELL;
		final CombatStats defenderStats = target instanceof CombatStatsProvider provider
				? provider.combatStats()
				: CombatStats.NEUTRAL;
		// A miss still counts as a shot and still plays the muzzle effect, sound and pose below.
		final boolean hit = !CombatResolver.misses(maximumLightAttackRange(), getShipLevel(),
				legacyMissReduction(), hasEffect(MobEffects.CONFUSION),
				distanceTo(target), random.nextDouble());
		if (!hit) CombatFeedback.spawn(this, CombatText.MISS);
		// registryOrThrow and getHolderOrThrow throw if this damage type is not registered.
		final ResourceKey<DamageType>
			damageKey = ResourceKey.create(
				Registries.DAMAGE_TYPE,
				ResourceLocation.fromNamespaceAndPath(
					"shincolle",
					"hostile_ship_cannon"
				)
		);
		final DamageSource source =
			new DamageSource(level().registryAccess()
				.registryOrThrow(Registries.DAMAGE_TYPE)
				.getHolderOrThrow(damageKey), this);
		if (hit) {
			final CombatOutcome outcome =
					combatRates().legacyOutcome(true, random.nextDouble());
			CombatFeedback.outcome(this, outcome);
			// Effective light damage is scaled by the outcome multiplier, reduced against the
			// defender's stats, then capped per target.
			final double outcomeDamage = effectiveLightAttackDamage() * outcome.multiplier();
			if (target.hurt(source, CombatDamageRules.limitForTarget(
					target,
					CombatResolver.damage(attackType, outcomeDamage, defenderStats)))) {
				ShipAttackEffects.lightImpact(target);
				ShipEmoteReactions.attack(this);
			}
		}
		hostileCannonShots++;
		ShipAttackEffects.lightMuzzle(this, target);
		playLightAttackSound();
		markRangedAttackPose();
		return true;
	}

	@Override
	protected void playLightAttackSound() {
		level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
				getSoundSource(), ShipPresentationConfig.attackVolume() * 1.2F,
				getVoicePitch() * 0.85F);
		// nextInt(10) is above 7 only for 8 or 9, so the voice plays on about 20% of shots.
		if (random.nextInt(10) > 7) ShipVoices.play(this, 1);
	}

	@Override
	public boolean canFireLightAttack() {
		return isHostileCruiser() || super.canFireLightAttack();
	}

	@Override
	public int lightAttackCooldownTicks() {
		return super.lightAttackCooldownTicks();
	}

	@Override
	public double minimumLightAttackRange() {
		return isHostileCruiser() ? 0D : super.minimumLightAttackRange();
	}

	@Override
	public boolean supportsAttack(final AttackType type) {
		return isHostileCruiser() ? type == AttackType.LIGHT_SHELL : super.supportsAttack(type);
	}

	@Override
	public boolean fireSpecialAttack(final AttackType type, final Entity target) {
		// Special attacks are for owned cruisers that are not in any skill phase.
		return !isHostileCruiser() && skillPhase() == 0 && super.fireSpecialAttack(type, target);
	}

	@Override
	public boolean doHurtTarget(final Entity target) {
		// Melee is blocked for hostile cruisers and in active phases, but allowed while charging.
		final boolean hit = !isHostileCruiser() && skillPhase() <= 0 && super.doHurtTarget(target);
		if (hit) ShipAttackEffects.swordSweep(this, true);
		return hit;
	}

	protected abstract int initialAttackCount(int shipLevel);

	protected abstract void tickLegacySkill(LivingEntity target);

	/**
	 * Each state change empties the hit set. The phase is clamped to -1..3 (4 becomes 3), and
	 * ticks and remaining are kept non-negative.
	 */
	protected final void setSkillState(final int phase, final int ticks, final int remaining) {
		skillHitTargets.clear();
		entityData.set(SKILL_PHASE, Math.max(-1, Math.min(3, phase)));
		entityData.set(SKILL_TICKS, Math.max(0, ticks));
		entityData.set(SKILL_REMAINING, Math.max(0, remaining));
	}

	/**
	 * Never goes below 0 and returns the stored value, so callers can test for 0.
	 */
	protected final int decrementSkillTicks() {
		final int ticks = Math.max(0, skillTicks() - 1);
		entityData.set(SKILL_TICKS, ticks);
		return ticks;
	}

	protected final void setSkillRemaining(final int value) {
		entityData.set(SKILL_REMAINING, Math.max(0, value));
	}

	public final int skillPhase() {
		return entityData.get(SKILL_PHASE);
	}

	public final int skillTicks() {
		return entityData.get(SKILL_TICKS);
	}

	public final int skillRemaining() {
		return entityData.get(SKILL_REMAINING);
	}

	public final int skillCooldown() {
		return skillCooldown;
	}

	protected final void finishLegacySkill() {
		savedSkillTarget = null;
		targetRestoreTicks = 0;
		setSkillState(0, 0, 0);
		// Horizontal velocity is cleared and vertical kept, so the ship stops any skill dash but
		// still falls.
		setDeltaMovement(0D, getDeltaMovement().y, 0D);
	}

	/**
	 * Hits every living non-friendly entity in the box grown by horizontal and vertical. The miss
	 * roll uses light attack range, and damage is dealt as a mob attack.
	 */
	protected final void hurtSkillTargets(
			final double horizontal, final double vertical, final float damage) {
		final List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(horizontal, vertical, horizontal),
				entity -> entity != this && entity.isAlive() && !isFriendlyTarget(entity));
		for (final LivingEntity target : targets) {
			// add returns false for a UUID already present, so duplicates are skipped until the
			// set is cleared.
			if (!skillHitTargets.add(target.getUUID())) continue;
			final CombatStats defenderStats = target instanceof CombatStatsProvider provider
					? provider.combatStats()
					: CombatStats.NEUTRAL;
			final AttackType attackType = AttackType.MELEE;
			if (CombatResolver.misses(maximumLightAttackRange(), getShipLevel(),
					legacyMissReduction(), hasEffect(MobEffects.CONFUSION),
					distanceTo(target), random.nextDouble())) {
				CombatFeedback.spawn(this, CombatText.MISS);
				continue;
			}
			final CombatOutcome outcome =
					combatRates().legacyOutcome(true, random.nextDouble());
			CombatFeedback.outcome(this, outcome);
			final double outcomeDamage = damage * outcome.multiplier();
			final float resolved = CombatDamageRules.limitForTarget(
					target, CombatResolver.damage(attackType, outcomeDamage, defenderStats));
			if (target.hurt(damageSources().mobAttack(this), resolved)) {
				// Subclasses that implement CombatImpactListener get a melee impact callback for
				// each successful hit.
				if (this instanceof CombatImpactListener listener)
					listener.onCombatImpact(attackType, target);
				onSkillContactHit(target);
			}
		}
	}

	protected final void resetSkillHitTargets() {
		skillHitTargets.clear();
	}

	/**
	 * Hook for subclasses, called after each landed skill hit.
	 */
	protected void onSkillContactHit(final LivingEntity target) {}

	@Override
	protected boolean isMovementLocked() {
		return super.isMovementLocked() || skillPhase() > 0;
	}

	@Override
	public void addAdditionalSaveData(final CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		tag.putInt("CruiserSkillPhase", skillPhase());
		tag.putInt("CruiserSkillTicks", skillTicks());
		tag.putInt("CruiserSkillRemaining", skillRemaining());
		tag.putInt("CruiserSkillCooldown", skillCooldown);
		// Scale is saved only for hostile cruisers, matching the load side.
		if (isHostileCruiser()) tag.putInt("LegacyCruiserMobScale", scaleLevel());
		final ListTag hits = new ListTag();
		for (final UUID id : skillHitTargets) hits.add(NbtUtils.createUUID(id));
		tag.put("CruiserSkillHits", hits);
		// The target is stored only mid-skill, falling back to a saved UUID that has not yet been
		// restored.
		if (skillPhase() != 0) {
			final UUID targetId = getTarget() == null ? savedSkillTarget : getTarget().getUUID();
			if (targetId != null) tag.putUUID("CruiserSkillTarget", targetId);
		}
	}

	@Override
	public void readAdditionalSaveData(final CompoundTag tag) {
		// Scale is applied before the superclass load, so the attribute and size refresh in
		// setScaleLevel runs first and the superclass's restored data is applied after it.
		if (isHostileCruiser()) setScaleLevel(tag.getInt("LegacyCruiserMobScale"));
		super.readAdditionalSaveData(tag);
		// setSkillState empties the hit set, so the hits must be reloaded after this call.
		setSkillState(tag.getInt("CruiserSkillPhase"), tag.getInt("CruiserSkillTicks"),
				tag.getInt("CruiserSkillRemaining"));
		skillCooldown = Math.max(0, tag.getInt("CruiserSkillCooldown"));
		savedSkillTarget = tag.hasUUID("CruiserSkillTarget") ? tag.getUUID("CruiserSkillTarget") : null;
		targetRestoreTicks = 0;
		skillHitTargets.clear();
		// Only 4-int arrays, the 128-bit UUID form, are accepted; other entries are skipped.
		for (final Tag hit : tag.getList("CruiserSkillHits", Tag.TAG_INT_ARRAY))
			if (hit instanceof IntArrayTag array && array.getAsIntArray().length == 4)
				skillHitTargets.add(NbtUtils.loadUUID(hit));
	}
}
