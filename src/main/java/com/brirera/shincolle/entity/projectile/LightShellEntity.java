/*
 * An arrow-based shell carries damage, ballistics, a hit snapshot and combat rates, and resolves a
 * single strike when it touches an entity or when strikeNow is called. setBallistics captures the
 * hit snapshot and, when the owner supplies rates, those rates, so it needs the owner to be set
 * first; setCombatRates can replace the rates afterwards. onHitEntity runs a miss roll, then a
 * dodge check, then an outcome roll whose multiplier scales the damage before defender stats and
 * target limits apply. Effects, emotes and listener callbacks run only when the target accepts the
 * damage, and the shell is discarded after every impact.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.entity.BattleshipTaEntity;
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
import com.brirera.shincolle.entity.combat.LegacyHitSnapshot;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.particle.CombatText;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Projectile for direct light-attack fire.
 *
 * <p>On impact it rolls hit, dodge and combat outcome, applies the resolved
 * damage and notifies the owner's impact listeners.
 */
public final class LightShellEntity extends AbstractArrow {

    /**
     * NBT keys for the three ballistics fields; the combat-rate keys are written as literals in
     * the save and load methods.
     */
    private static final String DAMAGE_TAG = "LightAttackDamage";
    private static final String ACCURACY_TAG = "Accuracy";
    private static final String RANGE_TAG = "MaximumRange";

    /**
     * Default values hold until setLightAttackDamage and setBallistics replace them, or until a
     * save is loaded.
     */
    private float damage = 4.0F;
    private float accuracy;
    private float maximumRange = 12.0F;
    /**
     * Replaced by setBallistics and on load; until then the shell rolls with this
     * constructor-built snapshot and zero combat rates.
     */
    private LegacyHitSnapshot hitSnapshot = new LegacyHitSnapshot(12.0, 0, 0.0, false);
    private CombatRates combatRates = CombatRates.ZERO;

    public LightShellEntity(EntityType<? extends LightShellEntity> type, Level level) {
        super(type, level);
        // Players can never pick up shells, so the arrow stack from getDefaultPickupItem is not
        // handed out through normal pickup.
        this.pickup = Pickup.DISALLOWED;
    }

    /**
     * Uses the registered light-shell type and records the shooter as owner, which setBallistics
     * later reads.
     */
    public LightShellEntity(Level level, LivingEntity owner) {
        this(ModEntities.LIGHT_SHELL.get(), level);
        setOwner(owner);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Targets that expose no combat stats are resolved against neutral stats.
        Entity target = result.getEntity();
        Entity owner = getOwner();
        CombatStats defender = target instanceof CombatStatsProvider stats
                ? stats.combatStats() : CombatStats.NEUTRAL;
        // With no owner the distance is 0, so the miss roll uses point-blank distance; the
        // distance is measured from the owner, not from the shell.
        double distance = owner == null
                ? 0.0 : owner.distanceTo(target);
        // The snapshot decides a miss from distance and a uniform roll in [0,1); a miss shows MISS
        // text at the owner and skips the dodge check.
        boolean hit = !hitSnapshot.misses(
                distance, random.nextDouble());
        if (!hit) {
            CombatFeedback.spawn(
                    owner, CombatText.MISS);
        } else {
            // Only shots that passed the miss roll go on to the target's dodge check against the
            // owner.
            hit = !CombatDodge.dodgesProjectile(
                    target, owner);
        }
        if (hit) {
            // The outcome's multiplier scales the base damage, for example 4 damage with a
            // multiplier of 2 gives 8 before defense.
            CombatOutcome outcome = combatRates.legacyOutcome(
                    true, random.nextDouble());
            CombatFeedback.outcome(owner, outcome);
            double outcomeDamage =
                    damage * outcome.multiplier();
            // Defender stats reduce the light-shell damage first, and the target-specific limit
            // then caps that result.
            float resolved = CombatDamageRules
                    .limitForTarget(
                            target, CombatResolver.damage(
                                    AttackType.LIGHT_SHELL,
                                    outcomeDamage, defender));
            // The damage is credited as an arrow from this shell with the owner as attacker; if
            // hurt returns false, none of the follow-up effects below run.
            boolean damaged = target.hurt(
                    damageSources().arrow(this, owner),
                    resolved);
            if (damaged) {
                ShipAttackEffects.lightImpact(
                        owner, target);
                // Attack emotes play for playable-ship owners except battleship Ta.
                if (owner instanceof PlayableShipEntity attacker
                        && !(attacker
                        instanceof BattleshipTaEntity)) {
                    ShipEmoteReactions.attack(attacker);
                }
            }
            // An owner may implement both listener interfaces, and each is notified separately;
            // the light-attack listener receives the final resolved damage.
            if (damaged && owner
                    instanceof LightAttackImpactListener listener) {
                listener.onLightAttackImpact(
                        target, resolved);
            }
            if (damaged && owner
                    instanceof CombatImpactListener listener) {
                listener.onCombatImpact(
                        AttackType.LIGHT_SHELL, target);
            }
        }
        // Discarding here means a shell resolves at most one entity impact.
        discard();
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // A ship's shells ignore targets that the ship considers friendly.
        if (getOwner() instanceof PlayableShipEntity ship
                && ship.isFriendlyTarget(target)) {
            return false;
        }
        return super.canHitEntity(target);
    }

    /**
     * Strikes a target adjacent to the muzzle immediately.
     */
    public void strikeAtPointBlank(Entity target) {
        strikeNow(target);
    }

    /**
     * Strikes a target immediately without waiting for a projectile raycast.
     */
    public void strikeNow(Entity target) {
        // Builds a hit result directly on the target, so the full miss, dodge and damage chain
        // runs with no flight and without consulting canHitEntity.
        onHitEntity(new EntityHitResult(target));
    }

    public void setLightAttackDamage(double value) {
        // Rejects NaN, infinities, zero and negatives; the value is narrowed to float when stored.
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException("damage must be finite and positive");
        }
        this.damage = (float) value;
    }

    public void setBallistics(double accuracy, double maximumRange) {
        // Accuracy may be zero, but the range must be strictly positive.
        if (!Double.isFinite(accuracy)
                || accuracy < 0.0
                || !Double.isFinite(maximumRange)
                || maximumRange <= 0.0) {
            throw new IllegalArgumentException("invalid ballistics");
        }
        this.accuracy = (float) accuracy;
        this.maximumRange = (float) maximumRange;
        // The snapshot reflects the owner's state at this call; the rates are replaced only when
        // the owner provides them, otherwise the previous rates stay.
        hitSnapshot = LegacyHitSnapshot.capture(getOwner(), maximumRange);
        if (getOwner() instanceof CombatRatesProvider provider) {
            combatRates = provider.combatRates();
        }
    }

    public void setCombatRates(CombatRates rates) {
        combatRates = Objects.requireNonNull(rates, "rates");
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat(DAMAGE_TAG, damage);
        tag.putFloat(ACCURACY_TAG, accuracy);
        tag.putFloat(RANGE_TAG, maximumRange);
        // The snapshot writes its own keys into the same tag.
        hitSnapshot.save(tag);
        // The three rate components are stored as separate doubles and rebuilt together on load.
        tag.putDouble("CombatCritical", combatRates.critical());
        tag.putDouble("CombatDoubleHit", combatRates.doubleHit());
        tag.putDouble("CombatTripleHit", combatRates.tripleHit());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each saved value is applied only when it is present and in the range the setters
        // enforce; otherwise the current value stays.
        if (tag.contains(DAMAGE_TAG)) {
            float savedDamage = tag.getFloat(DAMAGE_TAG);
            if (Float.isFinite(savedDamage) && savedDamage > 0.0F) {
                this.damage = savedDamage;
            }
        }
        if (tag.contains(ACCURACY_TAG)
                && Float.isFinite(tag.getFloat(ACCURACY_TAG))
                && tag.getFloat(ACCURACY_TAG) >= 0.0F) {
            this.accuracy = tag.getFloat(ACCURACY_TAG);
        }
        if (tag.contains(RANGE_TAG)
                && Float.isFinite(tag.getFloat(RANGE_TAG))
                && tag.getFloat(RANGE_TAG) > 0.0F) {
            this.maximumRange = tag.getFloat(RANGE_TAG);
        }
        // Loaded after maximumRange, so the snapshot receives the restored range rather than the
        // default.
        hitSnapshot = LegacyHitSnapshot.load(
                tag, maximumRange);
        // Missing keys read as 0.0, which is finite, so a tag without rates yields rates of zero.
        double critical = tag.getDouble("CombatCritical");
        double doubleHit = tag.getDouble("CombatDoubleHit");
        double tripleHit = tag.getDouble("CombatTripleHit");
        if (Double.isFinite(critical)
                && Double.isFinite(doubleHit)
                && Double.isFinite(tripleHit)) {
            combatRates = new CombatRates(
                    critical, doubleHit, tripleHit);
        }
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // AbstractArrow requires this item, although the constructor disallows pickup.
        return new ItemStack(Items.ARROW);
    }
}
