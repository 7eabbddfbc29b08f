/*
 * A summoned ship entity follows a host and attacks a target with immediate light shells until its
 * shot budget, host, target or lifetime runs out. The constructor that takes an owner copies
 * host-derived timing, ammo refund, dodge, weakened combat stats, health and speed, and
 * configureSummon then sets the target, damage, accuracy and range. On each server aiStep the
 * drone resolves host and target by UUID, takes over the host mob's target when its own is gone,
 * moves into range and calls fire, which builds a host-owned LightShellEntity and strikes at once.
 * A timeout, a lost target or void damage goes through returnUnusedResourcesAndDiscard, which
 * credits a Shimakaze host at most once. Subclasses override the variant flags.
 */
package com.brirera.shincolle.entity.projectile;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShimakazeEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.combat.CombatRatesProvider;
import com.brirera.shincolle.entity.combat.CombatResolver;
import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.definition.ShipDefinitions;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.particle.CombatText;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Server entity behavior for Shimakaze's auxiliary firing drones.
 */
public class RensouhouEntity extends ShipEntity implements CombatStatsProvider {

    /**
     * NBT keys for host, target and remaining shots; the other fields use literal keys.
     */
    private static final String HOST = "RensouhouHost";
    private static final String TARGET = "RensouhouTarget";
    private static final String ATTACKS = "RensouhouAttacks";

    /**
     * The host and target are held as UUIDs and looked up every tick; null means unset.
     */
    private UUID hostId;
    private UUID targetId;
    private double damage = 1.0;
    private double accuracy;
    private double range = 12.0;
    /**
     * Shots left; reaching zero discards the drone without going through the refund path.
     */
    private int attacksRemaining = 6;
    /**
     * Ticks between shots, then ticks before the next shot; the first shot waits 20 ticks by
     * default.
     */
    private int attackInterval = 100;
    private int attackDelay = 20;
    /**
     * Guards the refund so a Shimakaze host is credited at most once, and it is saved so a reload
     * keeps it.
     */
    private boolean resourcesReturned;
    /**
     * Ammo returned for each unused shot beyond the first two.
     */
    private int refundAmmoPerAttack = 1;
    private CombatStats inheritedStats = CombatStats.NEUTRAL;
    /**
     * Probability from 0 to 1 of avoiding a non-projectile hit, compared against a uniform float
     * roll; 0.20 applies when the host is not a playable ship.
     */
    private float inheritedDodge = 0.20F;

    @Override
    public CombatStats combatStats() {
        // Shells that hit the drone use these host-derived stats as defender stats.
        return inheritedStats;
    }

    public int attackIntervalTicks() {
        return attackInterval;
    }

    public RensouhouEntity(
            EntityType<? extends RensouhouEntity> type,
            Level level) {
        // Every drone uses Shimakaze's ship definition, whatever its host is.
        super(type, level, ShipDefinitions.SHIMAKAZE);
    }

    public RensouhouEntity(Level level, LivingEntity owner) {
        this(ModEntities.RENSOUHOU.get(), level, owner);
    }

    protected RensouhouEntity(
            EntityType<? extends RensouhouEntity> type,
            Level level, LivingEntity owner) {
        this(type, level);
        hostId = owner.getUUID();
        if (owner instanceof PlayableShipEntity ship) {
            // The interval follows the host's attack speed, because 0.75 of the speed minus 0.25
            // goes to the config's attack-delay formula; for example, a speed of 1.0 passes 0.5.
            attackInterval = ShipRuntimeConfig.attackDelay(
                    1, ship.legacyAttackSpeed() * 0.75 - 0.25);
            // Each unused shot refunds the host's own light-attack ammo cost.
            refundAmmoPerAttack = ship.lightAttackAmmoCost();
            // Drones dodge 0.20 more often than their host's base dodge.
            inheritedDodge = ship.legacyBaseDodge() + 0.20F;
        }
        if (owner instanceof CombatStatsProvider owned) {
            CombatStats ownStats = owned.combatStats();
            // Keeps the host's accuracy and anti-air, adds 0.20 evasion and halves defense, so a
            // host defense of 10 gives 5.
            inheritedStats = new CombatStats(
                    ownStats.accuracy(),
                    ownStats.evasion() + 0.20,
                    ownStats.defense() * 0.50,
                    ownStats.antiAir());
        }
        // Hostile drones get 15% of the host's max health; others get 20% plus the ship level of a
        // playable-ship host, so 100 max health at level 5 gives 25.
        double health = isHostileVariant()
                ? owner.getMaxHealth() * 0.15
                : owner.getMaxHealth() * 0.20
                + (owner instanceof PlayableShipEntity ship
                ? ship.getShipLevel() : 0);
        getAttribute(Attributes.MAX_HEALTH)
                .setBaseValue(health);
        // One fifth of the host's movement speed plus 0.4, so a host speed of 0.25 gives 0.45.
        getAttribute(Attributes.MOVEMENT_SPEED)
                .setBaseValue(owner.getAttributeValue(
                        Attributes.MOVEMENT_SPEED) * 0.20 + 0.4);
        getAttribute(Attributes.FOLLOW_RANGE)
                .setBaseValue(64.0);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE)
                .setBaseValue(0.5);
        // Health is filled after max health changes so the drone starts at full health.
        setHealth(getMaxHealth());
    }

    /**
     * The target must be non-null; range is the drone's firing range, and its shells get one block
     * more.
     */
    public void configureSummon(Entity target, double damage,
            double accuracy, double range) {
        this.targetId = target.getUUID();
        this.damage = damage;
        this.accuracy = accuracy;
        this.range = range;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Targeting, movement and firing run only on the server.
        if (level().isClientSide()
                || !(level() instanceof ServerLevel server)) {
            return;
        }

        // Lookups are repeated every tick and give null for entities that are absent from this
        // level.
        Entity host = hostId == null ? null : server.getEntity(hostId);
        Entity target = targetId == null
                ? null : server.getEntity(targetId);
        if (isRemoved()) {
            return;
        }
        // With no living host there is no ship to credit, so the drone is discarded without a
        // refund.
        if (!(host instanceof LivingEntity living)) {
            discard();
            return;
        }
        // Exhausted drones skip the refund path, so the host's drone count is not increased.
        if (attacksRemaining <= 0) {
            discard();
            return;
        }
        // Takes over the host mob's live target when the drone's own target is missing or dead,
        // and saves its UUID for later ticks.
        if ((target == null || !target.isAlive())
                && host instanceof Mob mob
                && mob.getTarget() != null
                && mob.getTarget().isAlive()) {
            target = mob.getTarget();
            targetId = target.getUUID();
        }
        // A dead host, a lost target or an age over 1200 ticks ends the summon and refunds the
        // unused shots.
        if (!host.isAlive() || target == null || !target.isAlive()
                || tickCount > 1200) {
            returnUnusedResourcesAndDiscard(host);
            return;
        }

        double distance = distanceTo(target);
        // Chases the target only beyond the firing range, with a floor of 2 blocks, so a range of
        // 1 still stops within 2.
        if (distance > Math.max(2.0, range)) {
            getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.15);
        } else {
            getNavigation().stop();
        }
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (attackDelay > 0) {
            attackDelay--;
        }
        // Once the delay reaches zero it stays there until the target is in range and visible, and
        // the drone fires on the first tick both hold.
        if (attackDelay <= 0 && distance <= range && hasLineOfSight(target)) {
            fire(living, target);
            attackDelay = attackInterval;
        }
    }

    protected void fire(LivingEntity host, Entity target) {
        // The host owns the shell, so miss distance, feedback, effects and impact listeners are
        // all credited to the host rather than the drone.
        LightShellEntity shell = new LightShellEntity(level(), host);
        shell.setLightAttackDamage(damage);
        // Ballistics are set after the owner so the hit snapshot is captured from the host.
        shell.setBallistics(accuracy, range + 1.0);
        // Overrides the rates that setBallistics took from the host; hostile drones add 0.15 to
        // the critical rate.
        if (host instanceof CombatRatesProvider provider) {
            CombatRates rates = provider.combatRates();
            if (isHostileVariant()) {
                rates = rates.plus(new CombatRates(
                        0.15, 0, 0));
            }
            shell.setCombatRates(rates);
        }
        // The shell starts at the drone's eyes and resolves at once with no flight, but its miss
        // and dodge rolls still apply.
        shell.setPos(getEyePosition());
        shell.strikeNow(target);
        ShipAttackEffects.lightMuzzle(this, target);
        // Counted after every shot, whether it hits or not.
        attacksRemaining--;
    }

    public UUID hostId() {
        return hostId;
    }

    public UUID targetId() {
        return targetId;
    }

    public int attacksRemaining() {
        return attacksRemaining;
    }

    /**
     * Dodges when the roll is at most inheritedDodge, so 0.20 dodges about one roll in five, and
     * shows DODGE text on the drone.
     */
    public boolean dodgeNavalProjectile() {
        if (random.nextFloat() > inheritedDodge) {
            return false;
        }
        CombatFeedback.spawn(this, CombatText.DODGE);
        return true;
    }

    public boolean isHostileVariant() {
        return false;
    }

    public boolean isBattleshipVariant() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is resolved only on the server.
        if (level().isClientSide()) {
            return false;
        }
        Entity host = level() instanceof ServerLevel server
                && hostId != null
                ? server.getEntity(hostId) : null;
        // A drone without a living host is discarded and takes no damage.
        if (!(host instanceof LivingEntity)) {
            discard();
            return false;
        }
        // Void damage ends the summon through the refund path instead of killing the drone.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            returnUnusedResourcesAndDiscard(host);
            return false;
        }
        // These environmental damage types never hurt the drone.
        if (source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.STARVE)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.FALL)) {
            return false;
        }

        Entity attacker = source.getEntity();
        // Damage without a causing entity, self-damage and types the drone is invulnerable to are
        // ignored.
        if (attacker == null || attacker == this
                || isInvulnerableTo(source)) {
            return false;
        }
        // The host ship's owner always damages the drone, skipping dodge and defense; other
        // players can do so only when friendly fire is enabled.
        if (attacker instanceof Player player
                && host instanceof PlayableShipEntity ship) {
            if (player.getUUID().equals(ship.getOwnerUUID())) {
                return super.hurt(source, amount);
            } else if (!ShipTeamConfig.friendlyFire()) {
                return false;
            }
        }

        // Damage from light shells and typed combat projectiles is taken as already resolved and
        // skips the dodge roll and defense below.
        boolean resolvedNavalProjectile =
                source.getDirectEntity()
                        instanceof LightShellEntity
                        || source.getDirectEntity()
                        instanceof TypedCombatProjectileEntity;
        float resolved = amount;
        if (!resolvedNavalProjectile) {
            if (random.nextFloat() <= inheritedDodge) {
                return false;
            }
            boolean bypassDefense =
                    source.is(DamageTypes.MAGIC)
                            || source.is(DamageTypes.WITHER)
                            || source.is(DamageTypes.DRAGON_BREATH);
            if (!bypassDefense) {
                resolved = resolveMeleeDamage(
                        amount, inheritedStats.defense());
            }
        }
        // Results of zero or less are dropped and anything positive is raised to at least 1, so
        // 0.3 deals 1.
        return resolved > 0.0F
                && super.hurt(source,
                Math.max(1.0F, resolved));
    }

    /**
     * Melee defense formula for auxiliary airframes, resolved through
     * {@link CombatResolver}.
     */
    static float resolveMeleeDamage(
            float rawDamage, double defense) {
        // Negative raw damage is clamped to zero, and only defense is filled in the defender
        // stats.
        return (float) CombatResolver.damage(
                AttackType.MELEE,
                Math.max(0.0F, rawDamage),
                new CombatStats(0.0, 0.0,
                        Math.max(0.0, defense), 0.0));
    }

    private void returnUnusedResourcesAndDiscard(Entity host) {
        // Only non-hostile drones of a Shimakaze host refund, once each: the drone slot comes back
        // plus ammo for every unused shot beyond two, so 6 left at cost 1 refunds 4.
        if (!resourcesReturned && !isHostileVariant()
                && host instanceof ShimakazeEntity ship) {
            resourcesReturned = true;
            ship.setRensouhouCount(ship.rensouhouCount() + 1);
            int refund = Math.max(0, attacksRemaining - 2)
                    * refundAmmoPerAttack;
            ship.setAmmo(ship.getAmmo() + refund);
        }
        // The drone is discarded whether or not a refund was given.
        discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (hostId != null) {
            tag.putUUID(HOST, hostId);
        }
        if (targetId != null) {
            tag.putUUID(TARGET, targetId);
        }
        // Timing, refund state and host-derived stats are all saved so a reloaded drone keeps
        // behaving as it did when summoned.
        tag.putInt(ATTACKS, attacksRemaining);
        tag.putInt("RensouhouAttackInterval", attackInterval);
        tag.putInt("RensouhouAttackDelay", attackDelay);
        tag.putInt("RefundAmmoPerAttack",
                refundAmmoPerAttack);
        tag.putBoolean("RensouhouResourcesReturned",
                resourcesReturned);
        tag.putDouble("RensouhouDamage", damage);
        tag.putDouble("RensouhouAccuracy", accuracy);
        tag.putDouble("RensouhouRange", range);
        tag.putDouble("InheritedAccuracy",
                inheritedStats.accuracy());
        tag.putDouble("InheritedEvasion",
                inheritedStats.evasion());
        tag.putFloat(
                "InheritedDodge", inheritedDodge);
        tag.putDouble("InheritedDefense",
                inheritedStats.defense());
        tag.putDouble("InheritedAntiAir",
                inheritedStats.antiAir());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without this key refund 2 per shot; stored values are clamped to 0 through 45.
        refundAmmoPerAttack =
                tag.contains("RefundAmmoPerAttack")
                        ? Math.max(0, Math.min(45,
                tag.getInt("RefundAmmoPerAttack")))
                        : 2;
        hostId = tag.hasUUID(HOST) ? tag.getUUID(HOST) : null;
        targetId = tag.hasUUID(TARGET) ? tag.getUUID(TARGET) : null;
        // Missing keys fall back to the same defaults as the fields; the interval is kept at least
        // 1 and the delay at least 0.
        attacksRemaining = tag.contains(ATTACKS) ? tag.getInt(ATTACKS) : 6;
        attackInterval = tag.contains("RensouhouAttackInterval")
                ? Math.max(1, tag.getInt("RensouhouAttackInterval")) : 100;
        attackDelay = tag.contains("RensouhouAttackDelay")
                ? Math.max(0, tag.getInt("RensouhouAttackDelay")) : 20;
        // A missing key reads as false, which allows a refund.
        resourcesReturned = tag.getBoolean("RensouhouResourcesReturned");
        if (tag.contains("RensouhouDamage")) {
            damage = tag.getDouble("RensouhouDamage");
        }
        if (tag.contains("RensouhouAccuracy")) {
            accuracy = tag.getDouble("RensouhouAccuracy");
        }
        if (tag.contains("RensouhouRange")) {
            range = tag.getDouble("RensouhouRange");
        }
        // Stats are rebuilt before the dodge fallback below, which reads the restored evasion.
        inheritedStats = new CombatStats(
                safeStat(tag, "InheritedAccuracy"),
                safeStat(tag, "InheritedEvasion"),
                safeStat(tag, "InheritedDefense"),
                safeStat(tag, "InheritedAntiAir"));
        // A saved dodge is clamped to 0 through 0.95; without one, it is derived from evasion and
        // clamped to 0.20 through 0.95.
        if (tag.contains("InheritedDodge")
                && Float.isFinite(tag.getFloat("InheritedDodge"))) {
            inheritedDodge = Math.max(0.0F, Math.min(
                    0.95F, tag.getFloat("InheritedDodge")));
        } else {
            inheritedDodge = Math.max(
                    0.20F, Math.min(0.95F, (float)
                            inheritedStats.evasion()));
        }
    }

    private static double safeStat(
            CompoundTag tag, String key) {
        // Missing keys read as 0.0, and NaN, infinities and negatives also give 0.0.
        double value = tag.getDouble(key);
        return Double.isFinite(value)
                ? Math.max(0.0, value)
                : 0.0;
    }
}
