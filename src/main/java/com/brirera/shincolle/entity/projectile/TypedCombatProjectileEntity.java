/*
 * Base for combat projectiles. It is an arrow that carries an attack type plus damage, accuracy
 * and range from configure, and it resolves hits through the combat rules rather than arrow
 * damage. configure reads the owner's hit snapshot, shell effects and critical or multi-hit rates
 * and stores them, so the owner must be set first. On contact, onHitEntity resolves the impact and
 * removes the projectile. Subclasses can also call resolveCombatImpact directly for other hit
 * shapes. All configured values and snapshots round-trip through NBT.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatDamageRules;
import com.brirera.shincolle.entity.combat.CombatDodge;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.entity.combat.CombatOutcome;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.combat.CombatRatesProvider;
import com.brirera.shincolle.entity.combat.CombatResolver;
import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.CombatTarget;
import com.brirera.shincolle.entity.combat.LegacyHitSnapshot;
import com.brirera.shincolle.entity.combat.TargetProfile;
import com.brirera.shincolle.equipment.EnchantShellEffects;
import com.brirera.shincolle.particle.CombatText;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class TypedCombatProjectileEntity extends AbstractArrow implements CombatTarget {
	private static final String DAMAGE = "CombatDamage", ACCURACY = "CombatAccuracy",
			RANGE = "CombatRange";
	private final AttackType attackType;
	/**
	 * A damage and range of 1 stay in place until configure or a load supplies valid values.
	 */
	private float combatDamage = 1, accuracy, maximumRange = 1;
	private LegacyHitSnapshot hitSnapshot = new LegacyHitSnapshot(1,0,0,false);
	private CombatRates combatRates = CombatRates.ZERO;
	/**
	 * Null unless configure ran on one of the four shell or torpedo kinds it checks, or a load
	 * found saved effects.
	 */
	private List<EnchantShellEffects.Effect> attackEffectSnapshot;
	public final List<EnchantShellEffects.Effect> attackEffectSnapshot() { return attackEffectSnapshot; }

	protected TypedCombatProjectileEntity(EntityType<? extends TypedCombatProjectileEntity> type,
			Level level, AttackType attackType) {
		super(type, level); this.attackType = attackType; this.pickup = Pickup.DISALLOWED;
	}
	protected final void setOwnerAndDefaults(LivingEntity owner) {
		setOwner(owner);
	}
	protected boolean canBeShotDown() { return false; }
	protected void onShotDown() { discard(); }
	/**
	 * Shoot-down requires every condition: a subclass opting in, positive damage, the server side,
	 * an enemy ship attacker and a non-enemy ship owner. Otherwise normal arrow damage handling
	 * applies.
	 */
	@Override public boolean hurt(DamageSource source, float amount) {
		if (canBeShotDown() && amount>0 && !level().isClientSide() && source.getEntity()
				instanceof PlayableShipEntity attacker && attacker instanceof Enemy
				&& getOwner() instanceof PlayableShipEntity owner && !(owner instanceof Enemy)) {
			onShotDown(); return true;
		}
		return super.hurt(source, amount);
	}
	public final AttackType attackType() { return attackType; }
	/**
	 * Any non-finite or non-positive damage or range, or negative accuracy, throws before any
	 * field changes.
	 */
	public final void configure(double damage, double accuracy, double maximumRange) {
		if (!Double.isFinite(damage) || damage <= 0 || !Double.isFinite(accuracy) || accuracy < 0
				|| !Double.isFinite(maximumRange) || maximumRange <= 0) {
			throw new IllegalArgumentException("invalid combat projectile configuration");
		}
		this.combatDamage = (float) damage; this.accuracy = (float) accuracy;
		this.maximumRange = (float) maximumRange;
		// Captured with the new range; misses later takes the owner-to-target distance and a
		// random roll.
		this.hitSnapshot = LegacyHitSnapshot.capture(getOwner(), maximumRange);
		if (this instanceof HeavyShellEntity || this instanceof TorpedoEntity
				|| this instanceof AntiAirShellEntity || this instanceof DepthChargeEntity)
			attackEffectSnapshot = EnchantShellEffects.capture(getOwner());
		// Rates stay ZERO when the owner provides none.
		if (getOwner() instanceof CombatRatesProvider provider) this.combatRates = provider.combatRates();
	}
	/**
	 * Arrow collision passes through entities that a ship owner counts as friendly.
	 */
	@Override protected boolean canHitEntity(Entity entity) {
		if (getOwner() instanceof PlayableShipEntity ship && ship.isFriendlyTarget(entity))
			return false;
		return super.canHitEntity(entity);
	}
	@Override protected void onHitEntity(EntityHitResult result) {
		// The projectile is removed even when the impact ends in immunity, a miss or a dodge.
		resolveCombatImpact(result.getEntity()); discard();
	}
	protected final void resolveCombatImpact(Entity target) {
		Entity owner = getOwner();
		// Distance falls back to 0 without an owner; e.g. an owner 12 blocks away passes 12 to the
		// miss roll.
		resolveCombatImpact(target, owner == null ? 0 : owner.distanceTo(target));
	}
	protected final void resolveCombatImpact(Entity target, double distance) {
		Entity owner = getOwner();
		TargetProfile profile = target instanceof CombatTarget combatTarget
				? combatTarget.combatTargetProfile() : TargetProfile.SURFACE;
		// Order matters: immunity, then miss (with feedback to the owner), then dodge. Each check
		// returns before any outcome roll or damage.
		if (!profile.canBeAttackedBy(attackType)) return;
		CombatStats defender = target instanceof CombatStatsProvider provider
				? provider.combatStats() : CombatStats.NEUTRAL;
		if (hitSnapshot.misses(distance, random.nextDouble())) {
			CombatFeedback.spawn(owner, CombatText.MISS);
			return;
		}
		if (CombatDodge.dodgesProjectile(target, owner)) return;
		// By default only aircraft attacks may roll multi-hit outcomes. The multiplier scales
		// damage before the type and defender adjustments and the per-target cap; e.g. 10 damage
		// with a multiplier of 2 gives 20.
		CombatOutcome outcome = combatRates.legacyOutcome(
				allowsMultipleHitOutcome(), random.nextDouble());
		CombatFeedback.outcome(owner, outcome);
		double outcomeDamage = combatDamage * outcome.multiplier();
		float resolved = CombatDamageRules.limitForTarget(target,
				CombatResolver.damage(attackType, outcomeDamage, defender));
		// The follow-up hook runs only when the target accepted the damage.
		if (target.hurt(combatDamageSource(owner), resolved)) onCombatDamageAccepted(target, owner);
	}
	protected void onCombatDamageAccepted(Entity target, Entity owner) {
		if (owner instanceof CombatImpactListener listener)
			listener.onCombatImpact(attackType, target);
	}
	protected boolean allowsMultipleHitOutcome() {
		return attackType == AttackType.AIRCRAFT;
	}
	protected final LegacyHitSnapshot legacyHitSnapshot() { return hitSnapshot; }
	protected DamageSource combatDamageSource(Entity owner) {
		return damageSources().arrow(this, owner);
	}
	/**
	 * Aircraft projectiles expose their own profile, so attacks aimed at them are checked against
	 * it instead of SURFACE.
	 */
	@Override public TargetProfile combatTargetProfile() {
		return attackType == AttackType.AIRCRAFT ? new TargetProfile(true, false)
				: TargetProfile.SURFACE;
	}
	@Override public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag); tag.putFloat(DAMAGE, combatDamage);
		tag.putFloat(ACCURACY, accuracy); tag.putFloat(RANGE, maximumRange);
		hitSnapshot.save(tag);
		if (attackEffectSnapshot != null) tag.put("EnchantShellAttackEffects", EnchantShellEffects.save(attackEffectSnapshot));
		tag.putDouble("CombatCritical", combatRates.critical());
		tag.putDouble("CombatDoubleHit", combatRates.doubleHit());
		tag.putDouble("CombatTripleHit", combatRates.tripleHit());
	}
	@Override public void readAdditionalSaveData(CompoundTag tag) {
		// Missing or invalid values keep the current fields. An absent key reads as 0, which fails
		// the damage and range checks.
		super.readAdditionalSaveData(tag); float d = tag.getFloat(DAMAGE),
				a = tag.getFloat(ACCURACY), r = tag.getFloat(RANGE);
		if (Float.isFinite(d) && d > 0) combatDamage = d;
		if (Float.isFinite(a) && a >= 0) accuracy = a;
		if (Float.isFinite(r) && r > 0) maximumRange = r;
		hitSnapshot = LegacyHitSnapshot.load(tag, maximumRange);
		// 9 and 10 are the NBT list and compound type ids; when the list is absent, the snapshot
		// becomes null.
		attackEffectSnapshot = tag.contains("EnchantShellAttackEffects", 9)
				? EnchantShellEffects.read(tag.getList("EnchantShellAttackEffects", 10)) : null;
		double critical = tag.getDouble("CombatCritical"),
				doubleHit = tag.getDouble("CombatDoubleHit"),
				tripleHit = tag.getDouble("CombatTripleHit");
		// The rates are replaced only when all three values are finite.
		if (Double.isFinite(critical) && Double.isFinite(doubleHit)
				&& Double.isFinite(tripleHit)) {
			combatRates = new CombatRates(critical, doubleHit, tripleHit);
		}
	}
	/**
	 * Pickup is disallowed at construction, so this item only satisfies the required default.
	 */
	@Override protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.ARROW); }
}
