package com.brirera.shincolle.entity;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.combat.AttackSpec;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.CombatTarget;
import com.brirera.shincolle.entity.combat.HostileShipStats;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.entity.combat.TargetProfile;
import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.AntiAirShellEntity;
import com.brirera.shincolle.entity.projectile.DepthChargeEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.projectile.TypedCombatProjectileEntity;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.sound.ShipVoices;
import com.brirera.shincolle.team.TeamRelations;
import com.mojang.logging.LogUtils;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen {

    private static final EntityDataAccessor<Boolean> ANTI_AIR = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTI_SUB = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RANGED_ATTACK_POSE_TICKS =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MELEE_ATTACK_POSE_TICKS =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final boolean FACE_DIAGNOSTICS = Boolean.getBoolean("shincolle.faceDiagnostics");
    private int clientRangedAttackPoseTicks;
    private int clientBowAttackFrame;

    public double effectiveAttackDamage(AttackType type) {
        ShipAttributeSnapshot values = attributesSnapshot();
        // Hostile ships get no legacy multiplier. Heavy shells use heavy attack and every other
        // type uses light attack.
        if (hostileStats() != null) {
            return switch (type) {
                case HEAVY_SHELL -> values.heavyAttack();
                // Melee deals an eighth of light attack, so 40 light attack gives 5.
                case MELEE -> values.lightAttack() * 0.125D;
                default -> values.lightAttack();
            };
        }
        double base = switch (type) {
            case LIGHT_SHELL -> values.lightAttack();
            case HEAVY_SHELL, TORPEDO -> values.heavyAttack();
            case AIRCRAFT -> values.airLightAttack();
            case ANTI_AIR -> values.lightAttack() + values.antiAir();
            case ANTI_SUB -> values.heavyAttack() + values.antiSub();
            case MELEE -> values.lightAttack() * 0.125D;
        };
        // Light shells skip the legacy damage multiplier.
        return type == AttackType.LIGHT_SHELL ? base : base * LegacyAttackSpecs.get(type).damageMultiplier();
    }

    public double effectiveAttackRange(AttackType type) {
        HostileShipStats hostile = hostileStats();
        if (hostile != null) {
            // Hostile ships ignore level and modernization and use hit range, with the same floor
            // above the minimum range.
            return Math.max(LegacyAttackSpecs.get(type).minimumRange() + 0.1D,
                    attributesSnapshot().hitRange());
        }
        if (type == AttackType.LIGHT_SHELL) {
            return maximumLightAttackRange();
        }
        LegacyShipStats legacy = definition().legacyStats();
        // Range shrinks as this grows. For example, base accuracy 1, growth 5, level 50 and range
        // modernization 0 give 1 + 1 * 50 * 0.02 * 5 = 6, so the range is maximum range + hit
        // range - 6.
        double rawRange = legacy.baseAccuracy()
                + (modernizationLevel(ShipModernization.Axis.RANGE) + 1.0D) * getShipLevel() * 0.02D * legacy.accuracyGrowth();
        // The floor of minimum range + 0.1 keeps the distance window checked in fireSpecialAttack
        // from ever being empty.
        return Math.max(LegacyAttackSpecs.get(type).minimumRange() + 0.1D,
                LegacyAttackSpecs.get(type).maximumRange() + attributesSnapshot().hitRange() - rawRange);
    }

    public boolean fireSpecialAttack(final AttackType type, final Entity target) {
        if (type == AttackType.LIGHT_SHELL) return fireLightAttack(target);
        // Carriers hand aircraft off before the side, target and range checks below.
        if (type == AttackType.AIRCRAFT && this instanceof CarrierShipEntity carrier) {
            return carrier.launchAircraft(target);
        }
        // Projectiles are only spawned on the server. The client always gets false.
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)) return false;
        if (!supportsAttack(type) || type == AttackType.MELEE) return false;
        TargetProfile profile = target instanceof CombatTarget naval
                ? naval.combatTargetProfile()
                : TargetProfile.SURFACE;
        if (!profile.canBeAttackedBy(type)) return false;
        AttackSpec spec = LegacyAttackSpecs.get(type);
        double distance = distanceTo(target);
        // The target must sit between the spec's minimum range and this ship's effective range,
        // both inclusive.
        if (distance < spec.minimumRange() || distance > effectiveAttackRange(type)) return false;
        if (getGrudge() < attackGrudgeCost(type) || !canSupplyAmmo(ammoKind(type), attackAmmoCost(type))) return false;
        // The projectile is built before any cost is paid, so a type with no projectile here
        // throws without spending grudge or ammo.
        TypedCombatProjectileEntity projectile = switch (type) {
            case ANTI_AIR -> new AntiAirShellEntity(level(), this);
            case HEAVY_SHELL -> new HeavyShellEntity(level(), this);
            case TORPEDO -> new TorpedoEntity(level(), this);
            case ANTI_SUB -> new DepthChargeEntity(level(), this);
            default -> throw new IllegalArgumentException("unsupported special attack " + type);
        };
        consumeGrudge(attackGrudgeCost(type));
        if (!ShipSupply.consume(this, ammoKind(type), attackAmmoCost(type))) return false;
        flareTarget(target);
        projectile.configure(effectiveAttackDamage(type), combatStats().accuracy(), effectiveAttackRange(type));
        // Only depth charges fall under gravity. The other projectiles fly straight.
        projectile.setNoGravity(type != AttackType.ANTI_SUB);
        projectile.setPos(getX(), getEyeY() - 0.1D, getZ());
        // Aims at the target's eye height with no spread. Torpedoes travel slower, at 1.1 against
        // 1.5.
        projectile.shoot(target.getX() - projectile.getX(), target.getEyeY() - projectile.getY(), target.getZ() - projectile.getZ(),
                type == AttackType.TORPEDO ? 1.1F : 1.5F, 0.0F);
        level().addFreshEntity(projectile);
        SoundEvent sound = switch (type) {
            case ANTI_AIR -> ModSounds.SHIP_MACHINEGUN.get();
            case HEAVY_SHELL -> ModSounds.SHIP_FIREHEAVY.get();
            default -> ModSounds.SHIP_FIRELIGHT.get();
        };
        playCombatSound(sound);
        markRangedAttackPose();
        ShipEmoteReactions.attack(this);
        // Anti-air earns light-attack experience and every other special attack earns heavy-attack
        // experience.
        addShipExperience(ShipRuntimeConfig.experience(type == AttackType.ANTI_AIR
                ? ShipRuntimeConfig.Experience.LIGHT_ATTACK : ShipRuntimeConfig.Experience.HEAVY_ATTACK));
        return true;
    }

    public int rangedAttackPoseTicks() {
        // The client reads its own field, set through the callback setter. The server reads the
        // synced value.
        return level().isClientSide() ? clientRangedAttackPoseTicks
                : entityData.get(RANGED_ATTACK_POSE_TICKS);
    }

    public int clientBowAttackFrame() {
        return clientBowAttackFrame;
    }

    public void setClientBowAttackFrame(int value) {
        // Calls on the server are ignored. This frame is client-only state.
        if (level().isClientSide()) {
            // This logs only when the system property is set, and only for changed frames up to
            // 13.
            if (FACE_DIAGNOSTICS && value != clientBowAttackFrame && value <= 13) {
                LogUtils.getLogger().info("CLIENT_BOW_POSE entity={} tick={} primary={} before={} after={}",
                        getUUID(), tickCount, clientRangedAttackPoseTicks, clientBowAttackFrame, value);
            }
            clientBowAttackFrame = value;
        }
    }

    public void setClientRangedAttackPoseTicks(int value) {
        if (level().isClientSide()) {
            if (FACE_DIAGNOSTICS) {
                LogUtils.getLogger().info("CLIENT_ATTACK_POSE_CALLBACK entity={} tick={} before={} after={}",
                        getUUID(), tickCount, clientRangedAttackPoseTicks, value);
            }
            clientRangedAttackPoseTicks = value;
        }
    }

    /** Starts the melee attack pose countdown on the server. */
    public void startMeleeAttackPose() {
        // Only the server writes the synced countdown of 12 ticks, and clients receive it through
        // entity data.
        if (!level().isClientSide()) entityData.set(MELEE_ATTACK_POSE_TICKS, 12);
    }

    /** Returns the tick countdown for the visible melee attack pose. */
    public int meleeAttackPoseTicks() {
        return entityData.get(MELEE_ATTACK_POSE_TICKS);
    }

    @Override
    public boolean doHurtTarget(final Entity target) {
        if (isFriendlyTarget(target)) return false;
        // The modifier is refreshed before the vanilla hit so the damage uses current stats.
        refreshAttackModifier();
        boolean attacked = super.doHurtTarget(target);
        if (attacked) {
            ShipEmoteReactions.attack(this);
            // Voice 1 plays on roughly one hit in three.
            if (random.nextInt(3) == 0) ShipVoices.play(this, 1);
            addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE));
        }
        return attacked;
    }

    public boolean canFireLightAttack() {
        return getGrudge() >= lightAttackGrudgeCost()
                && canSupplyAmmo(ShipSupply.Kind.LIGHT, lightAttackAmmoCost());
    }

    /**
     * Anti-air, aircraft, melee and light shells all draw light ammo.
     */
    public static ShipSupply.Kind ammoKind(AttackType type) {
        return switch (type) {
            case HEAVY_SHELL, TORPEDO, ANTI_SUB -> ShipSupply.Kind.HEAVY;
            default -> ShipSupply.Kind.LIGHT;
        };
    }

    /**
     * Hostile ships spare other hostile ships and spectating or invulnerable
     * players; owned ships spare their owner, ships of the same owner and,
     * without friendly fire, other players and allies.
     */
    public boolean isFriendlyTarget(final Entity target) {
        if (this instanceof Enemy) {
            if (target instanceof ShipEntity && target instanceof Enemy) return true;
            return target instanceof Player player
                    && (player.isSpectator() || player.getAbilities().invulnerable);
        }
        UUID ownerUUID = getOwnerUUID();
        // An unowned, non-hostile ship treats nothing as friendly.
        if (ownerUUID == null) return false;
        if (target instanceof Player player) {
            // The owner is always spared. Other players are spared only while friendly fire is
            // off.
            return ownerUUID.equals(player.getUUID()) || !ShipTeamConfig.friendlyFire();
        }
        // Ships with the same owner are spared even with friendly fire on.
        if (target instanceof PlayableShipEntity ship && ownerUUID.equals(ship.getOwnerUUID())) {
            return true;
        }
        return !ShipTeamConfig.friendlyFire() && TeamRelations.isAlly(this, target);
    }

}
