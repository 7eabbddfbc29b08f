package com.brirera.shincolle.entity;
import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.ShipDamageRules;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.projectile.TypedCombatProjectileEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.item.RepairGoddessTransaction;
import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.ship.ShipEggs;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class PlayableShipEntity extends ShipEntity
        implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen {
    private final ShipCargoInventory cargo;
    private final ShipLogistics logistics = new ShipLogistics(this);

    /**
     * Ids are handed out in the order of these static initialisers, including those declared
     * further down. Reordering them changes the ids for every field after the change.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> COMMAND_POSITION = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> GUARDED_ENTITY = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RIGGING_PRESENT = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ORDERED_TO_WAIT = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> GRUDGE = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HEAVY_AMMO = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> MARRIED = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SHIP_LEVEL = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> AUTO_COLLECTION = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RING_EFFECT = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> PVP_PRIORITY = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTI_AIR = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTI_SUB = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> MORALE = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> MODERNIZATION = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> TASK_SETTINGS = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_MODE = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RANGED_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MELEE_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODEL_DISPLAY_STATE = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CRANE_STATE = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private int repairGoddessImmunityTicks;
    /**
     * Read once at class load from a JVM system property.
     */
    private static final boolean FACE_DIAGNOSTICS = Boolean.getBoolean("shincolle.faceDiagnostics");
    private ShipFishingHookEntity fishingHook;
    private static final EntityDataAccessor<Integer> PRESENTATION_FLAGS = SynchedEntityData.defineId(PlayableShipEntity.class,
            EntityDataSerializers.INT);
    private int riggingHurtFlashTicks;
    private ServerBossEvent bossEvent;

    private int combatTick = -1000;
    private int clientRangedAttackPoseTicks;

    /**
     * Ids 91 and 90 are custom client events for this class. Any other id goes to the parent, so
     * vanilla events such as 35 and 60 still play.
     */
    public void handleEntityEvent(byte id) {
        // 91: ranged attack pose started, 90: rigging hurt flash
        if (id == 91) {
            // The client holds the ranged pose for 50 ticks.
            clientRangedAttackPoseTicks = 50;
            if (FACE_DIAGNOSTICS) LogUtils.getLogger().info(
                    "CLIENT_ATTACK_POSE_START entity={} tick={} value={}", getUUID(),
                    tickCount, clientRangedAttackPoseTicks);
        } else if (id == 90) {
            riggingHurtFlashTicks = 10;
        } else {
            super.handleEntityEvent(id);
        }
    }

    public boolean riggingHurtFlash() {
        // The rigging also flashes for the whole death animation.
        return riggingHurtFlashTicks > 0 || deathTime > 0;
    }

    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide()) return super.hurt(source, amount);
        boolean hostile = this instanceof Enemy;

        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.STARVE)
                || source.is(DamageTypes.CACTUS) || source.is(DamageTypes.FALL)
        ) {
            return false;
        }
        // Void damage never applies. The ship is rescued or removed instead.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) { rescueFromVoid(); return false; }

        // Magic and dragon breath skip defense, dodge and Repair Goddess. They must be checked
        // before the bypass-invulnerability tag, or they would lose hostile scaling.
        if (bypassesRepairGoddess(source)) {
            if (ShipDamageRules.magicIsTooWeak(amount, getMaxHealth())) return false;
            return hurtWithLegacyFace(source, amount * hostileDamageScale());
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);

        Entity attacker = source.getEntity();
        // The owner's hits on a non-hostile ship land in full. They ignore immunity, defense,
        // friendly-fire config and the goddess, and they wake the ship.
        if (!hostile && attacker instanceof Player player
                && player.getUUID().equals(getOwnerUUID())) {
            setOrderedToWait(false);
            return hurtWithLegacyFace(source, amount);
        }
        if (repairGoddessImmunityTicks > 0) return false;
        // Any damage with no causing entity is dropped, not only the types filtered above.
        if (attacker == null) return false;
        if (attacker == this) { setOrderedToWait(false); return false; }
        if (refusesPlayerDamage(source)) return false;

        // One hit in ten reshuffles the sensitive body part.
        if (random.nextInt(10) == 0) randomizeSensitiveBody();

        // These projectiles skip the dodge roll and defense here. dodgeNavalProjectile exposes the
        // same roll for them.
        boolean resolvedNavalProjectile = source.getDirectEntity() instanceof LightShellEntity
                || source.getDirectEntity() instanceof TypedCombatProjectileEntity;
        if (!resolvedNavalProjectile && rollDodge(attacker)) {
            CombatFeedback.spawn(this, CombatText.DODGE);
            return false;
        }

        float reducedAmount = resolvedNavalProjectile ? amount
                : ShipDamageRules.reduceByDefense(amount, (float) combatStats().defense(),
                        random.nextFloat());
        // Ship-versus-ship scaling applies only when the attacking ship has an owner.
        if (attacker instanceof PlayableShipEntity shooter && shooter.getOwnerUUID() != null) {
            reducedAmount = ShipDamageRules.shipVersusShip(reducedAmount,
                    ShipTeamConfig.shipVersusShipDamagePercent());
        }
        // The minimum-damage floor comes before hostile scaling, so scaling can take the result
        // below that floor.
        reducedAmount = ShipDamageRules.minimumDamage(reducedAmount) * hostileDamageScale();

        if (!hostile) setOrderedToWait(false);
        // Lethal check with a one-point margin. At 10 health, a 9.0 hit already counts. Only then
        // is one Repair Goddess taken from cargo, and the hit is cancelled rather than applied.
        if (reducedAmount >= getHealth() - 1.0F
                && RepairGoddessTransaction.consumeOne(cargo)) {
            setHealth(getMaxHealth());
            // 120 ticks of immunity. Until it runs out, every branch below the owner check returns
            // false.
            repairGoddessImmunityTicks = 2 * 60;
            // Event 35 is the vanilla totem-of-undying effect.
            level().broadcastEntityEvent(this, (byte) 35);
            return false;
        }

        // combatTick starts at -1000 so that a new ship's last hit lies far in the past.
        combatTick = tickCount;
        // Morale drops only on hits that reach this point, not on dodged, refused or cancelled
        // ones.
        if (!hostile) addMorale(-5);

        ShipEmoteReactions.damaged(this, source.getDirectEntity());
        return hurtWithLegacyFace(source, reducedAmount);
    }

    /**
     * The STARE expression starts even if the parent then rejects the hit.
     */
    private boolean hurtWithLegacyFace(DamageSource source, float amount) {
        startExpression(ShipExpressionState.STARE);
        return super.hurt(source, amount);
    }

    private boolean rollDodge(Entity attacker) {
        float chance = ShipDamageRules.dodgeChance(legacyBaseDodge(), distanceToSqr(attacker),
                ShipDamageRules.invisibleLevel(definition().id()));
        // A chance of zero or less never dodges. nextFloat is below 1, so a chance of 1 or more
        // always dodges.
        return chance > 0.0F && random.nextFloat() <= chance;
    }

    /**
     * Base dodge uses zero distance and no invisibility, so only the attribute counts.
     */
    public float legacyBaseDodge() {
        float base = (float) attributesSnapshot().dodge();
        return ShipDamageRules.dodgeChance(base, 0.0, 0.0F);
    }

    public boolean dodgeNavalProjectile(Entity attacker) {
        if (attacker != null && rollDodge(attacker)) {
            CombatFeedback.spawn(this, CombatText.DODGE);
            return true;
        }
        return false;
    }

    /**
     * Hostiles are removed. Others go one block above the surface, or above sea level when the
     * column has no blocks. Velocity and fall distance are cleared so the drop carries no
     * momentum.
     */
    private void rescueFromVoid() {
        if (this instanceof Enemy) { discard(); return; }
        setOrderedToWait(false);
        stopRiding();
        int y = level().getHeight(Heightmap.Types.WORLD_SURFACE, getBlockX(), getBlockZ());
        if (y <= level().getMinBuildHeight()) y = level().getSeaLevel();
        teleportTo(getX(), y + 1.0, getZ());
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0.0F;
    }

    /**
     * With friendly fire off, every player except the owner is refused. An ownerless ship refuses
     * all players.
     */
    private boolean refusesPlayerDamage(DamageSource source) {
        if (ShipTeamConfig.friendlyFire()) return false;
        UUID owner = getOwnerUUID();
        return source.getEntity() instanceof Player player
                && (owner == null || !owner.equals(player.getUUID()));
    }

    /**
     * Non-hostile ships never despawn this way. A limit of -1 disables despawn. The count is
     * tickCount, not time away from players.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        if (!(this instanceof Enemy)) return false;
        int limit = isBoss() ? ShipLifecycleConfig.despawnBossTicks()
                : ShipLifecycleConfig.despawnMinionTicks();
        return limit > -1 && tickCount > limit;
    }

    /**
     * Unknown ids get a white bar.
     */
    static BossEvent.BossBarColor bossBarColor(String shipId) {
        return switch (shipId) {
            case "yamato", "inazuma", "ikazuchi" -> BossEvent.BossBarColor.PINK;
            case "akatsuki", "tenryuu", "tatsuta" -> BossEvent.BossBarColor.PURPLE;
            case "atago", "takao", "shimakaze", "submarine_ro500" -> BossEvent.BossBarColor.YELLOW;
            case "carrier_akagi" -> BossEvent.BossBarColor.RED;
            case "carrier_kaga", "submarine_u511" -> BossEvent.BossBarColor.BLUE;
            default -> BossEvent.BossBarColor.WHITE;
        };
    }

    /**
     * Created lazily, on the server, for bosses only. At first creation it collects players within
     * 128 blocks (squared 16384). Later viewers come in through startSeenByPlayer.
     */
    public @Nullable ServerBossEvent bossEvent() {
        if (!isBoss() || level().isClientSide()) return null;
        if (bossEvent == null) {
            bossEvent = new ServerBossEvent(getDisplayName(),
                    bossBarColor(definition().id()), BossEvent.BossBarOverlay.NOTCHED_10);
            if (level() instanceof ServerLevel server) {
                for (ServerPlayer player : server.players()) {
                    if (player.distanceToSqr(this) < 128.0 * 128.0) bossEvent.addPlayer(player);
                }
            }
        }
        return bossEvent;
    }

    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerBossEvent event = bossEvent();
        if (event != null) {
            // Clamped because health can go outside zero to max.
            event.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / getMaxHealth())));
        }
    }

    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        ServerBossEvent event = bossEvent();
        if (event != null) event.addPlayer(player);
    }

    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Reads the field rather than calling bossEvent(), so leaving sight never creates a bar.
        if (bossEvent != null) bossEvent.removePlayer(player);
    }

    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        if (bossEvent != null) bossEvent.setName(getDisplayName());
    }

    /**
     * The hook and chunks are released before the parent removes the entity. The bar is cleared
     * after.
     */
    public void remove(RemovalReason reason) {
        if (fishingHook != null) fishingHook.discard();
        fishingHook = null;
        logistics.releaseChunks();
        super.remove(reason);
        if (bossEvent != null) bossEvent.removeAllPlayers();
    }

    public void die(DamageSource source) {
        logistics.releaseChunks();
        UUID ownerId = getOwnerUUID();
        if (!level().isClientSide() && ownerId != null
                && level().getPlayerByUUID(ownerId) instanceof ServerPlayer owner) {
            AdmiralCapabilities.get(owner).ifPresent(admiral ->
                    admiral.fleetRoster().clear(getUUID()));
        }
        super.die(source);
    }

    protected void tickDeath() {
        deathTime++;
        if (level().isClientSide()) {
            // Smoke every fourth tick, two puffs within 1.2 times the width on each side.
            if ((tickCount & 3) == 0) {
                double range = getBbWidth() * 1.2;
                for (int i = 0; i < 2; i++) {
                    level().addParticle(ParticleTypes.LARGE_SMOKE,
                            getX() + (random.nextDouble() * 2.0 - 1.0) * range,
                            getY() + 0.1 + random.nextDouble() * 0.3,
                            getZ() + (random.nextDouble() * 2.0 - 1.0) * range,
                            0.0, 0.03, 0.0);
                }
            }
            return;
        }

        int deathTicks = ShipLifecycleConfig.deathTicks();
        // If deathTime is already past deathTicks, for example after the config is lowered, the
        // ship is removed with no egg and no event 60.
        if (deathTime >= deathTicks && !isRemoved()) {
            if (deathTime == deathTicks) {
                dropDeathEgg();
                level().broadcastEntityEvent(this, (byte) 60);
            }
            remove(RemovalReason.KILLED);
        }
    }

    private void dropDeathEgg() {
        // The flag is set before the doMobLoot check, so a drop suppressed by the rule is never
        // retried.
        if (eggDropped || !(level() instanceof ServerLevel server)) return;
        eggDropped = true;
        ItemStack egg;
        if (this instanceof Enemy) {
            if (!server.getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) return;
            egg = ShipEggs.hostileDrop(this, random);
        } else {
            egg = ShipEggs.deathEgg(this);
        }
        // An empty egg stack spawns nothing.
        if (!egg.isEmpty()) ShipEggs.spawnEgg(server, position(), egg);
    }

    /**
     * Only these save keys go into an egg. Level, custom name and owner name are written
     * separately.
     */
    private static final String[] EGG_KEYS = {
            "Owner", "Married", "Equipment", "Cargo", "Modernization", "WorkMode",
            "ModelDisplayState", "AutoCollection", "RingEffect", "PVPFirst",
            "AA", "ASM", "AutoCR", "AutoPump", "PresentationFlags",
            "OwnerLabel", "UnitLabels", "BehaviorSettings", "TaskSide"
    };
    private boolean eggDropped;
    private static final double MINING_ROAM_RADIUS_SQUARED = 36.0;
    public static final int DEFAULT_RATION_LEVEL = 3;

    public CompoundTag captureEggData(boolean punish) {
        CompoundTag full = new CompoundTag();
        addAdditionalSaveData(full);
        CompoundTag data = new CompoundTag();
        for (String key : EGG_KEYS) {
            if (full.contains(key)) data.put(key, full.get(key).copy());
        }
        // Punishment lowers the level by one, never below 1: 50 becomes 49, 1 stays 1.
        data.putInt("ShipLevel", Math.max(1, getShipLevel() - (punish ? 1 : 0)));
        if (hasCustomName()) {
            data.putString("ShipCustomName",
                    Component.Serializer.toJson(getCustomName(), registryAccess()));
        }
        UUID owner = getOwnerUUID();
        if (owner != null) {
            String name = "";
            // The owner name comes from an online player, else from the profile cache. If both
            // fail, it is left out.
            Player online = level().getPlayerByUUID(owner);
            if (online != null) {
                name = online.getGameProfile().getName();
            } else if (level().getServer() != null
                    && level().getServer().getProfileCache() != null) {
                name = level().getServer().getProfileCache().get(owner)
                        .map(GameProfile::getName).orElse("");
            }
            if (!name.isEmpty()) data.putString("OwnerName", name);
        }
        return data;
    }

    public void applyEggData(CompoundTag data) {
        // Starts from the current save data, so keys missing from the egg keep their current
        // values.
        CompoundTag merged = new CompoundTag();
        addAdditionalSaveData(merged);
        for (String key : EGG_KEYS) {
            if (data.contains(key)) merged.put(key, data.get(key).copy());
        }
        // ShipLevel is copied as is, with no lower bound here.
        if (data.contains("ShipLevel")) merged.putInt("ShipLevel", data.getInt("ShipLevel"));
        readAdditionalSaveData(merged);
        String name = data.getString("ShipCustomName");
        if (!name.isEmpty()) {
            setCustomName(Component.Serializer.fromJson(name, registryAccess()));
        }
        // The ship always ends at full health after loading an egg.
        setHealth(getMaxHealth());
    }

    private static boolean bypassesRepairGoddess(DamageSource source) {
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.DRAGON_BREATH);
    }

    public int repairGoddessImmunityTicks() {
        return repairGoddessImmunityTicks;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RIGGING_PRESENT, false);
        builder.define(COMMAND_POSITION, Optional.empty());
        // -1 means no guarded entity.
        builder.define(GUARDED_ENTITY, -1);
        builder.define(ORDERED_TO_WAIT, false);
        builder.define(OWNER, Optional.empty());
        builder.define(GRUDGE, 0);
        builder.define(AMMO, 0);
        builder.define(HEAVY_AMMO, 0);
        builder.define(MARRIED, false);
        builder.define(SHIP_LEVEL, 1);
        builder.define(AUTO_COLLECTION, true);
        builder.define(RING_EFFECT, true);
        // Only non-hostile ships default to PvP priority.
        builder.define(PVP_PRIORITY, !(this instanceof Enemy));
        builder.define(ANTI_AIR, false);
        builder.define(ANTI_SUB, false);
        builder.define(MORALE, 3100);
        builder.define(MODERNIZATION, 0L);
        builder.define(TASK_SETTINGS, ShipTaskSettings.DEFAULT.packed());
        builder.define(WORK_MODE, ShipWorkMode.NONE.ordinal());
        builder.define(RANGED_ATTACK_POSE_TICKS, 0);
        builder.define(MELEE_ATTACK_POSE_TICKS, 0);
        builder.define(MODEL_DISPLAY_STATE, 1);
        builder.define(CRANE_STATE, 0);
        builder.define(PRESENTATION_FLAGS, 3);
        builder.define(BEHAVIOR_SETTINGS, defaultBehaviorSettings().packed());
        builder.define(DISPLAY_MAIN_HAND, ItemStack.EMPTY);
        builder.define(DISPLAY_OFF_HAND, ItemStack.EMPTY);
        builder.define(OWNER_LABEL, "");
        builder.define(UNIT_LABELS, "");
    }

}
