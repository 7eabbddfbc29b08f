package com.brirera.shincolle.entity;
import com.brirera.shincolle.client.ClientOwnerGlow;
import com.brirera.shincolle.config.ShipAttributeConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.HostileShipStats;
import com.brirera.shincolle.entity.combat.LegacyShipAttributeTables;
import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.entity.state.ShipFoodState;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetEntityResolver;
import com.brirera.shincolle.sound.ShipVoices;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen {

    private final ShipEquipmentInventory equipment;
    private final ShipCargoInventory cargo;
    private final ShipLogistics logistics = new ShipLogistics(this);

    private static final EntityDataAccessor<Boolean> AUTO_COLLECTION =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> RING_EFFECT =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> PVP_PRIORITY =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> ANTI_AIR =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> ANTI_SUB =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Long> MODERNIZATION =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.LONG);

    private ShipFoodState foodState = ShipFoodState.empty();
    private int fishingTicksRemaining;
    private BlockPos fishingWater;

    public boolean isAutoCollectionEnabled() {
        return entityData.get(AUTO_COLLECTION);
    }

    public void setAutoCollectionEnabled(boolean enabled) {
        entityData.set(AUTO_COLLECTION, enabled);
    }

    public boolean isRingEffectEnabled() {
        return entityData.get(RING_EFFECT);
    }

    public void setRingEffectEnabled(boolean enabled) {
        entityData.set(RING_EFFECT, enabled);
    }

    /** The ship is married and its ring effect is enabled. */
    public boolean ringEffectsActive() {
        return isMarried() && isRingEffectEnabled();
    }

    public boolean isPvpPriorityEnabled() {
        return entityData.get(PVP_PRIORITY);
    }

    public void setPvpPriorityEnabled(boolean enabled) {
        entityData.set(PVP_PRIORITY, enabled);
    }

    public boolean isAntiAirEnabled() {
        return entityData.get(ANTI_AIR);
    }

    public void setAntiAirEnabled(boolean enabled) {
        entityData.set(ANTI_AIR, enabled);
    }

    public boolean isAntiSubEnabled() {
        return entityData.get(ANTI_SUB);
    }

    public void setAntiSubEnabled(boolean enabled) {
        entityData.set(ANTI_SUB, enabled);
    }

    public void addFoodSaturation(int amount) {
        foodState = foodState.add(amount);
    }

    private boolean tryEquipOne(ItemStack heldItem, Player player) {
        // A one-item copy is simulated first and only inserted for real into a slot that takes all
        // of it. Creative players keep the held item, and false means no slot accepted it.
        ItemStack oneItem = heldItem.copyWithCount(1);

        for (int slot = 0; slot < equipment.getSlots(); slot++) {
            if (equipment.insertItem(slot, oneItem, true).isEmpty()) {
                equipment.insertItem(slot, oneItem, false);
                ShipVoices.play(this, 6);

                if (!player.getAbilities().instabuild) {
                    heldItem.shrink(1);
                }
                return true;
            }
        }

        return false;
    }

    public double effectiveMeleeDamage() {
        // One eighth of light attack: a light attack of 40 gives 5.
        return attributesSnapshot().lightAttack() * 0.125D;
    }

    public double effectiveLightAttackDamage() {
        return attributesSnapshot().lightAttack();
    }

    /** Only hostile ships keep a minimum light attack range; owned ships have none. */
    public double minimumLightAttackRange() {
        return this instanceof Enemy ? definition().minimumLightAttackRange() : 0.0D;
    }

    public double maximumLightAttackRange() {
        return attributesSnapshot().hitRange();
    }

    private LivingEntity aimedTarget;
    private int onSightTicks;

    /** Consecutive ticks this ship has had line of sight to {@code target}; resets on target switch or occlusion. */
    public int trackOnSight(LivingEntity target) {
        if (target != aimedTarget) {
            aimedTarget = target;
            onSightTicks = 0;
        }
        if (getSensing().hasLineOfSight(target)) {
            onSightTicks++;
        } else {
            onSightTicks = 0;
        }
        return onSightTicks;
    }

    /**
     * Ticks the ship must hold a target on sight before firing, by level: a level 0 ship
     * needs 30 ticks, a level 150 ship needs 10.
     */
    public int aimTicks() {
        // Level 75 gives 20 * 75 / 150 + 10 = 20 ticks.
        return (int) (20.0F * (150 - getShipLevel()) / 150.0F) + 10;
    }

    public boolean aimed(LivingEntity target) {
        // Each call advances the on-sight count, so call this once per tick per target, or the aim
        // time is cut short.
        return trackOnSight(target) >= aimTicks();
    }

    @Override
    public boolean isCurrentlyGlowing() {
        // Client-only addition: an invisible ship glows for its own owner, so the owner can still
        // find it.
        return super.isCurrentlyGlowing() || (level().isClientSide()
                && isInvisible() && ClientOwnerGlow.isLocalOwner(getOwnerUUID()));
    }

    /**
     * Fleet ships in a formation sail at their slowest fleet mate's speed plus the
     * formation bonus for their slot, capped by the configured limit.
     */
    private double formationMovement(double own) {
        if (this instanceof Enemy || !(getOwnerPlayer() instanceof ServerPlayer owner)
                || !(level() instanceof ServerLevel server)) {
            return own;
        }
        AdmiralFleetRoster roster = AdmiralCapabilities.get(owner)
                .map(data -> data.fleetRoster()).orElse(null);
        if (roster == null) {
            return own;
        }
        // Only the first of the nine fleets that lists this ship decides the speed. Members 0 to 5
        // are scanned, and this ship is skipped, so the minimum starts from its own movement.
        for (int fleet = 0; fleet < 9; fleet++) {
            Optional<Integer> slot = roster.slotOf(fleet, getUUID());
            if (slot.isEmpty()) {
                continue;
            }
            int formation = roster.formation(fleet);
            // A formation id of zero or less means no formation, so the ship keeps its own
            // movement.
            if (formation <= 0) {
                return own;
            }
            double slowest = own;
            for (int member = 0; member < 6; member++) {
                PlayableShipEntity mate = FleetEntityResolver
                        .resolveMember(server, roster, owner.getUUID(), fleet, member).ship();
                if (mate == null || mate == this) {
                    continue;
                }
                slowest = Math.min(slowest, mate.attributesSnapshot().movement());
            }
            // Example: own 0.30, slowest mate 0.25, formation bonus 0.05 gives 0.30; a limit of
            // 0.28 lowers that to 0.28. A negative limit means no cap, and the result is never
            // below zero.
            double bonus = LegacyShipAttributeTables.formation(formation, slot.get())
                    .movement() * ShipAttributeConfig.scales()[4];
            double limit = ShipAttributeConfig.limits()[7];
            double result = slowest + bonus;
            if (limit >= 0) {
                result = Math.min(limit, result);
            }
            return Math.max(0.0D, result);
        }
        return own;
    }

    /** Re-applies the formation-adjusted MOVEMENT_SPEED base for owned ships. */
    public void refreshFormationSpeed() {
        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null || hostileStats() != null) {
            return;
        }
        // Scales the definition speed by formation movement over base movement; the divisor is
        // floored at 0.01 to avoid division by zero.
        double target = baseWithoutVanillaEffects(Attributes.MOVEMENT_SPEED,
                definition().movementSpeed() * formationMovement(attributesSnapshot().movement())
                        / Math.max(0.01D, baseMovement()));
        // Writes only when the base has really changed, so repeated refreshes leave an unchanged
        // attribute alone.
        if (Math.abs(movement.getBaseValue() - target) > 1.0e-9) {
            movement.setBaseValue(target);
        }
    }

    private boolean idleStrollEnabled = true;

    public boolean idleStrollEnabled() {
        return idleStrollEnabled;
    }

    public void setIdleStrollEnabled(boolean enabled) {
        this.idleStrollEnabled = enabled;
    }

    /** Legacy class ids of the ships that may collect items. */
    private static final Set<Integer> PICKUP_CLASS_IDS = Set.of(
            0, 1, 2, 3,
            17, 18, 19,
            27, 36, 38, 39,
            44, 51, 52, 53, 54,
            72, 16);

    /**
     * Class 51 is also in PICKUP_CLASS_IDS; here it also grants the ring-effect searchlight.
     */
    private static final int AKATSUKI_CLASS_ID = 51;

    /** Owned ships of a whitelisted class collect items; hostile ships never do. */
    public boolean collectsItems() {
        return !(this instanceof Enemy) && PICKUP_CLASS_IDS.contains(definition().legacyClassId());
    }

    /** Base pickup radius: 8 for legacy class 16, 4 for all others. */
    public float itemPickupBase() {
        return definition().legacyClassId() == 16 ? 8.0F : 4.0F;
    }

    public double itemPickupRange() {
        double base = itemPickupBase();
        // The range is base plus the smaller of follow max and half the light attack range.
        // Example: base 4, follow max 12, range 10 gives min(16, 9) = 9.
        return Math.min(base + behaviorSettings().followMax(), base + maximumLightAttackRange() * 0.5D);
    }

    public boolean isFishing() {
        // Fishing needs both ticks left and a water position.
        return fishingTicksRemaining > 0 && fishingWater != null;
    }

    /** A flare or a searchlight lets the ship detect invisible entities. */
    public boolean detectsInvisible() {
        return hasSupportEquipment(LegacySupportEquipment.Role.FLARE) || hasSearchlight();
    }

    /**
     * A searchlight support slot, or an owned Akatsuki-class ship whose ring effect is active.
     */
    public boolean hasSearchlight() {
        return hasSupportEquipment(LegacySupportEquipment.Role.SEARCHLIGHT)
                || (definition().legacyClassId() == AKATSUKI_CLASS_ID && !(this instanceof Enemy)
                && ringEffectsActive());
    }

    /** Applies the ring effect every 128 ticks on the server. */
    private void tickDestroyerRingEffect() {
        // The ring effect is applied only on the server, on ticks divisible by 128.
        if (level().isClientSide() || tickCount % 128 != 0) {
            return;
        }
        applyDestroyerRingEffect();
    }

    /**
     * A married owned ship with its ring effect on and some grudge left gives its owner a
     * class-dependent effect while the owner stays within 16 blocks.
     */
    public void applyDestroyerRingEffect() {
        // Hostile ships, ships without an active ring effect, and ships with no grudge left give
        // nothing.
        if (this instanceof Enemy || !ringEffectsActive() || getGrudge() <= 0) {
            return;
        }
        // Effects last 80 + level ticks against a 128-tick refresh, so from level 49 up they never
        // lapse. Example: level 90 gives Speed amplifier 2; Jump starts at amplifier 1 at level 0.
        int level = getShipLevel();
        MobEffectInstance effect = switch (definition().legacyClassId()) {
            case 0, 54 ->
                    new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80 + level, level / 45, false, false);
            case 1, 51 ->
                    new MobEffectInstance(MobEffects.DIG_SPEED, 80 + level, level / 30, false, false);
            case 2, 52 ->
                    new MobEffectInstance(MobEffects.JUMP, 80 + level, level / 45 + 1, false, false);
            case 3 ->
                    new MobEffectInstance(MobEffects.DAMAGE_BOOST, 80 + level, level / 50, false, false);
            // Classes outside these cases give no effect.
            default -> null;
        };
        Player owner = getOwnerPlayer();
        // Squared distance against 16 * 16, so the owner must be within 16 blocks.
        if (effect != null && owner != null && distanceToSqr(owner) < 16 * 16) {
            owner.addEffect(effect);
        }
    }

    /**
     * Turns the ship on an attacker, unless the ship is waiting on orders, the attacker is
     * not a revenge target under {@link ShipTargetPolicy}, or the ship is busy with an ordered target.
     */
    public void retaliateAgainst(LivingEntity enemy) {
        // Only living ships on the server react, and a ship never targets itself.
        if (level().isClientSide() || !isAlive() || isOrderedToWait() || enemy == this) {
            return;
        }
        if (!ShipTargetPolicy.isRevengeTarget(this, enemy)) {
            return;
        }
        // An ordered target that is still alive keeps priority over whoever attacked.
        if (getTarget() != null && getTarget().isAlive() && isOrderedTarget(getTarget())) {
            return; // ordered targets outrank a fight-back
        }
        setTarget(enemy);
    }

    /**
     * Starting far in the past keeps a new ship out of combat: 0 - (-1000) = 1000, which is more
     * than 128.
     */
    private int combatTick = -1000;

    /** Morale spent per attack, by attack type. */
    public static final int MORALE_MELEE = 2;
    public static final int MORALE_LIGHT = 4;
    public static final int MORALE_HEAVY = 6;
    private static final int HOSTILE_SUPPLY = 1000000;

    public static int moraleCost(AttackType type) {
        // Every type not listed, including torpedo, heavy shell and aircraft, costs the heavy
        // rate.
        return switch (type) {
            case MELEE -> MORALE_MELEE;
            case LIGHT_SHELL, ANTI_AIR -> MORALE_LIGHT;
            default -> MORALE_HEAVY;
        };
    }

    /** Marks the ship as in combat and spends morale if it is not hostile. */
    public void spendMorale(int cost) {
        combatTick = tickCount;
        // Hostile ships still refresh the combat tick, so inCombat works for them as well.
        if (!(this instanceof Enemy)) { // hostile ships spend no morale
            addMorale(-cost);
        }
    }

    /** True within 128 ticks of the last attack. */
    public boolean inCombat() {
        // The window is inclusive: an attack on tick 100 counts as combat up to and including tick
        // 228.
        return tickCount - combatTick <= 128;
    }

    /**
     * Compared against world game time, not tickCount. Zero means the gun starts ready.
     */
    private long lightGunReadyTick;

    /** Whether the light gun has finished resting. */
    public boolean lightGunReady() {
        return level().getGameTime() >= lightGunReadyTick;
    }

    /** Rests the light gun for the given number of ticks. */
    public void restLightGun(int ticks) {
        lightGunReadyTick = level().getGameTime() + ticks;
    }

    public int lightAttackCooldownTicks() {
        return ShipRuntimeConfig.attackDelay(1, legacyAttackSpeed());
    }

    public int meleeAttackCooldownTicks() {
        return ShipRuntimeConfig.attackDelay(0, legacyAttackSpeed());
    }

    public ShipModernization modernization() {
        return ShipModernization.fromPackedWide(entityData.get(MODERNIZATION));
    }

    public int modernizationLevel(ShipModernization.Axis axis) {
        return modernization().level(axis);
    }

    public void setModernization(ShipModernization modernization) {
        // Levels are packed into one synced long. Setting them re-derives the attributes straight
        // away, so stats follow the new levels.
        entityData.set(MODERNIZATION, modernization.packedWide());
        refreshProgressionAttributes(false);
    }

    public static String modernizationAxisTranslationKey(ShipModernization.Axis axis) {
        // Locale.ROOT keeps the key the same under any default locale.
        return "gui.shincolle.modernization." + axis.name().toLowerCase(Locale.ROOT);
    }

    private void refreshEquipmentAttributes() {
        // The cargo refresh is skipped when there is no cargo inventory; the attribute refresh
        // still runs.
        if (cargo != null) {
            logistics.refreshCargo();
        }
        refreshProgressionAttributes(false);
    }

    /** Pushes the current attribute snapshot onto the vanilla attributes. */
    private void refreshProgressionAttributes(boolean healToFull) {
        // The snapshot is cached before either branch, so both paths leave projectedAttributes
        // current.
        projectedAttributes = attributesSnapshot();
        if (usesIndependentProgressionAttributes()) {
            customizeProgressionAttributes(healToFull);
            refreshAttackModifier();
            return;
        }
        ShipAttributeSnapshot values = projectedAttributes;

        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(baseWithoutVanillaEffects(Attributes.MAX_HEALTH,
                    Math.min(values.health(), MAX_HEALTH_CAP)));
            if (healToFull) {
                setHealth(getMaxHealth());
            } else if (getHealth() > getMaxHealth()) {
                setHealth(getMaxHealth());
            }
        }

        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.setBaseValue(baseWithoutVanillaEffects(Attributes.ATTACK_DAMAGE,
                    values.lightAttack() * 0.125D));
            clearOldAttackModifier();
        }

        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.setBaseValue(baseWithoutVanillaEffects(Attributes.MOVEMENT_SPEED,
                    definition().movementSpeed() * formationMovement(values.movement())
                            / Math.max(0.01D, baseMovement())));
        }

        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (resistance != null) {
            resistance.setBaseValue(baseWithoutVanillaEffects(Attributes.KNOCKBACK_RESISTANCE,
                    values.knockbackResistance()));
        }

        // Runs last, so values set by customizeProgressionAttributes replace the ones set above.
        customizeProgressionAttributes(healToFull);
    }

    /** Hostile ships apply their own scaled stats; owned ships change nothing here. */
    protected void customizeProgressionAttributes(boolean healToFull) {
        HostileShipStats stats = hostileStats();
        if (stats == null) {
            return;
        }
        ShipAttributeSnapshot values = attributesSnapshot();

        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(baseWithoutVanillaEffects(Attributes.MAX_HEALTH,
                    Math.min(values.health(), MAX_HEALTH_CAP)));
            setHealth(healToFull ? getMaxHealth() : Math.min(getHealth(), getMaxHealth()));
        }

        AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.setBaseValue(baseWithoutVanillaEffects(Attributes.ATTACK_DAMAGE,
                    values.lightAttack() * 0.125D));
        }

        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.setBaseValue(baseWithoutVanillaEffects(Attributes.MOVEMENT_SPEED,
                    hostileMovementSpeed(stats) * values.movement() / Math.max(0.01D, stats.movement())));
        }

        AttributeInstance follow = getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null) {
            // Hostile ships always use a follow range of 64, whatever their stats.
            follow.setBaseValue(64.0D);
        }

        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (resistance != null) {
            resistance.setBaseValue(baseWithoutVanillaEffects(Attributes.KNOCKBACK_RESISTANCE,
                    values.knockbackResistance()));
        }

        // Step height is 1 plus the scale level clamped to 0..3, giving 1 to 4 blocks.
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0D + Math.max(0, Math.min(3, scaleLevel())));
    }

    protected boolean usesIndependentProgressionAttributes() {
        return hostileStats() != null;
    }

    private int appliedHostileScale = -1;
    private HostileShipStats appliedHostileStats;
    private boolean freshHostile = true;
    private static final float MAX_HEALTH_CAP = 1024.0F;
    private ShipAttributeSnapshot projectedAttributes;
    private int clientRangedAttackPoseTicks;
    private int clientBowAttackFrame;

    /** Scales damage down for hostile ships whose health exceeds the max health cap. */
    public final float hostileDamageScale() {
        HostileShipStats stats = hostileStats();
        if (stats == null) {
            return 1.0F;
        }
        double effectiveHealth = attributesSnapshot().health();
        // Example: an effective health of 4096 against the 1024 cap gives 0.25.
        return effectiveHealth <= MAX_HEALTH_CAP ? 1.0F : (float) (MAX_HEALTH_CAP / effectiveHealth);
    }

    @Nullable
    public final HostileShipStats hostileStats() {
        return this instanceof Enemy ? HostileShipStats.of(definition().legacyClassId(), scaleLevel()) : null;
    }

    private double hostileMovementSpeed(HostileShipStats stats) {
        LegacyShipStats legacy = definition().legacyStats();
        // The divisor is base movement plus 0.002 times movement growth, floored at 0.01.
        double owned = legacy.baseMovement() + 0.002D * legacy.movementGrowth();
        return definition().movementSpeed() * stats.movement() / Math.max(0.01D, owned);
    }

    /** Refills a hostile ship's grudge and ammo once they drop below half. */
    private void topUpHostileSupplies() {
        if (!(this instanceof Enemy)) {
            return;
        }
        // Each supply is reset to 1,000,000 once it falls below half of that. This runs every 20
        // ticks, so hostile ships do not run dry in practice.
        if (getGrudge() < 500000) {
            setGrudge(HOSTILE_SUPPLY);
        }
        if (getAmmo() < 500000) {
            setAmmo(HOSTILE_SUPPLY);
        }
        if (getHeavyAmmo() < 500000) {
            setHeavyAmmo(HOSTILE_SUPPLY);
        }
    }

    /** Re-applies hostile stats when the scale level or the stats change, and tops up supplies. */
    private void tickHostileStats() {
        if (!(this instanceof Enemy) || !isAlive()) {
            return;
        }
        int scale = scaleLevel();
        HostileShipStats current = hostileStats();
        // A scale change is applied on the same tick. A change in the stats alone is only noticed
        // on the 20-tick check.
        if (scale != appliedHostileScale
                || (tickCount % 20 == 0 && !Objects.equals(current, appliedHostileStats))) {
            // Health is checked before the refresh raises max health. A ship that was full, or is
            // getting its first application, is healed to the new maximum; a damaged one keeps its
            // current health.
            boolean wasFull = freshHostile || getHealth() >= getMaxHealth() - 0.01F;
            appliedHostileScale = scale;
            appliedHostileStats = current;
            freshHostile = false;
            refreshProgressionAttributes(false);
            if (wasFull) {
                setHealth(getMaxHealth());
            }
        }
        if (tickCount % 20 == 0) {
            topUpHostileSupplies();
        }
    }

    /** Cooldown channels: 0 melee, 1 light, 2 heavy/torpedo/anti-sub, 3 aircraft. */
    public int attackCooldownTicks(AttackType type) {
        // Any type not named here, such as LIGHT_SHELL or ANTI_AIR, uses the light channel 1.
        int channel = type == AttackType.MELEE ? 0
                : type == AttackType.AIRCRAFT ? 3
                : type == AttackType.HEAVY_SHELL || type == AttackType.TORPEDO || type == AttackType.ANTI_SUB ? 2
                : 1;
        return ShipRuntimeConfig.attackDelay(channel, legacyAttackSpeed());
    }

}
