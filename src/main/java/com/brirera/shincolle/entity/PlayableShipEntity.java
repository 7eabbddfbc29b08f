package com.brirera.shincolle.entity;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.RidingSkillCooldowns;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipCaressPoseState;
import com.brirera.shincolle.entity.state.ShipDamageState;
import com.brirera.shincolle.entity.state.ShipFaceState;
import com.brirera.shincolle.entity.state.ShipFoodState;
import com.brirera.shincolle.entity.state.ShipHeadTiltState;
import com.brirera.shincolle.entity.state.ShipRegistrationState;
import com.brirera.shincolle.entity.state.ShipSecondaryEmotion;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.network.ModelSyncRequestMessage;
import com.brirera.shincolle.network.SecondaryEmotionMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.ship.ShipCache;
import com.brirera.shincolle.sound.ShipVoicePolicy;
import com.brirera.shincolle.sound.ShipVoices;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;

public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen {

    private boolean noFuel;

    public static final int RANGED_ATTACK_POSE_DURATION_TICKS = 50;
    public static final int MELEE_ATTACK_POSE_DURATION_TICKS = 12;

    private final RidingSkillCooldowns ridingCooldowns = new RidingSkillCooldowns();

    public RidingSkillCooldowns ridingCooldowns() { return ridingCooldowns; }

    /** NBT identifiers for persisted ship state. */
    private static final String EQUIPMENT_TAG = "Equipment",
            CARGO_TAG = "Cargo",
            FOOD_SATURATION_TAG = "FoodSaturation",
            EXPRESSION_TAG = "Expression",
            AUTO_COLLECTION_TAG = "AutoCollection",
            RING_EFFECT_TAG = "RingEffect",
            AUTO_RATION_TAG = "AutoCR",
            PVP_PRIORITY_TAG = "PVPFirst",
            ANTI_AIR_TAG = "AA",
            ANTI_SUB_TAG = "ASM",
            WAYPOINT_PATROL_TAG = "WaypointPatrol",
            WAYPOINT_TARGET_TAG = "Target",
            WAYPOINT_LAST_TAG = "Last",
            WAYPOINT_STAY_TAG = "StayTicks",
            MODERNIZATION_TAG = "Modernization",
            POSITION_COMMAND_TAG = "PositionCommand",
            FISHING_TASK_TAG = "FishingTask",
            MINING_TASK_TAG = "MiningTask",
            WORK_MODE_TAG = "WorkMode",
            KILLS_TAG = "Kills",
            MODEL_DISPLAY_STATE_TAG = "ModelDisplayState",
            CRANE_STATE_TAG = "Crane";

    /** Timing constants in ticks. */
    private static final int FOOD_DECAY_INTERVAL_TICKS = 256,
            MORALE_UPDATE_INTERVAL_TICKS = 128,
            REPAIR_GODDESS_IMMUNITY_TICKS = 120;

    private static final ResourceLocation COMBAT_ATTACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("shincolle", "combat_attack");

    private final ShipEquipmentInventory equipment;
    private final ShipCargoInventory cargo;

    private final ShipLogistics logistics = new ShipLogistics(this);

    public ShipLogistics logistics() { return logistics; }

    /** Shared synchronized data keys. */
    private static final EntityDataAccessor<Optional<BlockPos>> COMMAND_POSITION = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Integer> GUARDED_ENTITY = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> RIGGING_PRESENT = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ORDERED_TO_WAIT = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> GRUDGE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HEAVY_AMMO = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> MARRIED = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> SHIP_LEVEL = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> AUTO_COLLECTION = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RING_EFFECT = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> PVP_PRIORITY = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTI_AIR = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTI_SUB = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> MORALE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> MODERNIZATION = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> TASK_SETTINGS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WORK_MODE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RANGED_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MELEE_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private int primaryEmotion;

    /** Synchronized model display and crane state. */
    private static final EntityDataAccessor<Integer> MODEL_DISPLAY_STATE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CRANE_STATE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);


    private int shipExperience;

    private ShipFoodState foodState = ShipFoodState.empty();

    private int repairGoddessImmunityTicks;

    private boolean collectingNearbyItem;

    /** Waypoint patrol state. */
    private BlockPos waypointTarget, lastWaypoint;
    private int waypointStayTicks;

    /** Command state. */
    private BlockPos commandedPosition;
    private UUID guardedEntityId;
    private int emoteCooldown;

    /** Server-side active secondary emotion pushed to clients. */
    private int secondaryEmotion;

    /** Set once the delayed initial owner snapshot has been sent. */
    private boolean initialOwnerEmotionSync;

    /** Tracks ship cache registration attempts and their interval. */
    private final ShipRegistrationState registration = new ShipRegistrationState();

    public int secondaryEmotion() { return secondaryEmotion; }

    /** Client-side head tilt animation state. */
    private final ShipHeadTiltState headTilt = new ShipHeadTiltState();

    /**
     * Only the client animates head tilt; the server always reports 0.
     */
    public float clientHeadTilt(float ageInTicks) {
        return level().isClientSide()
                ? headTilt.angle(tickCount, ageInTicks, random::nextInt)
                : 0.0f;
    }

    /** Client-side facial expression timeline; receives emotion snapshots. */
    private final ShipFaceState faceState = new ShipFaceState();

    /** Enables face diagnostic logging via the shincolle.faceDiagnostics system property. */
    private static final boolean FACE_DIAGNOSTICS =
            Boolean.getBoolean("shincolle.faceDiagnostics");

    /** Client-side dedupe cache to avoid logging an identical facial timeline every frame. */
    private String lastFaceDiagnostic = "";

    /** Expression id: the client face state on the client, the primary emotion on the server. */
    public int clientExpressionId() { return level().isClientSide() ? faceState.emotion() : primaryEmotion; }

    /** Renders the facial expression on the client, logging changed timelines when diagnostics are on. */
    public void renderExpression(boolean advanced, Consumer<ShipFaceState.Action> model) {
        // Expressions are rendered only on the client; on the server the call does nothing.
        if (!level().isClientSide()) return;
        if (!FACE_DIAGNOSTICS) {
            faceState.render(advanced, tickCount, random::nextInt, model);
            return;
        }
        // Capture the face state before rendering, because render may advance the emotion and its
        // start tick.
        int before = faceState.emotion(), started = faceState.startedAt();
        ArrayList<String> actions = new ArrayList<>();
        // Wrap the consumer so each action name is recorded and still forwarded to the model in
        // the same order.
        faceState.render(advanced, tickCount, random::nextInt, action -> {
            actions.add(action.name());
            model.accept(action);
        });
        String state = faceState.emotion() + "/" + faceState.startedAt() + "/" + actions;
        // Log only when emotion, start tick or action list differ from the last logged line, not
        // once per frame.
        if (!state.equals(lastFaceDiagnostic)) {
            LogUtils.getLogger().info("CLIENT_FACE entity={} type={} tick={} before={}/{} after={} actions={}",
                    getUUID(), getType(), tickCount, before, started, faceState.emotion() + "/" + faceState.startedAt(), actions);
            lastFaceDiagnostic = state;
        }
    }

    public void applyEmotionSnapshot(int primary, int secondary, boolean noFuel, boolean ordered) {
        // Snapshots apply only on the client, since the server is the source of these values.
        if (!level().isClientSide()) return;
        if (FACE_DIAGNOSTICS) {
            LogUtils.getLogger().info("CLIENT_EMOTION_SNAPSHOT entity={} type={} tick={} before={}/{} primary={} secondary={} noFuel={} sitting={}",
                    getUUID(), getType(), tickCount, faceState.emotion(), secondaryEmotion, primary, secondary, noFuel, ordered);
        }
        faceState.receive(primary);
        secondaryEmotion = secondary;
        // The parameter shadows the field, so the field needs the explicit qualifier.
        this.noFuel = noFuel;
        setOrderedToWait(ordered);
    }

    /** Sends the current emotion snapshot to the owner when within 64 blocks. */
    public void syncOwnerEmotionSnapshot() {
        // Compare squared distance against 64 * 64 = 4096 to avoid a square root.
        if (!level().isClientSide() && getOwnerPlayer() instanceof ServerPlayer owner && distanceToSqr(owner) <= 64.0 * 64.0) {
            if (FACE_DIAGNOSTICS) {
                LogUtils.getLogger().info("OWNER_EMOTION_SNAPSHOT entity={} tick={} primary={} secondary={} noFuel={} sitting={}",
                        getUUID(), tickCount, primaryEmotion, secondaryEmotion(), hasNoFuel(), isOrderedToWait());
            }
            ShinColleNetwork.sendTo(owner, new SecondaryEmotionMessage(
                    getId(), primaryEmotion, secondaryEmotion(), hasNoFuel(), isOrderedToWait()));
        }
    }

    /** Sends the owner snapshot once, on the first 128-tick boundary. */
    private void tickInitialOwnerEmotionSync() {
        // The first send happens at tick 128, the first tick that passes both tests, since 128 &
        // 127 is 0. The flag is set even when the owner is absent or beyond 64 blocks and nothing
        // was sent, so this path never retries.
        if (initialOwnerEmotionSync || tickCount < 128 || (tickCount & 127) != 0) return;
        syncOwnerEmotionSnapshot();
        initialOwnerEmotionSync = true;
    }

    /** Records owned, non-hostile ships in the server ship cache at the registration interval. */
    private void tickShipRegistration() {
        // No registration on the client, at tick 0 or below, for dead ships, or for hostile ships.
        if (level().isClientSide() || tickCount <= 0 || !isAlive()
                || this instanceof Enemy) return;
        // Read the interval before update, which may change it, so the log shows both the interval
        // just used and the next one.
        int interval = registration.interval();
        boolean attempted = registration.update(tickCount, false, () -> {
            // Returning false leaves the ship unregistered when it has no owner or no server; the
            // cache record and owner snapshot happen only together.
            if (getOwnerUUID() == null || level().getServer() == null) return false;
            ShipCache.get(level().getServer()).record(this);
            syncOwnerEmotionSnapshot();
            return true;
        });
        if (attempted && FACE_DIAGNOSTICS) {
            LogUtils.getLogger().info("SHIP_REGISTRATION entity={} tick={} interval={} registered={} nextInterval={}",
                    getUUID(), tickCount, interval, registration.registered(), registration.interval());
        }
    }

    /** Broadcasts the secondary emotion to players within 64 blocks. */
    public void syncSecondaryEmotion(int emotion) {
        syncSecondaryEmotion(emotion, 64.0);
    }

    /**
     * Range is in blocks around the ship. Every packet carries the primary emotion and the fuel
     * and wait flags, so each one is a full snapshot.
     */
    protected void syncSecondaryEmotion(int emotion, double range) {
        if (level().isClientSide()) return;
        // The primary emotion and state flags are sent in the same packet.
        ShinColleNetwork.sendNear((ServerLevel) level(), getX(), getY(), getZ(), range,
                new SecondaryEmotionMessage(getId(), primaryEmotion, emotion, hasNoFuel(), isOrderedToWait()));
    }

    /** Updates the secondary emotion every 64 ticks; friendly Atago does not broadcast it. */
    private void tickSecondaryEmotion() {
        // The mask test works only because 64 is a power of two; it passes at ticks 0, 64, 128 and
        // so on. Any non-power-of-two interval needs a modulo instead.
        if ((tickCount & 63) != 0) return;
        // The secondary emotion is still updated for a friendly Atago; only the broadcast below is
        // skipped.
        boolean friendly = this instanceof AtagoEntity && !(this instanceof Enemy);
        // Health is passed as a fraction, for example 15 of 60 gives 0.25.
        secondaryEmotion = ShipSecondaryEmotion.update(secondaryEmotion(), friendly, this instanceof Enemy,
                hasNoFuel(), getHealth() / getMaxHealth(), random::nextInt);
        // Friendly Atago ships skip this broadcast. Their clients still get the primary emotion
        // and flags from the owner snapshot.
        if (!friendly) syncSecondaryEmotion(secondaryEmotion());
    }

    /** Client-side caress pose state. */
    private final ShipCaressPoseState caressPose = new ShipCaressPoseState();

    public int caressPoseTicks() { return caressPose.ticks(); }

    /** Starts the caress pose on the client. */
    public void showCaressPose(int heightPercent) {
        // The caress pose exists only on the client and starts from the current wait order and
        // touch height.
        if (level().isClientSide()) caressPose.touch(isOrderedToWait(), heightPercent);
    }


    private int sensitiveBody = -1;
    private boolean commandAllowsCombat;

    /** Fishing task state. */
    private int fishingTicksRemaining;

    private BlockPos fishingWater;
    private ShipFishingHookEntity fishingHook;

    /** Mining task state. */
    private int miningTicksRemaining;

    /** High-level presentation flags and displayed item slots synchronized to all clients. */
    private static final EntityDataAccessor<Integer> PRESENTATION_FLAGS =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<ItemStack> DISPLAY_MAIN_HAND =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> DISPLAY_OFF_HAND =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.ITEM_STACK);
    private long lastTimeAnnouncement = Long.MIN_VALUE;

    /** Packed behaviour settings, synchronized to clients. */
    private static final EntityDataAccessor<Integer> BEHAVIOR_SETTINGS =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);

    public ShipBehaviorSettings behaviorSettings() {
        // Settings are unpacked from the synced int on every call, so changes made on the server
        // are seen by clients.
        return ShipBehaviorSettings.unpack(entityData.get(BEHAVIOR_SETTINGS));
    }

    public void setBehaviorSettings(ShipBehaviorSettings settings) {
        entityData.set(BEHAVIOR_SETTINGS, settings.packed());
    }

    private ShipBehaviorSettings defaultBehaviorSettings() {
        // Hostile ships start from their own default settings.
        return this instanceof Enemy ? ShipBehaviorSettings.HOSTILE_DEFAULT : ShipBehaviorSettings.DEFAULT;
    }

    public boolean aiAttackEnabled(int slot) {
        return behaviorSettings().attackEnabled(slot);
    }

    /**
     * Maps attack types onto behaviour slots: 0 melee, 1 light shells and anti-air, 2 heavy
     * shells, torpedoes and anti-sub. Aircraft are enabled if either slot 3 or slot 4 is. The
     * switch has no default, so a new AttackType constant fails to compile until it is mapped
     * here.
     */
    public boolean aiAttackEnabled(AttackType type) {
        return switch (type) {
            case MELEE -> aiAttackEnabled(0);
            case LIGHT_SHELL, ANTI_AIR -> aiAttackEnabled(1);
            case HEAVY_SHELL, TORPEDO, ANTI_SUB -> aiAttackEnabled(2);
            case AIRCRAFT -> aiAttackEnabled(3) || aiAttackEnabled(4);
        };
    }

    /** Overlay name text synchronized every 20 ticks. */
    private static final EntityDataAccessor<String> OWNER_LABEL = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> UNIT_LABELS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);

    public String ownerLabel() { return entityData.get(OWNER_LABEL); }

    public String unitLabels() { return entityData.get(UNIT_LABELS); }

    /** Voice cooldown ticks. */
    private int nextHurtVoiceTick, nextFeedVoiceTick;

    static final int RIGGING_SUMMON_INTERVAL_TICKS = 128;
    private static final byte RIGGING_HURT_EVENT = 90;
    private static final byte RANGED_ATTACK_POSE_EVENT = 91;
    private static final int RIGGING_HURT_FLASH_TICKS = 10;
    private static final String RIGGING_HEALTH_TAG = "HimeRiggingHealth";

    public void playFeedVoice() {
        if (!level().isClientSide() && !isSilent() && tickCount >= nextFeedVoiceTick) {
            // The next feed voice is allowed 20 to 39 ticks later.
            nextFeedVoiceTick = tickCount + 20 + random.nextInt(20);
            ShipVoices.play(this, 7);
        }
    }

    /**
     * Bit 1 of the presentation flags is timekeeping and bit 2 is held-item visibility.
     */
    public boolean timekeepingEnabled() { return (entityData.get(PRESENTATION_FLAGS) & 1) != 0; }

    public boolean heldItemsVisible() { return (entityData.get(PRESENTATION_FLAGS) & 2) != 0; }

    public void setTimekeepingEnabled(boolean enabled) { setPresentationFlag(1, enabled); }

    public void setHeldItemsVisible(boolean visible) { setPresentationFlag(2, visible); }

    /**
     * The flag must be a single bit. For example, flags 3 with bit 2 cleared gives 1, leaving
     * timekeeping on.
     */
    private void setPresentationFlag(int flag, boolean enabled) {
        int flags = entityData.get(PRESENTATION_FLAGS);
        entityData.set(PRESENTATION_FLAGS, enabled ? flags | flag : flags & ~flag);
    }

    public ItemStack displayedHeldItem(boolean offHand) {
        return entityData.get(offHand ? DISPLAY_OFF_HAND : DISPLAY_MAIN_HAND);
    }

    private void tickPresentation() {
        if (level().isClientSide()) {
            caressPose.tick();
            // Request the model sync once, at tick 2, and only if this instance is the entity the
            // client level holds under this id.
            if (tickCount == 2 && level().getEntity(getId()) == this) {
                ShinColleNetwork.sendToServer(new ModelSyncRequestMessage(getId()));
            }
            // Damage smoke is spawned every 16 ticks, with a particle count that depends on the
            // current health fraction.
            if (isAlive() && tickCount % 16 == 0 && ShipVisualConfig.damageParticles()) {
                ShipDamageState damage = ShipDamageState.forHealth(getHealth(), getMaxHealth());
                for (int i = 0; i < damage.count; ++i) {
                    // Offsets fall in half a bounding-box width either side of the ship. The
                    // vertical offset also uses the width.
                    double x = (random.nextFloat() - 0.5) * getBbWidth();
                    double y = (random.nextFloat() - 0.5) * getBbWidth();
                    double z = (random.nextFloat() - 0.5) * getBbWidth();
                    level().addParticle(damage.largeSmoke ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                            getX() + x, getY() + 0.7 + y, getZ() + z, 0.0, damage.largeSmoke ? 0.0 : 0.05, 0.0);
                    if (damage.flames) {
                        // Reusing the offsets with x and z swapped puts the flame at a different
                        // point from the smoke without drawing new random numbers.
                        level().addParticle(ParticleTypes.FLAME, getX() + z, getY() + 0.7 + y, getZ() + x, 0.0, 0.05, 0.0);
                    }
                }
            }
            return;
        }

        // Cargo slots 16 and 17 are mirrored as the displayed main-hand and off-hand items.
        syncDisplayItem(DISPLAY_MAIN_HAND, 16);
        syncDisplayItem(DISPLAY_OFF_HAND, 17);
        // Name labels are rebuilt on the server every 20 ticks.
        if (tickCount % 20 == 0) refreshNameLabels();

        long time = level().getDayTime();
        int hour = ShipVoicePolicy.hourAt(time);
        // A negative hour means the current day time is not an announcement time. Comparing
        // against the last announced time stops a repeat while day time stands still. Because the
        // field starts at Long.MIN_VALUE, the first valid time always qualifies.
        if (hour >= 0 && time != lastTimeAnnouncement) {
            // The time is recorded even when no voice plays, for an enemy or with timekeeping off.
            // Enabling timekeeping later does not replay that same time.
            lastTimeAnnouncement = time;
            if (!(this instanceof Enemy) && isAlive() && timekeepingEnabled()
                    && ShipPresentationConfig.timekeeping()) {
                // Voice ids for hours start at 10, so hour 0 plays id 10.
                ShipVoices.play(this, hour + 10);
            }
        }
    }

    private void syncDisplayItem(EntityDataAccessor<ItemStack> key, int slot) {
        // While held items are hidden, an empty stack is synced instead of the cargo slot.
        ItemStack desired = heldItemsVisible() ? cargo.getStackInSlot(slot) : ItemStack.EMPTY;
        // Setting only on a mismatch avoids resending an unchanged stack every tick. A copy is
        // stored so the synced value is not the same object as the cargo slot stack.
        if (!ItemStack.matches(entityData.get(key), desired)) {
            entityData.set(key, desired.copy());
        }
    }

}
