/*
 * Runs the shared behaviour of ownable ship mobs on server and client: claiming and ownership,
 * grudge and ammo supplies, morale and food, levels and equipment-driven attributes, work tasks,
 * the rideable rigging, damage intake and ranged or melee attacks. Anything clients must show
 * lives in synced entity data, while countdowns, task progress and order targets live in plain
 * fields that addAdditionalSaveData and readAdditionalSaveData persist. aiStep drives every tick:
 * it first re-projects vanilla attributes when attributesSnapshot changed, then runs registration,
 * presentation, logistics, rigging, hostile stat upkeep, orders, emotions, upkeep and the fishing,
 * cooking, mining and crafting tasks. Whether the instance implements Enemy splits most paths into
 * a hostile branch with huge fixed supplies and scaled stats and an owned branch that spends
 * grudge, ammo and morale. mobInteract is the entry point for player clicks and routes each held
 * item to its own transaction.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.blockentity.ShipLightBlockEntity;
import com.brirera.shincolle.blockentity.WaypointNode;
import com.brirera.shincolle.client.ClientOwnerGlow;
import com.brirera.shincolle.client.ClientRideInput;
import com.brirera.shincolle.config.ShipAttributeConfig;
import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.entity.combat.AttackSpec;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.CombatTarget;
import com.brirera.shincolle.entity.combat.HostileShipStats;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.LegacyEquipmentAttributes;
import com.brirera.shincolle.entity.combat.LegacyHitSnapshot;
import com.brirera.shincolle.entity.combat.LegacyPotionAttributes;
import com.brirera.shincolle.entity.combat.LegacyShipAttributeTables;
import com.brirera.shincolle.entity.combat.RidingSkillCooldowns;
import com.brirera.shincolle.entity.combat.RidingSkills;
import com.brirera.shincolle.entity.combat.ShipAttackEffects;
import com.brirera.shincolle.entity.combat.ShipAttributeSnapshot;
import com.brirera.shincolle.entity.combat.ShipDamageRules;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.combat.TargetProfile;
import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.goal.AntiAirInterceptGoal;
import com.brirera.shincolle.entity.goal.AutonomousHostileTargetGoal;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.goal.HostileAircraftDefenseGoal;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.goal.NearbyItemCollectionGoal;
import com.brirera.shincolle.entity.goal.OpenFenceGateGoal;
import com.brirera.shincolle.entity.goal.OwnedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.PositionCommandGoal;
import com.brirera.shincolle.entity.goal.ShipFleeGoal;
import com.brirera.shincolle.entity.goal.ShipMeleeAttackGoal;
import com.brirera.shincolle.entity.goal.SpecialRangedAttackGoal;
import com.brirera.shincolle.entity.goal.UnownedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.WaypointPatrolGoal;
import com.brirera.shincolle.entity.interaction.ShipCaress;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.interaction.ShipFeeding;
import com.brirera.shincolle.entity.progression.ShipLevelAttributes;
import com.brirera.shincolle.entity.progression.ShipProgression;
import com.brirera.shincolle.entity.projectile.AntiAirShellEntity;
import com.brirera.shincolle.entity.projectile.DepthChargeEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.projectile.TypedCombatProjectileEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipCaressPoseState;
import com.brirera.shincolle.entity.state.ShipDamageState;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipFaceState;
import com.brirera.shincolle.entity.state.ShipFoodState;
import com.brirera.shincolle.entity.state.ShipHeadTiltState;
import com.brirera.shincolle.entity.state.ShipModelDisplayState;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.entity.state.ShipPersistentState;
import com.brirera.shincolle.entity.state.ShipRegistrationState;
import com.brirera.shincolle.entity.state.ShipSecondaryEmotion;
import com.brirera.shincolle.entity.state.ShipStateCodec;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.entity.supply.ShipUpkeep;
import com.brirera.shincolle.entity.task.ShipCookingTask;
import com.brirera.shincolle.entity.task.ShipCraftingTask;
import com.brirera.shincolle.entity.task.ShipFishingTask;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.entity.task.ShipMiningTask;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.entity.visual.MarriageVisualFeedback;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.item.CombatRationItem;
import com.brirera.shincolle.item.CombatRationTransaction;
import com.brirera.shincolle.item.FleetCommandItem;
import com.brirera.shincolle.item.LegacySupportEquipmentItem;
import com.brirera.shincolle.item.OwnerPaperItem;
import com.brirera.shincolle.item.RepairBucketTransaction;
import com.brirera.shincolle.item.RepairGoddessTransaction;
import com.brirera.shincolle.item.ShipEquipmentItem;
import com.brirera.shincolle.item.TargetWrenchItem;
import com.brirera.shincolle.item.TrainingBookTransaction;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.ModelSyncRequestMessage;
import com.brirera.shincolle.network.SecondaryEmotionMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.particle.EmotionParticles;
import com.brirera.shincolle.particle.ShipEmotion;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetEntityResolver;
import com.brirera.shincolle.player.FleetFormationModifiers;
import com.brirera.shincolle.ship.ShipCache;
import com.brirera.shincolle.ship.ShipDismantling;
import com.brirera.shincolle.ship.ShipEggs;
import com.brirera.shincolle.sound.ShipVoicePolicy;
import com.brirera.shincolle.sound.ShipVoices;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.team.TeamRelations;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import org.jetbrains.annotations.Nullable;

/**
 * The shared base of ships with equipment and cargo inventories, their menu, the rideable
 * rigging and the common goal set. Units that are {@link Enemy} take the hostile goal set.
 *
 * A player-ownable ship whose owner, grudge, ammo, level, morale, task and display state are held
 * in synced entity data. Experience, patrol, fuel-lock and task countdowns are kept as server-side
 * fields.
 */
public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen,
        OwnableEntity, IShipOwner, IShipAttackBase {

    /**
     * While set, the rigging cannot be summoned.
     */
    private boolean noFuel;

    /**
     * Length of the ranged attack pose; markRangedAttackPose and the client entity-event handler
     * both start their countdowns at the same 50 ticks.
     */
    public static final int RANGED_ATTACK_POSE_DURATION_TICKS = 50;
    /**
     * Length of the melee swing pose; startMeleeAttackPose sets the synced countdown to this 12
     * and aiStep lowers it by one per server tick.
     */
    public static final int MELEE_ATTACK_POSE_DURATION_TICKS = 12;

    /**
     * Per-skill riding cooldowns, saved as two int arrays (remaining and maximum) and restored
     * from them on load.
     */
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

    /**
     * Id of an attack-damage modifier that clearOldAttackModifier strips before the attack base
     * value is rewritten; nothing here adds a modifier under this id.
     */
    private static final ResourceLocation COMBAT_ATTACK_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("shincolle", "combat_attack");

    /**
     * Equipment slots sized by the ship definition; its change callback is
     * refreshEquipmentAttributes, so any slot change re-runs the attribute projection and the
     * cargo refresh.
     */
    private final ShipEquipmentInventory equipment;
    /**
     * Cargo slots feed the repair goddess, ration and bucket transactions, and slots 16 and 17 are
     * mirrored as the displayed main-hand and off-hand items.
     */
    private final ShipCargoInventory cargo;

    /**
     * The cargo logistics, ticked server-side.
     */
    private final ShipLogistics logistics = new ShipLogistics(this);

    /**
     * Gives access to the logistics helper that aiStep ticks server-side and that remove and die
     * tell to release chunks.
     */
    public ShipLogistics logistics() { return logistics; }

    /** Shared synchronized data keys. */
    private static final EntityDataAccessor<Optional<BlockPos>> COMMAND_POSITION = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
	/** Entity id the ship is guard-moving with, or -1. */
    private static final EntityDataAccessor<Integer> GUARDED_ENTITY = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	/** True while the hime rigging has health left. */
    private static final EntityDataAccessor<Boolean> RIGGING_PRESENT = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced sit flag; besides locking movement through isMovementLocked it travels in every
     * emotion snapshot so clients pose the ship as waiting.
     */
    private static final EntityDataAccessor<Boolean> ORDERED_TO_WAIT = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced owner; empty means unclaimed, in which case the first non-hostile right-click in
     * mobInteract claims the ship for the clicking player.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Synced grudge (fuel); setGrudge never stores a negative value and flips noFuel when it
     * reaches or leaves zero.
     */
    private static final EntityDataAccessor<Integer> GRUDGE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Synced light ammo count, clamped to zero or more by setAmmo.
     */
    private static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Synced heavy ammo count, clamped to zero or more by setHeavyAmmo; heavy shells, torpedoes
     * and depth charges draw from it through ammoKind.
     */
    private static final EntityDataAccessor<Integer> HEAVY_AMMO = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Synced marriage flag; it gates the ring effects and is passed to the progression rules when
     * experience or training levels are added.
     */
    private static final EntityDataAccessor<Boolean> MARRIED = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced ship level, starting at 1; it feeds every growth term in attributesSnapshot and the
     * aim time in aimTicks.
     */
    private static final EntityDataAccessor<Integer> SHIP_LEVEL = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Synced toggle for auto collection, true by default and true again when a save lacks the key.
     */
    private static final EntityDataAccessor<Boolean> AUTO_COLLECTION = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced toggle for the ring effect; ringEffectsActive also needs the ship to be married.
     */
    private static final EntityDataAccessor<Boolean> RING_EFFECT = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced PvP priority toggle; its default is on for owned ships and off for hostile ones, both
     * at definition and on load.
     */
    private static final EntityDataAccessor<Boolean> PVP_PRIORITY = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTI_AIR = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ANTI_SUB = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Synced morale, defined at 3100 and kept inside ShipMorale.clamp's range by setMorale.
     */
    private static final EntityDataAccessor<Integer> MORALE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Synced modernization levels packed into one long by ShipModernization.packedWide and
     * unpacked on every read.
     */
    private static final EntityDataAccessor<Long> MODERNIZATION = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.LONG);
    /**
     * Synced task settings packed into one int; saved under the "TaskSide" key.
     */
    private static final EntityDataAccessor<Integer> TASK_SETTINGS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Synced work mode stored as its enum ordinal and decoded with ShipWorkMode.byId.
     */
    private static final EntityDataAccessor<Integer> WORK_MODE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Server-side countdown of the ranged attack pose, synced to clients; clients read their own
     * clientRangedAttackPoseTicks instead, started by entity event 91.
     */
    private static final EntityDataAccessor<Integer> RANGED_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * The melee counterpart of {@link #RANGED_ATTACK_POSE_TICKS}: ticks of the melee swing pose left.
     */
    private static final EntityDataAccessor<Integer> MELEE_ATTACK_POSE_TICKS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Server-side legacy expression id; the client keeps its face timeline in faceState and
     * receives this value inside each emotion snapshot.
     */
    private int primaryEmotion;

    /** Synchronized model display and crane state. */
    private static final EntityDataAccessor<Integer> MODEL_DISPLAY_STATE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	/** Crane state, clamped to 0..2; 0 means idle. */
    private static final EntityDataAccessor<Integer> CRANE_STATE = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);


    /**
     * Experience toward the next level; a plain server field carried through ShipPersistentState
     * rather than synced.
     */
    private int shipExperience;

    /**
     * The food state, empty until something is fed; decays periodically.
     */
    private ShipFoodState foodState = ShipFoodState.empty();

    /**
     * Remaining ticks of repair-goddess immunity; counted down each server tick.
     */
    private int repairGoddessImmunityTicks;

    /**
     * Set and read by the item collection goal to mark an ongoing pickup run.
     */
    private boolean collectingNearbyItem;

    /** Waypoint patrol state. */
    private BlockPos waypointTarget, lastWaypoint;
    /**
     * Ticks spent at the current waypoint; reset to 0 whenever a patrol starts, stops or advances.
     */
    private int waypointStayTicks;

    /** Command state. */
    private BlockPos commandedPosition;
    /**
     * UUID of the entity a guard order follows; GUARDED_ENTITY carries its network id to clients,
     * and -1 there means no guard order.
     */
    private UUID guardedEntityId;
    /**
     * The cooldown on voluntary emotes; counted down each server tick.
     */
    private int emoteCooldown;

    /** Server-side active secondary emotion pushed to clients. */
    private int secondaryEmotion;

    /** Set once the delayed initial owner snapshot has been sent. */
    private boolean initialOwnerEmotionSync;

    /** Tracks ship cache registration attempts and their interval. */
    private final ShipRegistrationState registration = new ShipRegistrationState();

    /**
     * The last secondary emotion chosen on the server, or the last one received on the client
     * through applyEmotionSnapshot.
     */
    public int secondaryEmotion() { return secondaryEmotion; }

    /** Client-side head tilt animation state. */
    private final ShipHeadTiltState headTilt = new ShipHeadTiltState();

    /**
     * Only the client animates the head tilt; the server always answers 0.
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
        // Face rendering is client-only; on the server the call does nothing.
        if (!level().isClientSide()) return;
        // Without the diagnostics property the face is rendered straight into the model consumer
        // with no bookkeeping.
        if (!FACE_DIAGNOSTICS) {
            faceState.render(advanced, tickCount, random::nextInt, model);
            return;
        }
        // Emotion and start tick are read before rendering so a log line can show the transition
        // the render caused.
        int before = faceState.emotion(), started = faceState.startedAt();
        ArrayList<String> actions = new ArrayList<>();
        // The wrapping consumer records each action name and still forwards the action to the
        // model, so diagnostics do not change what is drawn.
        faceState.render(advanced, tickCount, random::nextInt, action -> {
            actions.add(action.name());
            model.accept(action);
        });
        // The dedupe key joins emotion, start tick and action list; only a change from the last
        // logged key produces a new log line.
        String state = faceState.emotion() + "/" + faceState.startedAt() + "/" + actions;
        if (!state.equals(lastFaceDiagnostic)) {
            LogUtils.getLogger().info("CLIENT_FACE entity={} type={} tick={} before={}/{} after={} actions={}",
                    getUUID(), getType(), tickCount, before, started, faceState.emotion() + "/" + faceState.startedAt(), actions);
            lastFaceDiagnostic = state;
        }
    }

    /**
     * Client-side receiver of the emotion snapshot packet: it feeds the primary emotion to the
     * face timeline and mirrors secondary emotion, noFuel and the sit flag.
     */
    public void applyEmotionSnapshot(int primary, int secondary, boolean noFuel, boolean ordered) {
        if (!level().isClientSide()) return;
        if (FACE_DIAGNOSTICS) {
            LogUtils.getLogger().info("CLIENT_EMOTION_SNAPSHOT entity={} type={} tick={} before={}/{} primary={} secondary={} noFuel={} sitting={}",
                    getUUID(), getType(), tickCount, faceState.emotion(), secondaryEmotion, primary, secondary, noFuel, ordered);
        }
        faceState.receive(primary);
        secondaryEmotion = secondary;
        this.noFuel = noFuel;
        // On the client setOrderedToWait only writes the data value; its target and route clearing
        // is server-only.
        setOrderedToWait(ordered);
    }

    /** Sends the current emotion snapshot to the owner when within 64 blocks. */
    public void syncOwnerEmotionSnapshot() {
        // The owner must be online as a ServerPlayer and within 64 blocks, compared as a squared
        // distance of 4096.
        if (!level().isClientSide() && getOwnerPlayer() instanceof ServerPlayer owner && distanceToSqr(owner) <= 64.0 * 64.0) {
            if (FACE_DIAGNOSTICS) {
                LogUtils.getLogger().info("OWNER_EMOTION_SNAPSHOT entity={} tick={} primary={} secondary={} noFuel={} sitting={}",
                        getUUID(), tickCount, primaryEmotion, secondaryEmotion(), hasNoFuel(), isOrderedToWait());
            }
            // The packet carries primary emotion, secondary emotion, fuel state and sit flag,
            // which applyEmotionSnapshot unpacks on the owner's client.
            ShinColleNetwork.sendTo(owner, new SecondaryEmotionMessage(
                    getId(), primaryEmotion, secondaryEmotion(), hasNoFuel(), isOrderedToWait()));
        }
    }

    /** Sends the owner snapshot once, on the first 128-tick boundary. */
    private void tickInitialOwnerEmotionSync() {
        // A tick that is a multiple of 128 and at least 128 sends the snapshot once; tick 200 is
        // skipped, tick 256 would fire if 128 had been missed, and the flag stops every later
        // boundary.
        if (initialOwnerEmotionSync || tickCount < 128 || (tickCount & 127) != 0) return;
        syncOwnerEmotionSnapshot();
        initialOwnerEmotionSync = true;
    }

    /** Records owned, non-hostile ships in the server ship cache at the registration interval. */
    private void tickShipRegistration() {
        // Only living, owned-capable ships on the server register; Enemy instances never enter the
        // ship cache.
        if (level().isClientSide() || tickCount <= 0 || !isAlive()
                || this instanceof Enemy) return;
        // The interval is read before update so the log can show both the old and the next
        // interval.
        int interval = registration.interval();
        // The callback succeeds only when the ship has an owner and a server exists; on success it
        // records the ship in ShipCache and pushes the owner's emotion snapshot.
        boolean attempted = registration.update(tickCount, false, () -> {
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
        // Uses the same 64-block radius as the owner snapshot.
        syncSecondaryEmotion(emotion, 64.0);
    }

    /**
     * Sends the secondary emotion to every player within range of the ship's position; the client
     * drops the call.
     */
    protected void syncSecondaryEmotion(int emotion, double range) {
        if (level().isClientSide()) return;
        // The primary emotion and state flags are sent in the same packet.
        ShinColleNetwork.sendNear((ServerLevel) level(), getX(), getY(), getZ(), range,
                new SecondaryEmotionMessage(getId(), primaryEmotion, emotion, hasNoFuel(), isOrderedToWait()));
    }

    /** Updates the secondary emotion every 64 ticks; friendly Atago does not broadcast it. */
    private void tickSecondaryEmotion() {
        // Runs only on ticks that are multiples of 64.
        if ((tickCount & 63) != 0) return;
        // A friendly Atago still picks a secondary emotion but keeps it to itself; a hostile Atago
        // is treated like any other ship.
        boolean friendly = this instanceof AtagoEntity && !(this instanceof Enemy);
        // The update receives the current emotion, the friendly and hostile flags, the fuel state
        // and the health fraction, for example 0.25 for 5 of 20 health.
        secondaryEmotion = ShipSecondaryEmotion.update(secondaryEmotion(), friendly, this instanceof Enemy,
                hasNoFuel(), getHealth() / getMaxHealth(), random::nextInt);
        if (!friendly) syncSecondaryEmotion(secondaryEmotion());
    }

    /** Client-side caress pose state. */
    private final ShipCaressPoseState caressPose = new ShipCaressPoseState();

    /**
     * Ticks left of the client-side caress pose, read by the renderer.
     */
    public int caressPoseTicks() { return caressPose.ticks(); }

    /** Starts the caress pose on the client. */
    public void showCaressPose(int heightPercent) {
        // Starts the pose only on the client; the pose depends on whether the ship is sitting and
        // on the touched height in percent.
        if (level().isClientSide()) caressPose.touch(isOrderedToWait(), heightPercent);
    }


    /**
     * The sensitive body part index; -1 means unassigned, and sensitiveBody picks one lazily on
     * first read.
     */
    private int sensitiveBody = -1;
    /**
     * Whether the current position command is a guard post; fishing, cooking, mining and crafting
     * run only when this is false.
     */
    private boolean commandAllowsCombat;

    /** Fishing task state. */
    private int fishingTicksRemaining;

    /**
     * The water block being fished; null whenever no fishing run is active.
     */
    private BlockPos fishingWater;
    /**
     * The bobber entity of the current fishing run; discarded whenever the run resets or the ship
     * is removed.
     */
    private ShipFishingHookEntity fishingHook;

    /** Mining task state. */
    private int miningTicksRemaining;

    /** High-level presentation flags and displayed item slots synchronized to all clients. */
    private static final EntityDataAccessor<Integer> PRESENTATION_FLAGS =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
    /**
     * Main-hand stack shown on clients, mirrored from cargo slot 16 while held items are visible.
     */
    private static final EntityDataAccessor<ItemStack> DISPLAY_MAIN_HAND =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Off-hand stack shown on clients, mirrored from cargo slot 17 while held items are visible.
     */
    private static final EntityDataAccessor<ItemStack> DISPLAY_OFF_HAND =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Day time of the last hour announcement; starting at Long.MIN_VALUE lets the first
     * announcement time fire, and the value resets on load.
     */
    private long lastTimeAnnouncement = Long.MIN_VALUE;

    /** Packed behaviour settings, synchronized to clients. */
    private static final EntityDataAccessor<Integer> BEHAVIOR_SETTINGS =
            SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);

    /**
     * Decodes the packed int on every call, so callers always see the latest synced settings.
     */
    public ShipBehaviorSettings behaviorSettings() {
        return ShipBehaviorSettings.unpack(entityData.get(BEHAVIOR_SETTINGS));
    }

    /**
     * Stores the settings in packed form, which also syncs them to clients.
     */
    public void setBehaviorSettings(ShipBehaviorSettings settings) {
        entityData.set(BEHAVIOR_SETTINGS, settings.packed());
    }

    /**
     * Hostile and owned ships start from different behaviour presets, used at definition time and
     * when a save lacks the key.
     */
    private ShipBehaviorSettings defaultBehaviorSettings() {
        return this instanceof Enemy ? ShipBehaviorSettings.HOSTILE_DEFAULT : ShipBehaviorSettings.DEFAULT;
    }

    /**
     * Slot indices follow the attack channels that the AttackType overload maps onto.
     */
    public boolean aiAttackEnabled(int slot) {
        return behaviorSettings().attackEnabled(slot);
    }

    /**
     * Melee uses slot 0, light shells and anti-air slot 1, heavy shells, torpedoes and anti-sub
     * slot 2, and aircraft are enabled when either slot 3 or slot 4 is on.
     */
    public boolean aiAttackEnabled(AttackType type) {
        return switch (type) {
            case MELEE -> aiAttackEnabled(0);
            case LIGHT_SHELL, ANTI_AIR -> aiAttackEnabled(1);
            case HEAVY_SHELL, TORPEDO, ANTI_SUB -> aiAttackEnabled(2);
            case AIRCRAFT -> aiAttackEnabled(3) || aiAttackEnabled(4);
        };
    }

    /**
     * The owner's name shown above the unit.
     */
    /** Overlay name text synchronized every 20 ticks. */
    private static final EntityDataAccessor<String> OWNER_LABEL = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);
    /**
     * Every name the owner's fleet roster assigns this unit, one per line.
     */
    private static final EntityDataAccessor<String> UNIT_LABELS = SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);

    /**
     * The owner name pushed by refreshNameLabels; empty for an unowned ship.
     */
    public String ownerLabel() { return entityData.get(OWNER_LABEL); }

    /**
     * Newline-joined fleet names from the owner's roster; empty when the ship is in no fleet.
     */
    public String unitLabels() { return entityData.get(UNIT_LABELS); }

    /**
     * When the next hurt cry may sound; see {@link #playHurtSound}.
     */
    /** Voice cooldown ticks. */
    private int nextHurtVoiceTick, nextFeedVoiceTick;

    /**
     * The rigging re-summon period; tickRigging uses the same 128-tick cadence.
     */
    static final int RIGGING_SUMMON_INTERVAL_TICKS = 128;
    /**
     * Entity event byte for the rigging hurt flash, sent by hurtRigging and handled in
     * handleEntityEvent.
     */
    private static final byte RIGGING_HURT_EVENT = 90;
    /**
     * Entity event byte that starts the client ranged attack pose, sent by markRangedAttackPose.
     */
    private static final byte RANGED_ATTACK_POSE_EVENT = 91;
    private static final int RIGGING_HURT_FLASH_TICKS = 10;
    /**
     * Save key for the rigging health; addAdditionalSaveData and readAdditionalSaveData use the
     * same string.
     */
    private static final String RIGGING_HEALTH_TAG = "HimeRiggingHealth";

    /**
     * The next feed voice may sound 20 to 39 ticks later; silent ships and the client skip it.
     */
    public void playFeedVoice() {
        if (!level().isClientSide() && !isSilent() && tickCount >= nextFeedVoiceTick) {
            nextFeedVoiceTick = tickCount + 20 + random.nextInt(20);
            ShipVoices.play(this, 7);
        }
    }

    /**
     * Presentation flag bit 1 enables hourly timekeeping voices; the default value 3 has both bits
     * on.
     */
    public boolean timekeepingEnabled() { return (entityData.get(PRESENTATION_FLAGS) & 1) != 0; }

    /**
     * Presentation flag bit 2 shows the cargo-mirrored held items; when off, both display slots
     * sync as empty.
     */
    public boolean heldItemsVisible() { return (entityData.get(PRESENTATION_FLAGS) & 2) != 0; }

    public void setTimekeepingEnabled(boolean enabled) { setPresentationFlag(1, enabled); }

    public void setHeldItemsVisible(boolean visible) { setPresentationFlag(2, visible); }

    /**
     * Sets or clears one bit and leaves the other bit as it was; for example flags 3 with bit 2
     * cleared gives 1.
     */
    private void setPresentationFlag(int flag, boolean enabled) {
        int flags = entityData.get(PRESENTATION_FLAGS);
        entityData.set(PRESENTATION_FLAGS, enabled ? flags | flag : flags & ~flag);
    }

    /**
     * Returns the synced display stack rather than the cargo slot, so it is valid on the client.
     */
    public ItemStack displayedHeldItem(boolean offHand) {
        return entityData.get(offHand ? DISPLAY_OFF_HAND : DISPLAY_MAIN_HAND);
    }

    /**
     * Splits per-tick presentation work: the client animates caress, asks once for a model sync
     * and spawns damage smoke, and the server syncs display items, labels and hourly voices.
     */
    private void tickPresentation() {
        if (level().isClientSide()) {
            caressPose.tick();
            // At tick 2, and only when the client level resolves this id to this instance, the
            // client asks the server to resend model state.
            if (tickCount == 2 && level().getEntity(getId()) == this) {
                ShinColleNetwork.sendToServer(new ModelSyncRequestMessage(getId()));
            }
            // Damage smoke appears every 16 ticks while alive and when damage particles are
            // enabled in the visual config.
            if (isAlive() && tickCount % 16 == 0 && ShipVisualConfig.damageParticles()) {
                // The damage state picked from current and maximum health gives the particle count
                // and whether large smoke and flames are used.
                ShipDamageState damage = ShipDamageState.forHealth(getHealth(), getMaxHealth());
                for (int i = 0; i < damage.count; ++i) {
                    // Each offset lies within half the bounding box width around the ship, centred
                    // 0.7 blocks above its feet.
                    double x = (random.nextFloat() - 0.5) * getBbWidth();
                    double y = (random.nextFloat() - 0.5) * getBbWidth();
                    double z = (random.nextFloat() - 0.5) * getBbWidth();
                    level().addParticle(damage.largeSmoke ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                            getX() + x, getY() + 0.7 + y, getZ() + z, 0.0, damage.largeSmoke ? 0.0 : 0.05, 0.0);
                    if (damage.flames) {
                        // Flames reuse the same random offsets with x and z swapped.
                        level().addParticle(ParticleTypes.FLAME, getX() + z, getY() + 0.7 + y, getZ() + x, 0.0, 0.05, 0.0);
                    }
                }
            }
            return;
        }

        // Server-side mirroring of cargo slots 16 and 17 into the synced display items.
        syncDisplayItem(DISPLAY_MAIN_HAND, 16);
        syncDisplayItem(DISPLAY_OFF_HAND, 17);
        // Name labels refresh once a second, every 20 ticks.
        if (tickCount % 20 == 0) refreshNameLabels();

        long time = level().getDayTime();
        // A negative hour means the current day time carries no announcement; lastTimeAnnouncement
        // stops a repeat while the day time stays on the same value.
        int hour = ShipVoicePolicy.hourAt(time);
        if (hour >= 0 && time != lastTimeAnnouncement) {
            lastTimeAnnouncement = time;
            // The time is recorded even when no voice plays, so hostile ships or a disabled
            // setting do not keep retrying the same time.
            if (!(this instanceof Enemy) && isAlive() && timekeepingEnabled()
                    && ShipPresentationConfig.timekeeping()) {
                // The voice index is the hour offset by 10.
                ShipVoices.play(this, hour + 10);
            }
        }
    }

    /**
     * Copies the desired stack when it differs, so the synced value is never the cargo slot's own
     * stack object.
     */
    private void syncDisplayItem(EntityDataAccessor<ItemStack> key, int slot) {
        ItemStack desired = heldItemsVisible() ? cargo.getStackInSlot(slot) : ItemStack.EMPTY;
        if (!ItemStack.matches(entityData.get(key), desired)) {
            entityData.set(key, desired.copy());
        }
    }

    /**
     * The attributes compared against {@link #attributesSnapshot} each server tick; a mismatch
     * triggers a progression refresh.
     */
    private ShipAttributeSnapshot projectedAttributes;
    /**
     * Client-side countdown of the ranged attack pose.
     */
    private int clientRangedAttackPoseTicks;

    /**
     * Pushes the owner's name and the roster's names for this unit out to the clients.
     * A unit without an owner clears both labels; one whose owner is offline keeps them.
     */
    public void refreshNameLabels() {
        // Labels are written only on the server, where the owner lookup is meaningful.
        if (level().isClientSide()) {
            return;
        }
        Player owner = getOwnerPlayer();
        // An online owner refreshes both labels; an offline owner leaves the last labels in place.
        if (owner != null) {
            entityData.set(OWNER_LABEL, owner.getGameProfile().getName());
            // A missing admiral capability leaves roster null, which yields an empty unit label.
            AdmiralFleetRoster roster = AdmiralCapabilities.get(owner).map(data -> data.fleetRoster()).orElse(null);
            ArrayList<String> names = new ArrayList<>();
            if (roster != null) {
                // The roster has 9 fleets; every fleet holding this ship adds its name, so one
                // ship can show several lines.
                for (int i = 0; i < 9; i++) {
                    if (roster.slotOf(i, getUUID()).isPresent()) {
                        names.add(roster.name(i));
                    }
                }
            }
            entityData.set(UNIT_LABELS, String.join("\n", names));
        } else if (getOwnerUUID() == null) {
            entityData.set(OWNER_LABEL, "");
            entityData.set(UNIT_LABELS, "");
        }
    }

    /**
     * Hurt cries are spaced by a minimum interval plus a random jitter. Hostile units skip half
     * of them and use a longer jitter.
     */
    @Override
    protected void playHurtSound(DamageSource source) {
        // Hostile ships first drop half of their hurt cries at random.
        final boolean hostileVoice = this instanceof Enemy;
        if (hostileVoice && random.nextInt(2) != 0) {
            return;
        }
        if (tickCount < nextHurtVoiceTick) {
            return;
        }
        // The next cry may come 20 to 59 ticks later for hostile ships and 20 to 49 ticks later
        // for owned ones.
        nextHurtVoiceTick = tickCount + 20 + random.nextInt(hostileVoice ? 40 : 30);
        ShipVoices.play(this, 2);
    }

    /**
     * Order matters: equipment and cargo must exist before refreshProgressionAttributes reads
     * attributesSnapshot; equipment is still null while the superclass constructor runs, which is
     * why setMorale and aiStep check it.
     */
    protected PlayableShipEntity(EntityType<? extends PlayableShipEntity> type, Level level, ShipDefinition definition) {
        super(type, level, definition);
        equipment = new ShipEquipmentInventory(definition.equipmentSlots(), this::refreshEquipmentAttributes);
        cargo = new ShipCargoInventory();
        // The cargo refresh runs once the cargo inventory is assigned.
        logistics.refreshCargo();
        refreshProgressionAttributes(true);
        // Arm a hostile unit before its first tick.
        topUpHostileSupplies();
    }

    /**
     * Hostile units get the hostile goal set; all others get the owned-ship goal set.
     */
    @Override
    protected void registerGoals() {
        // Enemy ships take the hostile goal set and return early, so none of the owned goals below
        // are added to them.
        if (this instanceof Enemy) {
            // Hostile priorities put special attacks and aircraft defense first, then light
            // shells, then melee, with wandering and looking last.
            goalSelector.addGoal(1, new SpecialRangedAttackGoal(this));
            goalSelector.addGoal(1, new HostileAircraftDefenseGoal(this));
            goalSelector.addGoal(2, new LightRangedAttackGoal(this, 1.0));
            goalSelector.addGoal(3, new ShipMeleeAttackGoal(this, 1.15, true));
            goalSelector.addGoal(7, new UnownedRandomStrollGoal(this, 0.8));
            // Only the ground navigation opens doors, so enable it for the door goal below.
            if (getNavigation() instanceof GroundPathNavigation ground) {
                ground.setCanOpenDoors(true);
            }
            // Hostile door goals run at priority 21, below every combat and wander goal.
            goalSelector.addGoal(21, new OpenDoorGoal(this, true));
            goalSelector.addGoal(21, new OpenFenceGateGoal(this));
            goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F, 0.1F));
            goalSelector.addGoal(9, new RandomLookAroundGoal(this));
            // Retaliation on hurt excludes no attacker class; hostile ships then pick other ships
            // as targets at priority 2.
            targetSelector.addGoal(1, new HurtByTargetGoal(this, new Class[0]));
            targetSelector.addGoal(2, new HostileShipTargetGoal(this));
            return;
        }
        // Only the ground navigation opens doors, so enable it for the door goal below.
        if (getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
        }
        // Owned ships open doors and gates and collect items at priority 5, below combat and
        // movement orders.
        goalSelector.addGoal(5, new OpenDoorGoal(this, true));
        goalSelector.addGoal(5, new OpenFenceGateGoal(this));
        goalSelector.addGoal(5, new NearbyItemCollectionGoal(this));
        // Anti-air interception at priority 0 outranks every attack goal of an owned ship.
        goalSelector.addGoal(0, new AntiAirInterceptGoal(this));
        goalSelector.addGoal(1, new SpecialRangedAttackGoal(this));
        goalSelector.addGoal(2, new LightRangedAttackGoal(this, 1.0));
        goalSelector.addGoal(3, new ShipMeleeAttackGoal(this, 1.15, true));
        // Fleeing and following the owner take precedence over every other goal.
        goalSelector.addGoal(-3, new ShipFleeGoal(this));
        goalSelector.addGoal(-1, new FollowOwnerGoal(this, 1.1));
        // Waypoint patrol and position commands share priority 4, below every attack goal.
        goalSelector.addGoal(4, new WaypointPatrolGoal(this, 1.1));
        goalSelector.addGoal(4, new PositionCommandGoal(this, 1.1));
        goalSelector.addGoal(7, new UnownedRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(7, new OwnedRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 4.0F, 0.06F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        // Owned ships retaliate first and choose hostile targets on their own at priority 2.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, new Class[0]));
        targetSelector.addGoal(2, new AutonomousHostileTargetGoal(this));
    }

    /**
     * Refreshes the progression attributes when they no longer match the current snapshot,
     * then runs the per-tick work, most of it server-side.
     */
    @Override
    public void aiStep() {
        // The snapshot is recomputed and compared by value every server tick, so any change in
        // level, gear, morale, effects or formation re-projects the vanilla attributes before the
        // AI runs.
        if (!level().isClientSide() && equipment != null && !attributesSnapshot().equals(projectedAttributes)) {
            refreshProgressionAttributes(false);
        }
        // Registration runs before super.aiStep, so a newly loaded ship reaches the ship cache on
        // its first interval.
        tickShipRegistration();
        // Vanilla movement and goal ticking happen here, between the attribute refresh and the
        // rest of the per-tick work.
        super.aiStep();
        tickPresentation();
        if (!level().isClientSide()) {
            logistics.tick();
        }
        // Rigging runs on both sides: parts are placed everywhere and the hurt flash counts down
        // on the client.
        tickRigging();
        if (!level().isClientSide()) {
            // Hostile stat re-application and supply refills run only on the server.
            tickHostileStats();
        }
        if (!level().isClientSide()) {
            tickOrderedTarget();
            // Riding skills tick on the server only.
            RidingSkills.tick(this);
            tickGuardedEntity();
            tickSearchlight();
            ShipAiDebugLog.log(this);
            // A downed ship gets its own per-tick handling.
            if (downed) OriginalsHelper.downedTick(this);
            if (isCaptain()) CaptainHelper.tick(this);
            // The emote cooldown counts down to 0 and stays there.
            if (emoteCooldown > 0) {
                emoteCooldown--;
            }
        }
        // A riding player steers; the ship's own pathfinding stays idle.
        if (!level().isClientSide() && getControllingPassenger() instanceof Player) {
            getNavigation().stop();
        }
        if (!level().isClientSide() && repairGoddessImmunityTicks > 0) {
            // Repair goddess immunity lasts until this server countdown reaches 0; hurt refuses
            // most damage while it is above 0.
            repairGoddessImmunityTicks--;
        }
        // Server-only: decay the ranged-attack pose timer, broadcast via RANGED_ATTACK_POSE_TICKS.
        // The client keeps its own countdown as well.
        if (!level().isClientSide() && rangedAttackPoseTicks() > 0) {
            // The synced ranged pose counter drops by one per server tick, from 50 to 0.
            entityData.set(RANGED_ATTACK_POSE_TICKS, rangedAttackPoseTicks() - 1);
        }
        if (level().isClientSide() && clientRangedAttackPoseTicks > 0) {
            // The client counter started by entity event 91 decays in step with the server one.
            clientRangedAttackPoseTicks--;
        }
        // Same decay for the melee swing, broadcast via MELEE_ATTACK_POSE_TICKS.
        if (!level().isClientSide() && meleeAttackPoseTicks() > 0) {
            // The synced melee pose counter falls from 12 to 0 one per server tick.
            entityData.set(MELEE_ATTACK_POSE_TICKS, meleeAttackPoseTicks() - 1);
        }
        if (!level().isClientSide() && isAlive()) {
            // Expression, secondary emotion and the first owner snapshot are refreshed in this
            // order, so a secondary sync on a 64-tick boundary carries the primary emotion just
            // chosen.
            tickExpression();
            tickSecondaryEmotion();
            tickInitialOwnerEmotionSync();
        }
        // The food state decays every 256 ticks.
        if (!level().isClientSide() && isAlive() && tickCount % 256 == 0) {
            foodState = foodState.decay();
        }
        // The ring effect checks its own 128-tick period and side.
        tickDestroyerRingEffect();
        if (!level().isClientSide() && isAlive()) {
            // Upkeep handles fuel locks, repairs, rations, supply top-ups, morale and regeneration
            // on their own cadences.
            tickUpkeep();
            ShipEmoteReactions.idle(this);
            // Every 256 ticks an owned ship records itself in the ship cache.
            if (tickCount > 0 && (tickCount & 0xff) == 0 && getOwnerUUID() != null && level().getServer() != null) {
                ShipCache.get(level().getServer()).record(this);
            }
        }
        if (!level().isClientSide() && isAlive()) {
            // Fishing checks its conditions every tick because its countdown runs per tick.
            tickFishingTask();
        }
        // Cooking runs every 16 ticks.
        if (!level().isClientSide() && isAlive() && tickCount % 16 == 0) {
            tickCookingTask();
        }
        if (!level().isClientSide() && isAlive()) {
            // Mining also counts down per tick.
            tickMiningTask();
        }
        // Crafting runs every 8 ticks.
        if (!level().isClientSide() && isAlive() && tickCount % 8 == 0) {
            tickCraftingTask();
        }
    }

    /**
     * A ship with rigging gets two parts besides its body: a rigging box and a seat box.
     * Null for ships without rigging.
     */
    private final HimeRiggingPart[] himeParts = createHimeParts();

    /**
     * Current rigging hit points; set to {@link #riggingMaxHealth} at every summon.
     */
    private float riggingHealth;

    /**
     * The target the owner ordered this ship to attack.
     */
    private UUID orderedTargetId;

    /**
     * Ticks of grace after a rigging hit, during which further hits are ignored.
     */
    private int riggingInvulnerableTicks;

    /**
     * Client-only hurt flash for the rigging, decayed by {@link #tickRigging}.
     */
    private int riggingHurtFlashTicks;

    private static final double RIGGING_BOARD_DISTANCE_SQR = 16;

    private ServerBossEvent bossEvent;

    /**
     * Called from a field initializer after the superclass constructor; a ship whose definition
     * has no rigging gets null and stays a single-part entity.
     */
    private HimeRiggingPart[] createHimeParts() {
        HimeRigging rigging = himeRigging();
        if (rigging == null) {
            return null;
        }
        return new HimeRiggingPart[] {
            new HimeRiggingPart(this, HimeRiggingPart.Role.RIGGING, rigging.width(), rigging.height()),
            new HimeRiggingPart(this, HimeRiggingPart.Role.SEAT, getBbWidth(), getBbHeight())
        };
    }

    /**
     * A ship with rigging reports itself as multipart, which makes the game consult getParts.
     */
    @Override
    public boolean isMultipartEntity() {
        return himeParts != null;
    }

    /**
     * Returns the live array, whose entries placeHimeParts moves every tick.
     */
    @Override
    public PartEntity<?>[] getParts() {
        return himeParts;
    }

    /**
     * Parts take consecutive ids after the body, so a body with id 100 gets parts 101 and 102.
     */
    @Override
    public void setId(int id) {
        super.setId(id);
        if (himeParts != null) {
            for (int i = 0; i < himeParts.length; i++) {
                himeParts[i].setId(id + i + 1);
            }
        }
    }

    /**
     * While the rigging is present clicks are meant to land on the parts rather than the body, so
     * the body stops being pickable.
     */
    @Override
    public boolean isPickable() {
        // While the rigging is present, the body itself is not picked.
        return super.isPickable() && !seatedOnHimeMount();
    }

    /**
     * Reads the synced rigging flag, so the answer is valid on both sides.
     */
    @Override
    public boolean seatedOnHimeMount() {
        return entityData.get(RIGGING_PRESENT);
    }

    /**
     * All four must hold: the ship has rigging, it is alive, the rigging is visible in the display
     * state and it has fuel.
     */
    public boolean canSummonRigging() {
        return himeRigging() != null && isAlive() && isRiggingVisible() && !noFuel;
    }

    /**
     * Current rigging health; only meaningful while the rigging is present, and saved as 0
     * otherwise.
     */
    public float riggingHealth() {
        return riggingHealth;
    }

    /**
     * Half of the body's maximum health, so a ship with 200 maximum health gets 100 rigging
     * health.
     */
    public float riggingMaxHealth() {
        return getMaxHealth() * 0.5F;
    }

    /**
     * Same accuracy, evasion and anti-air as the body, with defense halved, for example 0.4
     * becoming 0.2.
     */
    public CombatStats riggingCombatStats() {
        CombatStats stats = combatStats();
        return new CombatStats(
                stats.accuracy(),
                stats.evasion(),
                stats.defense() * 0.5,
                stats.antiAir());
    }

    /**
     * A fresh summon always restores full rigging health and clears the grace period.
     */
    public void summonRigging() {
        // Fresh deployment: full rigging HP again.
        riggingHealth = riggingMaxHealth();
        riggingInvulnerableTicks = 0;
        entityData.set(RIGGING_PRESENT, true);
    }

    /**
     * Clearing the flag syncs the dismissal; riders are dropped only on the server.
     */
    public void dismissRigging() {
        entityData.set(RIGGING_PRESENT, false);
        if (!level().isClientSide()) {
            // Riding players are dropped together with the rigging.
            getPassengers().stream()
                    .filter(Player.class::isInstance)
                    .toList()
                    .forEach(Entity::stopRiding);
        }
    }

    /**
     * An empty-hand, non-sneaking click by a player who is not riding boards the present rigging
     * when close enough; every other click falls through to the ordinary interaction.
     */
    public InteractionResult interactRigging(Player player, InteractionHand hand) {
        // Off-hand clicks never board.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Only an empty main hand, no sneaking and not already riding anything can board; all
        // other clicks go to the normal interaction.
        if (!player.isShiftKeyDown() && player.getItemInHand(hand).isEmpty() && !player.isPassenger()) {
            // The client answers success at once and leaves the decision to the server.
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            UUID owner = getOwnerUUID();
            // Boarding needs a present rigging, an owned ship, a player who is not banned, a
            // squared distance under 16 (4 blocks) and a successful startRiding.
            if (seatedOnHimeMount() && owner != null
                    && !TeamRelations.isBanned(this, player)
                    && distanceToSqr(player) < RIGGING_BOARD_DISTANCE_SQR
                    && player.startRiding(this)) {
                return InteractionResult.SUCCESS;
            }
            // A failed boarding falls back to the ordinary right-click handling.
            return interact(player, hand);
        }
        return interact(player, hand);
    }

    /**
     * Non-players and ships without rigging use the vanilla rule; players may mount only while the
     * rigging is present.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (himeRigging() == null || !(passenger instanceof Player)) {
            return super.canAddPassenger(passenger);
        }
        return seatedOnHimeMount();
    }

    /**
     * Riders on a ship without rigging, non-player riders and entities not yet counted as
     * passengers use the vanilla seat position.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        HimeRigging rigging = himeRigging();
        if (rigging == null || !(passenger instanceof Player) || !hasPassenger(passenger)) {
            super.positionRider(passenger, move);
            return;
        }
        // The rigging's rider offsets are rotated by the body yaw: at yaw 0 right equals riderLeft
        // and forward equals riderForward, and at 90 degrees right becomes minus riderForward and
        // forward becomes riderLeft.
        float radians = yBodyRot * (float) (Math.PI / 180.0);
        float sin = Mth.sin(radians);
        float cos = Mth.cos(radians);
        double right = -sin * rigging.riderForward() + cos * rigging.riderLeft();
        double forward = cos * rigging.riderForward() + sin * rigging.riderLeft();
        move.accept(passenger,
                getX() + right,
                getY() + rigging.riderUp() + legacyRiderOffset(passenger),
                getZ() + forward);
    }

    /**
     * True only when the controlling passenger is a player, which for a rigged ship means the
     * owner.
     */
    public boolean riddenByPlayer() {
        return getControllingPassenger() instanceof Player;
    }

    /**
     * With the rigging present only a passenger whose UUID matches the owner controls the ship;
     * other riders just sit, and an unowned ship has no controller.
     */
    @Override
    public LivingEntity getControllingPassenger() {
        if (himeRigging() == null || !seatedOnHimeMount()) {
            return super.getControllingPassenger();
        }
        // Only the owner steers the rigging.
        UUID owner = getOwnerUUID();
        for (Entity passenger : getPassengers()) {
            if (passenger instanceof Player rider && owner != null && owner.equals(rider.getUUID())) {
                return rider;
            }
        }
        return null;
    }

    /**
     * The ship turns with the rider's view. On the client, with the rigging present, the rider's
     * input is applied directly.
     */
    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        // After the vanilla ridden tick the ship's yaw, old yaw, body and head rotation all snap
        // to the rider's head yaw.
        super.tickRidden(rider, input);
        setYRot(rider.getYHeadRot());
        yRotO = getYRot();
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        // The client applies the rider's keys itself while the rigging is present; the server only
        // takes the rotation.
        if (level().isClientSide() && seatedOnHimeMount()) {
            applyRiderInput(rider, ClientRideInput.jumping(rider));
            return;
        }
    }

    /**
     * Turns the rider's movement keys and view direction into the ship's motion.
     */
    public void applyRiderInput(Player rider, boolean jumping) {
        // Speed comes from the movement speed attribute, so formation and level changes also
        // change riding speed.
        float speed = (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
        float yaw = rider.getYHeadRot() * (float) (Math.PI / 180.0);
        float pitch = rider.getXRot() * (float) (Math.PI / 180.0);
        // Forward and sideways unit vectors are built from the rider's head yaw and scaled by the
        // ship's speed.
        double forwardX = -Mth.sin(yaw) * speed;
        double forwardZ = Mth.cos(yaw) * speed;
        double leftX = Mth.cos(yaw) * speed;
        double leftZ = Mth.sin(yaw) * speed;
        Vec3 motion = getDeltaMovement();
        double mx = motion.x;
        double my = motion.y;
        double mz = motion.z;
        // Ground, water and lava all count as grounded for control and climbing.
        boolean grounded = onGround() || isInWater() || isInLava();
        // Sideways control is much weaker in the air.
        float side = grounded ? 0.25F : 0.03125F;
        // Only the sign of the rider's forward and strafe input is used, so analog strength does
        // not matter.
        int forward = (int) Math.signum(rider.zza);
        int left = (int) Math.signum(rider.xxa);
        if (jumping && grounded) {
            // On ground a jump lifts vertical speed to at least the jump power.
            if (onGround()) {
                my = Math.max(my, getJumpPower());
            }
            if (isInWater() || isInLava()) {
                // In a liquid a jump adds a tenth of the speed per tick, capped at 1.0.
                my = Math.min(1.0, my + speed * 0.1F);
            }
        }
        if (forward != 0) {
            // Forward motion approaches its target in quarter steps; at speed 0.3 the first tick
            // from rest adds 0.075.
            mx = approach(mx, forward * forwardX, 0.25F);
            mz = approach(mz, forward * forwardZ, 0.25F);
            // A steep view while driving on ground or in liquid climbs or dives.
            if (grounded && Math.abs(pitch) > 1.0F) {
                // Looking down while moving forward, or up while moving backward, sinks by 0.1;
                // the other pairings rise by 0.1, and the result stays within half the speed
                // either way.
                double dive = (pitch > 0 ? 1 : 0) == (forward > 0 ? 1 : 0) ? -0.1 : 0.1;
                my = Mth.clamp(my + dive, -speed * 0.5, speed * 0.5);
            }
        }
        if (left != 0) {
            // Strafing uses the weaker side factor, 0.25 when grounded and 0.03125 in the air.
            mx = approach(mx, left * leftX, side);
            mz = approach(mz, left * leftZ, side);
        }
        if (grounded && horizontalCollision) {
            // Pushing into a wall while grounded adds 0.4 upward speed so the ship climbs over it.
            my += 0.4;
        }
        setDeltaMovement(mx, my, mz);
    }

    /**
     * Adds a step toward the target and clamps to the target once its magnitude is passed; from
     * 0.2 with target 0.3 and step 0.25 the next value 0.275 is kept, and 0.35 would be cut to
     * 0.3.
     */
    private static double approach(double current, double target, float step) {
        double next = current + target * step;
        return Math.abs(next) > Math.abs(target) ? target : next;
    }

    /**
     * Vanilla ridden movement receives no input because applyRiderInput sets the motion directly.
     */
    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        return Vec3.ZERO;
    }

    /**
     * Zero ridden speed keeps vanilla from adding its own movement on top of applyRiderInput.
     */
    @Override
    protected float getRiddenSpeed(Player rider) {
        return 0;
    }

    /**
     * The owner opening their own unit gets the unit's inventory; everyone else gets nothing.
     */
    @Override
    public void openCustomInventoryScreen(Player player) {
        // Only the owning player, on the server, opens the menu; anyone else gets no screen.
        UUID owner = getOwnerUUID();
        if (player instanceof ServerPlayer serverPlayer && owner != null && owner.equals(player.getUUID())) {
            // The entity id is written into the open-menu buffer so the client-side menu can find
            // this ship.
            serverPlayer.openMenu(this, (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeVarInt(getId()));
        }
    }

    /**
     * Places the rigging parts, counts down the rigging timers, dismisses rigging that can no
     * longer be kept, and summons it again every 128 ticks when possible.
     */
    private void tickRigging() {
        // Ships without rigging skip all rigging work.
        if (himeParts == null) {
            return;
        }
        // Parts are placed on both sides so collision and picking match what is drawn.
        placeHimeParts();
        if (level().isClientSide()) {
            // The hit flash is counted down client-side only.
            if (riggingHurtFlashTicks > 0) {
                riggingHurtFlashTicks--;
            }
            return;
        }
        // The hit grace period counts down on the server even when the ship is dead.
        if (riggingInvulnerableTicks > 0) {
            riggingInvulnerableTicks--;
        }
        if (!isAlive()) {
            return;
        }
        if (seatedOnHimeMount()) {
            // A present rigging that can no longer be kept is dismissed, for example after fuel
            // runs out or the rigging is hidden.
            if (!canSummonRigging()) {
                dismissRigging();
            } else if (riggingHealth > riggingMaxHealth()) {
                // The maximum can drop; current health must follow.
                riggingHealth = riggingMaxHealth();
            }
        } else if (tickCount >= 128 && tickCount % 128 == 0 && canSummonRigging()) {
            summonRigging();
        }
    }

    /**
     * Resizes both parts from the rigging and body sizes, then moves them while setting their
     * previous positions to where they were, so clients interpolate between the old and new spots.
     */
    private void placeHimeParts() {
        // Keep the part sizes in step with the rigging and the body.
        himeParts[0].resize(himeRigging().width(), himeRigging().height());
        himeParts[1].resize(getBbWidth(), getBbHeight());
        Vec3 seat = himeSeatOffset(yBodyRot);
        for (int i = 0; i < himeParts.length; i++) {
            // Part 0, the rigging box, sits at the body position and part 1, the seat, at the
            // yaw-rotated seat offset.
            Vec3 at = i == 0 ? position() : position().add(seat);
            HimeRiggingPart part = himeParts[i];
            part.xo = part.getX(); part.yo = part.getY(); part.zo = part.getZ();
            part.xOld = part.getX(); part.yOld = part.getY(); part.zOld = part.getZ();
            part.setPos(at);
        }
    }

    /**
     * Lets the present rigging absorb a hit. Returns whether it did.
     */
    boolean hurtRigging(DamageSource source, float amount) {
        // Only the server counts rigging hits, and only while the rigging is present and outside
        // its 10-tick grace period.
        if (level().isClientSide() || !seatedOnHimeMount() || riggingInvulnerableTicks > 0) {
            return false;
        }
        // Environmental damage goes to the hull, not the rigging.
        if (source.is(DamageTypes.FALL)
                || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.STARVE)) {
            return false;
        }
        // Falling out of the world removes the rigging and returns false, so hurt can rescue the
        // ship.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            dismissRigging();
            return false;
        }
        // Only attacks by another entity that may hurt this ship reach the rigging.
        if (source.getEntity() == null
                || source.getEntity() == this
                || refusesPlayerDamage(source)) {
            return false;
        }
        if (amount <= 0.0F) {
            return false;
        }
        // After a counted hit further rigging hits are ignored for 10 ticks.
        riggingInvulnerableTicks = 10;
        // Every hit costs at least one point.
        riggingHealth -= Math.max(1.0F, amount);
        // Event 90 makes clients start the 10-tick rigging hurt flash.
        level().broadcastEntityEvent(this, (byte) 90);
        playSound(SoundEvents.GENERIC_HURT, 1.0F, 1.0F);
        // Health at or below zero is clamped to 0, the rigging is dismissed and a poof of 20
        // particles plus a death sound mark its loss.
        if (riggingHealth <= 0.0F) {
            riggingHealth = 0.0F;
            dismissRigging();
            if (level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.POOF,
                    getX(), getY() + himeRigging().height() * 0.5, getZ(),
                    20,
                    himeRigging().width() * 0.5, himeRigging().height() * 0.3, himeRigging().width() * 0.5,
                    0.02);
            }
            playSound(SoundEvents.GENERIC_DEATH, 1.0F, 1.0F);
        }
        return true;
    }

    /**
     * Tick of the last attack given or taken; starting at -1000 keeps inCombat false at spawn,
     * since 0 minus -1000 is 1000, above 128.
     */
    private int combatTick = -1000;

    /**
     * Events 91 and 90 are consumed here; every other event id goes to the superclass.
     */
    public void handleEntityEvent(byte id) {
        // 91: ranged attack pose started, 90: rigging hurt flash
        if (id == 91) {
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

    /**
     * The rigging also flashes through the death animation.
     */
    public boolean riggingHurtFlash() {
        return riggingHurtFlashTicks > 0 || deathTime > 0;
    }

    /**
     * Server-side damage pipeline: environment filters, void rescue, magic, invulnerability
     * bypass, owner hits, immunity and player checks, dodge, defense, ship-versus-ship and minimum
     * rules, the repair goddess, then morale and the vanilla hurt.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide()) return super.hurt(source, amount);
        boolean hostile = this instanceof Enemy;

        // Suffocation, starvation, cactus and fall damage never hurt a ship.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.STARVE)
                || source.is(DamageTypes.CACTUS) || source.is(DamageTypes.FALL)
        ) {
            return false;
        }
        // Void damage never kills: rescueFromVoid moves an owned ship to the surface or discards a
        // hostile one.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) { rescueFromVoid(); return false; }

        // Magic and dragon breath skip immunity, dodge and defense; they are only filtered by
        // magicIsTooWeak against maximum health and scaled for hostile health caps.
        if (bypassesRepairGoddess(source)) {
            if (ShipDamageRules.magicIsTooWeak(amount, getMaxHealth())) return false;
            return hurtWithLegacyFace(source, amount * hostileDamageScale());
        }
        // Damage tagged as bypassing invulnerability goes straight to the vanilla path, without
        // the face change.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);

        Entity attacker = source.getEntity();
        // An owner's hit on an owned ship is applied unreduced, even during repair goddess
        // immunity, and makes the ship stand up.
        if (!hostile && attacker instanceof Player player
                && player.getUUID().equals(getOwnerUUID())) {
            setOrderedToWait(false);
            return hurtWithLegacyFace(source, amount);
        }
        // While immune after the repair goddess, every hit reaching this point is refused.
        if (repairGoddessImmunityTicks > 0) return false;
        // Remaining damage without an attacking entity, such as fire or drowning, is ignored.
        if (attacker == null) return false;
        // A ship that hurts itself takes nothing but stops waiting.
        if (attacker == this) { setOrderedToWait(false); return false; }
        if (refusesPlayerDamage(source)) return false;

        // One hit in ten re-rolls the sensitive body part.
        if (random.nextInt(10) == 0) randomizeSensitiveBody();

        // Hits delivered by a LightShellEntity or TypedCombatProjectileEntity skip the dodge roll
        // and defense reduction in this method.
        boolean resolvedNavalProjectile = source.getDirectEntity() instanceof LightShellEntity
                || source.getDirectEntity() instanceof TypedCombatProjectileEntity;
        if (!resolvedNavalProjectile && rollDodge(attacker)) {
            CombatFeedback.spawn(this, CombatText.DODGE);
            return false;
        }

        // Other hits are reduced by the defense stat with a random roll.
        float reducedAmount = resolvedNavalProjectile ? amount
                : ShipDamageRules.reduceByDefense(amount, (float) combatStats().defense(),
                        random.nextFloat());
        // A hit from an owned ship is scaled by the configured ship-versus-ship percentage,
        // whatever the target's owner.
        if (attacker instanceof PlayableShipEntity shooter && shooter.getOwnerUUID() != null) {
            reducedAmount = ShipDamageRules.shipVersusShip(reducedAmount,
                    ShipTeamConfig.shipVersusShipDamagePercent());
        }
        // The minimum damage rule is applied before the hostile scale, so a hostile with a capped
        // health bar takes proportionally less.
        reducedAmount = ShipDamageRules.minimumDamage(reducedAmount) * hostileDamageScale();

        if (!hostile) setOrderedToWait(false);
        // A hit that would leave at most 1 health uses one repair goddess from cargo: with 10
        // health a hit of 9.5 qualifies, since 9.5 is at least 9.
        if (reducedAmount >= getHealth() - 1.0F
                && RepairGoddessTransaction.consumeOne(cargo)) {
            setHealth(getMaxHealth());
            // The rescue restores full health and grants 120 ticks of immunity.
            repairGoddessImmunityTicks = 2 * 60;
            // Event 35 is not consumed here, so handleEntityEvent passes it to the superclass.
            level().broadcastEntityEvent(this, (byte) 35);
            return false;
        }

        // A hit that lands marks combat, which keeps inCombat true for the next 128 ticks.
        combatTick = tickCount;
        // Owned ships lose 5 morale per landed hit.
        if (!hostile) addMorale(-5);

        ShipEmoteReactions.damaged(this, source.getDirectEntity());
        return hurtWithLegacyFace(source, reducedAmount);
    }

    /**
     * Every damage path that reaches the vanilla hurt through here first switches the face to a
     * stare.
     */
    private boolean hurtWithLegacyFace(DamageSource source, float amount) {
        startExpression(ShipExpressionState.STARE);
        return super.hurt(source, amount);
    }

    /**
     * The dodge chance uses the base dodge, the squared distance to the attacker and the
     * invisibility level of the ship definition; a chance of 0 never dodges.
     */
    private boolean rollDodge(Entity attacker) {
        float chance = ShipDamageRules.dodgeChance(legacyBaseDodge(), distanceToSqr(attacker),
                ShipDamageRules.invisibleLevel(definition().id()));
        return chance > 0.0F && random.nextFloat() <= chance;
    }

    /**
     * Base dodge as it would apply at distance 0 with no invisibility.
     */
    public float legacyBaseDodge() {
        float base = (float) attributesSnapshot().dodge();
        return ShipDamageRules.dodgeChance(base, 0.0, 0.0F);
    }

    /**
     * Offered to projectile code: rolls the same dodge and shows the dodge text on success; a null
     * attacker never dodges.
     */
    public boolean dodgeNavalProjectile(Entity attacker) {
        if (attacker != null && rollDodge(attacker)) {
            CombatFeedback.spawn(this, CombatText.DODGE);
            return true;
        }
        return false;
    }

    /**
     * Hostile ships are discarded; owned ships stop waiting and riding and are placed on the
     * surface of their column.
     */
    private void rescueFromVoid() {
        if (this instanceof Enemy) { discard(); return; }
        setOrderedToWait(false);
        stopRiding();
        // The surface height of the column is used; a column at or below the minimum build height
        // falls back to sea level, one block above.
        int y = level().getHeight(Heightmap.Types.WORLD_SURFACE, getBlockX(), getBlockZ());
        if (y <= level().getMinBuildHeight()) y = level().getSeaLevel();
        teleportTo(getX(), y + 1.0, getZ());
        setDeltaMovement(Vec3.ZERO);
        // Fall distance is cleared so the teleport does not cause fall damage.
        fallDistance = 0.0F;
    }

    /**
     * With friendly fire enabled no player is refused; otherwise every player except the owner is,
     * and an unowned ship refuses all players.
     */
    private boolean refusesPlayerDamage(DamageSource source) {
        if (ShipTeamConfig.friendlyFire()) return false;
        UUID owner = getOwnerUUID();
        return source.getEntity() instanceof Player player
                && (owner == null || !owner.equals(player.getUUID()));
    }

    /**
     * Only hostile ships despawn, and only by age: bosses and minions each have a configured tick
     * limit, and -1 disables despawning.
     */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        if (!(this instanceof Enemy)) return false;
        int limit = isBoss() ? ShipLifecycleConfig.despawnBossTicks()
                : ShipLifecycleConfig.despawnMinionTicks();
        return limit > -1 && tickCount > limit;
    }

    /**
     * Maps ship definition ids to boss bar colours, with white for every other id.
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
     * The bar exists only for bosses on the server and is built on first request, adding every
     * player then within 128 blocks.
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

    /**
     * The boss bar tracks health as a fraction clamped to 0..1, for example 50 of 200 as 0.25.
     */
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerBossEvent event = bossEvent();
        if (event != null) {
            event.setProgress(Math.max(0.0F, Math.min(1.0F, getHealth() / getMaxHealth())));
        }
    }

    /**
     * Players who start tracking the ship join the bar; bossEvent builds the bar if needed.
     */
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        ServerBossEvent event = bossEvent();
        if (event != null) event.addPlayer(player);
    }

    /**
     * Players are removed only from an existing bar, so tracking stops never create one.
     */
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        if (bossEvent != null) bossEvent.removePlayer(player);
    }

    /**
     * A renamed boss updates the bar title.
     */
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        if (bossEvent != null) bossEvent.setName(getDisplayName());
    }

    /**
     * The fishing bobber is discarded and loaded chunks released before removal; afterwards every
     * player leaves the boss bar.
     */
    public void remove(RemovalReason reason) {
        if (fishingHook != null) fishingHook.discard();
        fishingHook = null;
        logistics.releaseChunks();
        super.remove(reason);
        if (bossEvent != null) bossEvent.removeAllPlayers();
    }

    /**
     * Chunks are released and an online owner's roster drops this ship before the vanilla death;
     * an offline owner's roster keeps it.
     */
    public void die(DamageSource source) {
        logistics.releaseChunks();
        UUID ownerId = getOwnerUUID();
        if (!level().isClientSide() && ownerId != null
                && level().getPlayerByUUID(ownerId) instanceof ServerPlayer owner) {
            AdmiralCapabilities.get(owner).ifPresent(admiral ->
                    admiral.fleetRoster().clear(getUUID()));
        }
        // An unowned original starts its hall lookup as it sinks.
        if (!(this instanceof Enemy)) OriginalsHelper.onFalling(this);
        super.die(source);
    }

    /**
     * Replaces the vanilla death timer: clients draw two large smoke puffs every 4 ticks, and the
     * server removes the ship once the configured death time is reached.
     */
    protected void tickDeath() {
        deathTime++;
        if (level().isClientSide()) {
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
        // The removal check keeps a ship from being removed twice.
        if (deathTime >= deathTicks && !isRemoved()) {
            // Sunk, an unowned original is sent to its faction's hall instead of leaving an egg.
            if (!(this instanceof Enemy) && OriginalsHelper.toCapsule(this)) { discard(); return; }
            // The egg and event 60 happen only on the exact tick the death time is reached.
            if (deathTime == deathTicks) {
                dropDeathEgg();
                level().broadcastEntityEvent(this, (byte) 60);
            }
            remove(RemovalReason.KILLED);
        }
    }

    /**
     * At most one egg per ship; hostile eggs respect the mob loot game rule, owned eggs do not.
     */
    private void dropDeathEgg() {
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
     * Only these keys of the full save travel inside an egg; everything else comes from the
     * freshly created ship when applyEggData merges them.
     */
    private static final String[] EGG_KEYS = {
            "Owner", "Married", "Equipment", "Cargo", "Modernization", "WorkMode",
            "ModelDisplayState", "AutoCollection", "RingEffect", "PVPFirst",
            "AA", "ASM", "AutoCR", "AutoPump", "PresentationFlags",
            "OwnerLabel", "UnitLabels", "BehaviorSettings", "TaskSide"
    };
    /**
     * Guards dropDeathEgg against a second drop.
     */
    private boolean eggDropped;
    /**
     * Squared 6-block radius, equal to the 36 tickMiningTask compares against.
     */
    private static final double MINING_ROAM_RADIUS_SQUARED = 36.0;
    /**
     * Default auto-ration level, matching the field default and the load fallback.
     */
    public static final int DEFAULT_RATION_LEVEL = 3;

    /**
     * Saves the full state, keeps only the egg keys, then stores the level minus one when
     * punished, never below 1: level 50 gives 49, level 1 stays 1.
     */
    public CompoundTag captureEggData(boolean punish) {
        CompoundTag full = new CompoundTag();
        addAdditionalSaveData(full);
        CompoundTag data = new CompoundTag();
        for (String key : EGG_KEYS) {
            if (full.contains(key)) data.put(key, full.get(key).copy());
        }
        data.putInt("ShipLevel", Math.max(1, getShipLevel() - (punish ? 1 : 0)));
        // A custom name is stored as component JSON.
        if (hasCustomName()) {
            data.putString("ShipCustomName",
                    Component.Serializer.toJson(getCustomName(), registryAccess()));
        }
        // The owner name comes from the online player, else the server profile cache, and is left
        // out when neither knows it.
        UUID owner = getOwnerUUID();
        if (owner != null) {
            String name = "";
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

    /**
     * Overlays the egg keys on this ship's own save and reads the whole tag back, so every key
     * absent from the egg keeps this ship's current value.
     */
    public void applyEggData(CompoundTag data) {
        CompoundTag merged = new CompoundTag();
        addAdditionalSaveData(merged);
        for (String key : EGG_KEYS) {
            if (data.contains(key)) merged.put(key, data.get(key).copy());
        }
        // The egg's level replaces the merged level.
        if (data.contains("ShipLevel")) merged.putInt("ShipLevel", data.getInt("ShipLevel"));
        readAdditionalSaveData(merged);
        String name = data.getString("ShipCustomName");
        if (!name.isEmpty()) {
            setCustomName(Component.Serializer.fromJson(name, registryAccess()));
        }
        // A hatched ship always starts at full health.
        setHealth(getMaxHealth());
    }

    /**
     * Magic and dragon breath go through the separate path in hurt.
     */
    private static boolean bypassesRepairGoddess(DamageSource source) {
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.DRAGON_BREATH);
    }

    /**
     * Remaining immunity ticks after a repair goddess rescue.
     */
    public int repairGoddessImmunityTicks() {
        return repairGoddessImmunityTicks;
    }

    /**
     * Defaults every synced value; the instanceof checks are safe here because the runtime class
     * is fixed before this is called.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(RIGGING_PRESENT, false);
        builder.define(COMMAND_POSITION, Optional.empty());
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
        // PvP priority defaults on for owned ships and off for hostile ones.
        builder.define(PVP_PRIORITY, !(this instanceof Enemy));
        builder.define(ANTI_AIR, false);
        builder.define(ANTI_SUB, false);
        // New ships start at 3100 morale.
        builder.define(MORALE, 3100);
        builder.define(MODERNIZATION, 0L);
        builder.define(TASK_SETTINGS, ShipTaskSettings.DEFAULT.packed());
        builder.define(WORK_MODE, ShipWorkMode.NONE.ordinal());
        builder.define(RANGED_ATTACK_POSE_TICKS, 0);
        builder.define(MELEE_ATTACK_POSE_TICKS, 0);
        // Display state 1 is the default model display state.
        builder.define(MODEL_DISPLAY_STATE, 1);
        builder.define(CRANE_STATE, 0);
        // Presentation flags start at 3, with timekeeping and held items both on.
        builder.define(PRESENTATION_FLAGS, 3);
        builder.define(BEHAVIOR_SETTINGS, defaultBehaviorSettings().packed());
        builder.define(DISPLAY_MAIN_HAND, ItemStack.EMPTY);
        builder.define(DISPLAY_OFF_HAND, ItemStack.EMPTY);
        builder.define(OWNER_LABEL, "");
        builder.define(UNIT_LABELS, "");
    }

    /**
     * Auto-ration level, clamped to 1..5 by setAutoRationLevel; level 5 turns automatic eating off
     * in tickUpkeep.
     */
    private int autoRationLevel = 3;
    /**
     * Kill count, saturating at Integer.MAX_VALUE in awardKillScore.
     */
    private int kills;

    /**
     * Dispatch order matters: downed, guide, pointer staff, hostile, claim, non-owner, then held
     * items for the owner, and finally sneak to open the menu or a plain click to toggle waiting.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client always reports success, and on the server an off-hand click returns CONSUME,
        // so only the main hand reaches the logic below.
        if (level().isClientSide() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // A downed ship is only picked up.
        if (downed) { OriginalsHelper.carry(this, player); return InteractionResult.SUCCESS; }
        // The story guide only talks.
        if (StoryHelper.isGuide(this)) { if (player instanceof ServerPlayer sp) StoryHelper.guideClicked(sp, this); return InteractionResult.SUCCESS; }
        UUID owner = getOwnerUUID();
        // The pointer staff is consumed without effect here.
        if (player.getItemInHand(hand).is(ModItems.POINTER_STAFF.get())) {
            return InteractionResult.CONSUME;
        }
        // Hostile ships ignore all other interaction.
        if (this instanceof Enemy) {
            return InteractionResult.PASS;
        }
        // An unowned ship is claimed by whoever clicks it first.
        if (owner == null) {
            setOwnerUUID(player.getUUID());
            player.displayClientMessage(Component.translatable("message.shincolle.ship.claim", getDisplayName()), true);
            return InteractionResult.SUCCESS;
        }
        if (!owner.equals(player.getUUID())) {
            // A non-owner may only dismantle, and only when sneaking with permission level 2 and a
            // dismantle hammer; everyone else gets a not-owner message.
            if (player.isShiftKeyDown()
                    && player.hasPermissions(2)
                    && player.getItemInHand(hand).is(ModItems.DISMANTLE_HAMMER.get())
                    && player instanceof ServerPlayer operator) {
                return ShipDismantling.execute(this, operator, player.getItemInHand(hand))
                        ? InteractionResult.SUCCESS
                        : InteractionResult.FAIL;
            }
            player.displayClientMessage(Component.translatable("message.shincolle.ship.not_owner", getDisplayName()), true);
            return InteractionResult.CONSUME;
        }
        ItemStack heldItem = player.getItemInHand(hand);
        if (heldItem.is(ModItems.MODERNIZATION_TOOLKIT.get())) {
            ShipModernization modernization = modernization();
            // A random axis is upgraded; an empty result means every axis is at maximum and the
            // toolkit is kept.
            Optional<ShipModernization.Axis> upgraded = modernization.upgradeRandom(getRandom());
            if (upgraded.isEmpty()) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.modernization_max", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            // Writing the modernization back syncs it and refreshes attributes.
            setModernization(modernization);
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            player.displayClientMessage(
                    Component.translatable(
                            "message.shincolle.ship.modernized",
                            getDisplayName(),
                            Component.translatable(modernizationAxisTranslationKey(upgraded.get())),
                            modernization.level(upgraded.get()),
                            ShipModernization.maximumLevel()),
                    true);
            return InteractionResult.SUCCESS;
        }
        if (heldItem.is(ModItems.TARGET_WRENCH.get()) && player instanceof ServerPlayer serverPlayer) {
            // The wrench hands over a selected waypoint owned by the player; with none, a running
            // patrol is stopped, and otherwise the player is told to select one.
            Optional<BlockPos> selected = TargetWrenchItem.consumeSelectedOwnedWaypoint(
                    heldItem,
                    serverPlayer.serverLevel(),
                    player.getUUID());
            if (selected.isPresent()) {
                startWaypointPatrol(selected.get());
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.waypoint_started", getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
            if (hasWaypointPatrol()) {
                stopWaypointPatrol();
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.waypoint_stopped", getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
            player.displayClientMessage(Component.translatable("message.shincolle.ship.waypoint_select_first"), true);
            return InteractionResult.CONSUME;
        }
        if (heldItem.is(ModItems.FLEET_COMMAND.get()) && player instanceof ServerPlayer serverPlayer) {
            return FleetCommandItem.interactWithShip(serverPlayer, this);
        }
        // Marriage needs sneaking, an unmarried ship at level 100 or above and an admiral
        // capability; it sets morale to 16000 and consumes the ring outside creative mode.
        if (heldItem.is(ModItems.MARRIAGE_RING.get()) && player.isShiftKeyDown()) {
            if (isMarried()) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.already_married", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            if (getShipLevel() < 100) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.shincolle.ship.marriage_level_required",
                                getDisplayName(),
                                100),
                        true);
                return InteractionResult.CONSUME;
            }
            AdmiralData admiralData = AdmiralCapabilities.get(player).orElse(null);
            if (admiralData == null) {
                return InteractionResult.FAIL;
            }
            setMarried(true);
            ShipVoices.play(this, 4);
            setMorale(16_000);
            startExpression(ShipExpressionState.SHY);
            admiralData.registerMarriage();
            if (level() instanceof ServerLevel serverLevel) {
                MarriageVisualFeedback.emit(serverLevel, this);
            }
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            player.displayClientMessage(
                    Component.translatable("message.shincolle.ship.married", getDisplayName()),
                    true);
            return InteractionResult.SUCCESS;
        }
        // The owner may dismantle by sneaking with the hammer.
        if (heldItem.is(ModItems.DISMANTLE_HAMMER.get())
                && player.isShiftKeyDown()
                && player instanceof ServerPlayer serverPlayer) {
            if (ShipDismantling.execute(this, serverPlayer, heldItem)) {
                player.displayClientMessage(Component.translatable("message.shincolle.ship.dismantled", getName()), true);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.FAIL;
        }
        if (heldItem.is(ModItems.TRAINING_BOOK.get())) {
            TrainingBookTransaction.Result result = TrainingBookTransaction.train(this, player, heldItem);
            // Any result other than success is reported as the training cap.
            if (result == TrainingBookTransaction.Result.SUCCESS) {
                player.displayClientMessage(Component.translatable(
                        "message.shincolle.ship.trained",
                        getDisplayName(),
                        getShipLevel()), true);
                return InteractionResult.SUCCESS;
            }
            player.displayClientMessage(Component.translatable(
                    "message.shincolle.ship.training_cap",
                    getDisplayName(),
                    getShipLevel()), true);
            return InteractionResult.CONSUME;
        }
        if (heldItem.getItem() instanceof ShipEquipmentItem) {
            Component equipmentName = heldItem.getHoverName();
            // If no slot accepts the item, the click falls through to the later branches.
            if (tryEquipOne(heldItem, player)) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.equip", equipmentName, getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
        }
        if (heldItem.is(ModItems.OWNER_PAPER.get()) && player.isShiftKeyDown()) {
            // The recipient is resolved from the paper and the current owner; a present recipient
            // becomes the new owner, which also clears the labels.
            Optional<UUID> recipient = OwnerPaperItem.recipient(heldItem, getOwnerUUID());
            if (recipient.isPresent()) {
                setOwnerUUID(recipient.get());
                startExpression(ShipExpressionState.CRY);
                player.displayClientMessage(
                        Component.translatable("message.shincolle.owner_paper.handed_over", getDisplayName()),
                        true);
                return InteractionResult.SUCCESS;
            }
            player.displayClientMessage(Component.translatable("message.shincolle.owner_paper.unsigned"), true);
            return InteractionResult.FAIL;
        }
        if (heldItem.is(ModItems.TOY_AIRPLANE.get())) {
            // A full ship refuses the toy and keeps it.
            if (foodState.isFull()) {
                ShipEmoteReactions.feed(this, false);
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.food_full", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            addFoodSaturation(1);
            playFeedVoice();
            // Morale rises by 150 to 300.
            addMorale(150 + getRandom().nextInt(151));
            if (this instanceof CarrierShipEntity carrier) {
                // Carriers also restore 1 to 3 aircraft of each kind.
                carrier.aircraft().restore(getRandom().nextInt(3) + 1);
                carrier.heavyAircraft().restore(getRandom().nextInt(3) + 1);
            }
            startExpression(ShipExpressionState.HAPPY);
            ShipEmoteReactions.feed(this, true);
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        if (heldItem.getItem() instanceof CombatRationItem) {
            // Success reports saturation, maximum and morale; FULL keeps the ration; anything else
            // fails.
            CombatRationTransaction.Result result = CombatRationTransaction.feed(this, player, heldItem);
            if (result == CombatRationTransaction.Result.SUCCESS) {
                startExpression(ShipExpressionState.HAPPY);
                player.displayClientMessage(
                        Component.translatable(
                                "message.shincolle.ship.fed",
                                getDisplayName(),
                                foodState.saturation(),
                                foodState.maximum(),
                                getMorale()),
                        true);
                return InteractionResult.SUCCESS;
            }
            if (result == CombatRationTransaction.Result.FULL) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.food_full", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
        if (heldItem.is(ModItems.REPAIR_BUCKET.get())) {
            // Success reports rounded health against maximum; full health keeps the bucket.
            RepairBucketTransaction.Result result = RepairBucketTransaction.repair(this, player, heldItem);
            if (result == RepairBucketTransaction.Result.SUCCESS) {
                player.displayClientMessage(
                        Component.translatable(
                                "message.shincolle.ship.repaired",
                                getDisplayName(),
                                Math.round(getHealth()),
                                Math.round(getMaxHealth())),
                        true);
                return InteractionResult.SUCCESS;
            }
            if (result == RepairBucketTransaction.Result.FULL_HEALTH) {
                player.displayClientMessage(
                        Component.translatable("message.shincolle.ship.health_full", getDisplayName()),
                        true);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
        if (ShipFeeding.isFood(heldItem)) {
            return ShipFeeding.feed(this, player, heldItem);
        }
        // Every grudge and ammo item first passes the fullness check and gives morale and one food
        // saturation before its own branch.
        boolean supply =
                heldItem.is(ModItems.GRUDGE.get())
                        || heldItem.is(ModItems.AMMO.get())
                        || heldItem.is(ModItems.AMMO_CONTAINER.get())
                        || heldItem.is(ModItems.HEAVY_AMMO.get())
                        || heldItem.is(ModItems.HEAVY_AMMO_CONTAINER.get());
        if (supply) {
            InteractionResult refused = ShipFeeding.refuseIfFull(this, player);
            if (refused != null) {
                return refused;
            }
            // Grudge gives 10 to 20 morale and ammo items 5 to 10.
            addMorale(
                    (heldItem.is(ModItems.GRUDGE.get()) ? 10 : 5)
                            + getRandom().nextInt(
                                    (heldItem.is(ModItems.GRUDGE.get()) ? 10 : 5) + 1));
            addFoodSaturation(1);
        }
        if (heldItem.is(ModItems.GRUDGE.get())) {
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            // The grudge amount added per item comes from GrudgeSupply.
            setGrudge(getGrudge() + GrudgeSupply.handFeedAmount(this));
            playFeedVoice();
            startExpression(ShipExpressionState.HAPPY);
            ShipEmoteReactions.feed(this, true);
            player.displayClientMessage(
                    Component.translatable("message.shincolle.ship.refuel", getDisplayName(), getGrudge()),
                    true);
            return InteractionResult.SUCCESS;
        }
        ShipSupply.Kind fed = null;
        boolean container = false;
        // Loose and container items map to light or heavy supply; the container flag changes the
        // amount added.
        if (heldItem.is(ModItems.AMMO.get())) {
            fed = ShipSupply.Kind.LIGHT;
        } else if (heldItem.is(ModItems.AMMO_CONTAINER.get())) {
            fed = ShipSupply.Kind.LIGHT;
            container = true;
        } else if (heldItem.is(ModItems.HEAVY_AMMO.get())) {
            fed = ShipSupply.Kind.HEAVY;
        } else if (heldItem.is(ModItems.HEAVY_AMMO_CONTAINER.get())) {
            fed = ShipSupply.Kind.HEAVY;
            container = true;
        }
        if (fed != null) {
            if (!player.getAbilities().instabuild) {
                heldItem.shrink(1);
            }
            int added = ShipSupply.handFeedAmount(this, fed, container);
            if (fed == ShipSupply.Kind.LIGHT) {
                setAmmo(getAmmo() + added);
            } else {
                setHeavyAmmo(getHeavyAmmo() + added);
            }
            playFeedVoice();
            startExpression(ShipExpressionState.HAPPY);
            ShipEmoteReactions.feed(this, true);
            player.displayClientMessage(Component.translatable(
                    fed == ShipSupply.Kind.LIGHT
                            ? "message.shincolle.ship.ammo"
                            : "message.shincolle.ship.heavy_ammo",
                    getDisplayName(),
                    fed == ShipSupply.Kind.LIGHT ? getAmmo() : getHeavyAmmo()), true);
            return InteractionResult.SUCCESS;
        }
        // Sneaking with any other item, or an empty hand, opens the equipment menu.
        if (player.isShiftKeyDown() && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(this, buffer -> buffer.writeVarInt(getId()));
            return InteractionResult.SUCCESS;
        }
        // A plain click toggles waiting and tells the player which mode is now active.
        setOrderedToWait(!isOrderedToWait());
        player.displayClientMessage(
                Component.translatable(
                        isOrderedToWait() ? "message.shincolle.ship.wait" : "message.shincolle.ship.roam",
                        getDisplayName()),
                true);
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /**
     * Unowned ships can be leashed by anyone, owned ones only by their owner.
     */
    public boolean mayBeLeashedBy(Player player) {
        UUID owner = getOwnerUUID();
        return owner == null || owner.equals(player.getUUID());
    }

    /**
     * The display name is the plain name, so boss bars and messages show it without team
     * formatting.
     */
    @Override
    public Component getDisplayName() {
        return getName();
    }

    /**
     * Non-owners get no menu.
     */
    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return getOwnerUUID() != null && getOwnerUUID().equals(player.getUUID())
                ? new ShipEquipmentMenu(id, inventory, this)
                : null;
    }

    /**
     * Core state goes through the codec first; the named keys after it must stay in step with
     * EGG_KEYS and readAdditionalSaveData.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ShipStateCodec.write(tag, persistentState());
        tag.putIntArray("RidingSkillCooldowns", ridingCooldowns.remaining());
        tag.putIntArray("RidingSkillMaxima", ridingCooldowns.maximum());
        tag.put("Equipment", equipment.serializeNBT(registryAccess()));
        tag.put("Cargo", cargo.serializeNBT(registryAccess()));
        tag.putBoolean("AutoPump", logistics.autoPump());
        tag.putInt("FoodSaturation", foodState.saturation());
        tag.putInt("Expression", expression().legacyId());
        tag.putBoolean("AutoCollection", isAutoCollectionEnabled());
        tag.putBoolean("RingEffect", isRingEffectEnabled());
        tag.putBoolean("NoFuel", noFuel);
        tag.putInt("AutoCR", autoRationLevel);
        tag.putBoolean("PVPFirst", isPvpPriorityEnabled());
        tag.putBoolean("AA", isAntiAirEnabled());
        tag.putBoolean("ASM", isAntiSubEnabled());
        tag.put("Modernization", modernization().save());
        tag.putInt("TaskSide", taskSettings().packed());
        tag.putInt("WorkMode", workMode().ordinal());
        tag.putInt("Kills", kills);
        tag.putInt("ModelDisplayState", modelDisplayState());
        tag.putInt("BehaviorSettings", behaviorSettings().packed());
        tag.putInt("Crane", craneState());
        tag.putInt("PresentationFlags", entityData.get(PRESENTATION_FLAGS));
        tag.putString("OwnerLabel", ownerLabel());
        tag.putString("UnitLabels", unitLabels());
        tag.putInt("SensitiveBody", sensitiveBody());
        // Rigged ships save 0 health when the rigging is absent, so loading sets the present flag
        // from whether the health is above 0.
        if (himeParts != null) {
            tag.putFloat("HimeRiggingHealth", seatedOnHimeMount() ? riggingHealth : 0F);
        }
        // The patrol is saved only while it has a target.
        if (waypointTarget != null) {
            CompoundTag patrol = new CompoundTag();
            patrol.putLong("Target", waypointTarget.asLong());
            if (lastWaypoint != null) {
                patrol.putLong("Last", lastWaypoint.asLong());
            }
            patrol.putInt("StayTicks", waypointStayTicks);
            tag.put("WaypointPatrol", patrol);
        }
        // Only the position and combat flag are written; the guarded entity id is not, so a
        // reloaded ship holds the last saved position.
        if (commandedPosition != null) {
            CompoundTag command = new CompoundTag();
            command.putLong("Position", commandedPosition.asLong());
            command.putBoolean("Combat", commandAllowsCombat);
            tag.put("PositionCommand", command);
        }
        // A fishing run is saved only with time left and a water block; the bobber entity itself
        // is not saved.
        if (fishingTicksRemaining > 0 && fishingWater != null) {
            CompoundTag fishing = new CompoundTag();
            fishing.putInt("Remaining", fishingTicksRemaining);
            fishing.putLong("Water", fishingWater.asLong());
            tag.put("FishingTask", fishing);
        }
        if (miningTicksRemaining > 0) {
            tag.putInt("MiningTask", miningTicksRemaining);
        }
        tag.putInt("FleetGen", fleetGen);
        tag.putBoolean("Downed", downed);
        // Captain faction is saved only together with a captain home.
        if (captainHome != null) {
            tag.putLong("CaptainHome", captainHome.asLong());
            tag.putInt("CaptainFaction", captainFaction);
        }
    }

	/**
	 * Squared distance of 3 blocks: ships farther from their post are still travelling, and the
	 * fishing, cooking and crafting tasks need the ship within it.
	 */
	private static final double COMMAND_POSITION_START_SQR = 9.0;
	/** Ticks before another command reaction emote may be shown. */
	private static final int EMOTE_COOLDOWN_MIN_TICKS = 25;
	/** Maximum food saturation. */
	private static final int FOOD_SATURATION_MAX = 10;
	/** Range passed along with every emote particle send. */
	private static final double EMOTE_SHOW_DISTANCE = 64.0;
	/**
	 * True for a newly created ship; tickHostileStats treats the first stat application as coming
	 * from full health, and loading a save clears it.
	 */
	private boolean freshHostile = true;
	/**
	 * Restores state in an order that matters: codec state before behaviour settings, inventories
	 * before the cargo refresh, and the patrol, command and task fields reset before their tags
	 * are read.
	 */
	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		freshHostile = false;
		// Restoring writes grudge without side effects, so loading does not trigger fuel locks or
		// morale changes; noFuel is read from its own key below.
		applyPersistentState(ShipStateCodec.read(tag), true);
		setBehaviorSettings(tag.contains("BehaviorSettings", Tag.TAG_INT)
				? ShipBehaviorSettings.unpack(tag.getInt("BehaviorSettings"))
				: defaultBehaviorSettings());
		ridingCooldowns.restore(tag.getIntArray("RidingSkillCooldowns").orElse(new int[0]), tag.getIntArray("RidingSkillMaxima").orElse(new int[0]));
		noFuel = tag.getBoolean("NoFuel");
		// A missing level falls back to 3.
		setAutoRationLevel(tag.contains("AutoCR", Tag.TAG_INT)
				? tag.getInt("AutoCR") : 3);
		if (tag.contains("Equipment", Tag.TAG_COMPOUND)) {
			equipment.deserializeNBT(registryAccess(), tag.getCompound("Equipment"));
		}
		if (tag.contains("Cargo", Tag.TAG_COMPOUND)) {
			cargo.deserializeNBT(registryAccess(), tag.getCompound("Cargo"));
		}
		logistics.setAutoPump(tag.getBoolean("AutoPump"));
		// The cargo refresh runs after the cargo is restored so logistics sees the loaded
		// contents.
		logistics.refreshCargo();
		// Food saturation is loaded with the fixed maximum of 10.
		foodState = new ShipFoodState(
				tag.contains("FoodSaturation") ? tag.getInt("FoodSaturation") : 0, FOOD_SATURATION_MAX);
		// The saved expression is normalised by mapping it through ShipExpressionState and back.
		primaryEmotion = tag.contains("Expression")
				? ShipExpressionState.byLegacyId(tag.getInt("Expression")).legacyId()
				: ShipExpressionState.NORMAL.legacyId();
		if (level().isClientSide()) {
			faceState.receive(primaryEmotion);
		}
		// Missing keys default both toggles to on.
		setAutoCollectionEnabled(!tag.contains("AutoCollection") || tag.getBoolean("AutoCollection"));
		setRingEffectEnabled(!tag.contains("RingEffect") || tag.getBoolean("RingEffect"));
		// Without a saved choice, non-hostile ships default to PvP priority.
		setPvpPriorityEnabled(tag.contains("PVPFirst")
				? tag.getBoolean("PVPFirst") : !(this instanceof Enemy));
		setAntiAirEnabled(tag.getBoolean("AA"));
		setAntiSubEnabled(tag.getBoolean("ASM"));
		setModernization(tag.contains("Modernization", Tag.TAG_COMPOUND)
				? ShipModernization.load(tag.getCompound("Modernization")) : new ShipModernization());
		// A missing TaskSide reads as 0.
		setTaskSettings(new ShipTaskSettings(tag.getInt("TaskSide")));
		setWorkMode(ShipWorkMode.byId(tag.getInt("WorkMode")));
		kills = Math.max(0, tag.getInt("Kills"));
		sensitiveBody = tag.contains("SensitiveBody") ? tag.getInt("SensitiveBody") : -1;
		setModelDisplayState(tag.contains("ModelDisplayState") ? tag.getInt("ModelDisplayState") : 1);
		setCraneState(tag.contains("Crane") ? tag.getInt("Crane") : 0);
		// Only the two known presentation bits are kept.
		entityData.set(PRESENTATION_FLAGS, tag.contains("PresentationFlags") ? tag.getInt("PresentationFlags") & 3 : 3); // both flags set by default
		lastTimeAnnouncement = Long.MIN_VALUE;
		entityData.set(OWNER_LABEL, tag.getString("OwnerLabel"));
		entityData.set(UNIT_LABELS, tag.getString("UnitLabels"));
		// A missing key reads as 0 health, which marks the rigging absent.
		riggingHealth = tag.getFloat("HimeRiggingHealth");
		if (himeParts != null) {
			entityData.set(RIGGING_PRESENT, riggingHealth > 0.0F);
		}
		// Patrol and command fields are cleared first so a save without them leaves no stale
		// order.
		waypointTarget = null;
		lastWaypoint = null;
		waypointStayTicks = 0;
		commandedPosition = null;
		commandAllowsCombat = false;
		if (tag.contains("WaypointPatrol", Tag.TAG_COMPOUND)) {
			CompoundTag patrol = tag.getCompound("WaypointPatrol");
			if (patrol.contains("Target")) {
				waypointTarget = BlockPos.of(patrol.getLong("Target"));
				if (patrol.contains("Last")) {
					lastWaypoint = BlockPos.of(patrol.getLong("Last"));
				}
				waypointStayTicks = Math.max(0, patrol.getInt("StayTicks"));
			}
		}
		if (tag.contains("PositionCommand", Tag.TAG_COMPOUND)) {
			CompoundTag command = tag.getCompound("PositionCommand");
			if (command.contains("Position")) {
				// Goes through setCommandedPosition so the synced command position follows.
				setCommandedPosition(BlockPos.of(command.getLong("Position")));
				commandAllowsCombat = command.getBoolean("Combat");
			}
		}
		// Any existing bobber is discarded; a restored run gets a new one from ensureFishingHook
		// on its next tick.
		resetFishingTask();
		if (tag.contains("FishingTask", Tag.TAG_COMPOUND)) {
			CompoundTag fishing = tag.getCompound("FishingTask");
			fishingTicksRemaining = Math.max(0, fishing.getInt("Remaining"));
			if (fishingTicksRemaining > 0 && fishing.contains("Water")) {
				fishingWater = BlockPos.of(fishing.getLong("Water"));
			}
		}
		miningTicksRemaining = Math.max(0, tag.getInt("MiningTask"));
		fleetGen = tag.getInt("FleetGen");
		downed = tag.getBoolean("Downed");
		captainHome = tag.contains("CaptainHome") ? BlockPos.of(tag.getLong("CaptainHome")) : null;
		// Faction is -1 whenever no captain home is saved.
		captainFaction = captainHome == null ? -1 : tag.getInt("CaptainFaction");
	}
	public boolean isOrderedToWait() {
		return entityData.get(ORDERED_TO_WAIT);
	}
	/**
	 * Waiting or an active crane freezes movement.
	 */
	@Override
	protected boolean isMovementLocked() {
		return isOrderedToWait() || craneState() > 0;
	}
	/**
	 * Synced crane state; 0 is idle.
	 */
	public int craneState() {
		return entityData.get(CRANE_STATE);
	}
	/**
	 * Clamps the crane state to 0..2; an active crane stops targeting and movement and
	 * dismounts ships riding on or carried by this one.
	 */
	public void setCraneState(int state) {
		// Out-of-range input is clamped, so 5 becomes 2 and -1 becomes 0.
		int clamped = Mth.clamp(state, 0, 2);
		entityData.set(CRANE_STATE, clamped);
		// Entering a crane state on the server clears the target and route and separates the ship
		// from other ships it rides or carries.
		if (clamped > 0 && !level().isClientSide()) {
			setTarget(null);
			stopSurfaceRoute();
			stopHorizontalMovement();
			// An Akatsuki drops its own division, and a ship riding an Akatsuki makes that
			// Akatsuki drop its division.
			if (this instanceof AkatsukiEntity akatsuki) {
				akatsuki.dismountSixthDivision();
			}
			if (getVehicle() instanceof AkatsukiEntity mountedAkatsuki) {
				mountedAkatsuki.dismountSixthDivision();
			} else if (getVehicle() instanceof PlayableShipEntity) {
				stopRiding();
			}
			// The passenger list is copied because stopRiding changes it during the loop.
			for (net.minecraft.world.entity.Entity passenger : List.copyOf(getPassengers())) {
				if (passenger instanceof PlayableShipEntity) {
					passenger.stopRiding();
				}
			}
		}
	}
	/**
	 * Setting the flag also syncs it; only a true value on the server clears the target, route and
	 * horizontal motion.
	 */
	public void setOrderedToWait(boolean orderedToWait) {
		entityData.set(ORDERED_TO_WAIT, orderedToWait);
		if (orderedToWait && !level().isClientSide()) {
			setTarget(null);
			stopSurfaceRoute();
			stopHorizontalMovement();
		}
	}
	public boolean hasWaypointPatrol() {
		return waypointTarget != null;
	}
	public boolean isCollectingNearbyItem() {
		return collectingNearbyItem;
	}
	public void setCollectingNearbyItem(boolean collectingNearbyItem) {
		this.collectingNearbyItem = collectingNearbyItem;
	}
	/**
	 * An attack order stands the ship up, drops a move-only position command while keeping a guard
	 * post, and remembers the target as ordered.
	 */
	public void orderAttack(LivingEntity target) {
		setOrderedToWait(false);
		if (hasPositionCommand() && !commandAllowsCombat()) {
			stopPositionCommand();
		}
		orderedTargetId = target.getUUID();
		setTarget(target);
	}
	/**
	 * Compares by UUID, so the same entity stays the ordered target after reloads.
	 */
	public boolean isOrderedTarget(LivingEntity target) {
		return target != null && orderedTargetId != null && orderedTargetId.equals(target.getUUID());
	}
	/**
	 * The order is forgotten once the current target is gone, dead or a different entity.
	 */
	private void tickOrderedTarget() {
		if (orderedTargetId == null) {
		} else {
			LivingEntity target = getTarget();
			if (target == null || !target.isAlive() || !orderedTargetId.equals(target.getUUID())) {
				orderedTargetId = null;
			}
		}
	}
	public boolean hasPositionCommand() {
		return commandedPosition != null;
	}
	public Optional<BlockPos> commandedPosition() {
		return Optional.ofNullable(commandedPosition);
	}
	/**
	 * With no position command combat is allowed; otherwise only guard posts allow it.
	 */
	public boolean commandAllowsCombat() {
		return commandedPosition == null || commandAllowsCombat;
	}
	/** A guard order on a fixed position (combat allowed); a plain move order is no post. */
	public boolean guardsFixedPost() {
		return commandedPosition != null && commandAllowsCombat;
	}
	/**
	 * Ridden, waiting or crane-locked ships never count as travelling.
	 */
	public boolean travellingToPost() {
		if (riddenByPlayer() || isOrderedToWait() || craneState() > 0) {
			return false;
		}
		if (hasPositionCommand()) {
			// A position command counts as travelling while the ship is 3 or more blocks from the
			// bottom centre of the post.
			return commandedPosition().map(p -> distanceToSqr(Vec3.atBottomCenterOf(p)) >= COMMAND_POSITION_START_SQR)
					.orElse(false);
		}
		if (hasWaypointPatrol()) {
			// A patrol counts only when the target block is a waypoint node owned by the same
			// owner and the ship is 3 or more blocks from its navigation target.
			return waypointTarget().map(p -> {
				BlockEntity blockEntity = level().getBlockEntity(p);
				return blockEntity instanceof WaypointNode node
						&& node.isOwnedBy(getOwnerUUID()) && distanceToSqr(node.navigationTarget()) >= COMMAND_POSITION_START_SQR;
			}).orElse(false);
		}
		return false;
	}
	/**
	 * Clears any patrol, fishing run and guard link, then stores the new post and stands the ship
	 * up.
	 */
	public void startPositionCommand(BlockPos target, boolean allowsCombat) {
		stopWaypointPatrol();
		resetFishingTask();
		guardedEntityId = null;
		entityData.set(GUARDED_ENTITY, -1);
		setCommandedPosition(target.immutable());
		commandAllowsCombat = allowsCombat;
		setOrderedToWait(false);
	}
	/**
	 * Clears the guard link, post, combat flag, fishing run and current route.
	 */
	public void stopPositionCommand() {
		resetFishingTask();
		guardedEntityId = null;
		entityData.set(GUARDED_ENTITY, -1);
		setCommandedPosition(null);
		commandAllowsCombat = false;
		stopSurfaceRoute();
		stopHorizontalMovement();
	}
	/** Clears the current route but keeps the remembered position command. */
	public void clearCurrentMovementPath() {
		stopSurfaceRoute();
		stopHorizontalMovement();
	}
	/**
	 * Clients keep the plain field too, but only the server writes the synced copy.
	 */
	private void setCommandedPosition(BlockPos position) {
		commandedPosition = position;
		if (!level().isClientSide()) {
			entityData.set(COMMAND_POSITION, Optional.ofNullable(position));
		}
	}
	/**
	 * Reads the synced copy, which is what clients should use.
	 */
	public Optional<BlockPos> syncedCommandPosition() {
		return entityData.get(COMMAND_POSITION);
	}
	public int syncedGuardedEntityId() {
		return entityData.get(GUARDED_ENTITY);
	}
	/** Move-point order, guard-mode flavour; toggles off when the same entity is picked again. */
	public void toggleGuardEntity(net.minecraft.world.entity.Entity target) {
		// Choosing the guarded entity again ends the guard order.
		if (guardedEntityId != null && guardedEntityId.equals(target.getUUID())) {
			stopPositionCommand(); //stops the movement, including the following
			return;
		}
		// The guard fields are set after startPositionCommand because that call clears them.
		setTarget(null);
		startPositionCommand(target.blockPosition(), false);
		guardedEntityId = target.getUUID();
		entityData.set(GUARDED_ENTITY, target.getId());
		reactToCommand();
	}
	/**
	 * Looks the guarded entity up by UUID in the server level; on the client, or with no guard
	 * order, it is null.
	 */
	public net.minecraft.world.entity.Entity guardedEntity() {
		return guardedEntityId != null && level() instanceof ServerLevel server
				? server.getEntity(guardedEntityId) : null;
	}
	/**
	 * A guard order ends when its entity vanishes, dies or changes dimension, and otherwise
	 * follows it.
	 */
	private void tickGuardedEntity() {
		if (guardedEntityId == null) {
		} else {
			net.minecraft.world.entity.Entity guarded = guardedEntity();
			if (guarded == null || !guarded.isAlive() || guarded.level() != level()) {
				stopPositionCommand(); //the target died, left or unloaded — guard task finished
			} else if (commandedPosition == null || commandedPosition.distSqr(guarded.blockPosition()) > 4.0) {
				setCommandedPosition(guarded.blockPosition());
			}
		}
	}
	/** Sometimes shows a random emote in reaction to a command; the choice depends on morale. */
	public void reactToCommand() {
		// Ships without grudge never react.
		if (!(level() instanceof ServerLevel) || getGrudge() <= 0) {
			return;
		}
		// A third of commands react once the cooldown is over, and every reaction sets a 25-tick
		// cooldown.
		if (emoteCooldown <= 0 && random.nextInt(3) == 0) {
			emoteCooldown = EMOTE_COOLDOWN_MIN_TICKS;
			ShipMorale.State mood = ShipMorale.state(getMorale());
			List<ShipEmotion> emotes = new ArrayList<>();
			if (mood == ShipMorale.State.TIRED || mood == ShipMorale.State.EXHAUSTED) {
				// Tired or exhausted ships choose from 8 outcomes; rolls 0, 4 and 7 give the
				// awkward emote and roll 1 gives two emotes.
				switch (random.nextInt(8)) {
					case 1 -> { emotes.add(ShipEmotion.DROP); emotes.add(ShipEmotion.TONGUE); }
					case 2 -> emotes.add(ShipEmotion.TONGUE);
					case 3 -> emotes.add(ShipEmotion.QUESTION);
					case 5 -> emotes.add(ShipEmotion.CONFUSED);
					case 6 -> emotes.add(ShipEmotion.NOD);
					default -> emotes.add(ShipEmotion.AWKWARD);
				}
			} else {
				// Other moods choose from 7 outcomes; rolls 0, 5 and 6 give a nod.
				switch (random.nextInt(7)) {
					case 1 -> emotes.add(ShipEmotion.CIRCLE);
					case 2 -> emotes.add(ShipEmotion.EXCLAMATION);
					case 3 -> emotes.add(ShipEmotion.STARRY);
					case 4 -> emotes.add(ShipEmotion.SEARCHING);
					default -> emotes.add(ShipEmotion.NOD);
				}
			}
			emotes.forEach(this::showEmote);
		}
	}
	/** Plays server-side particles perceived by nearby players. */
	public void showEmote(ShipEmotion emote) {
		// Particles are sent with the range constant from the ship's position and at emoteHeight.
		if (level() instanceof ServerLevel server) {
			EmotionParticles.send(server, this, emote, emoteHeight(), 0, EMOTE_SHOW_DISTANCE, position());
		}
	}
	/**
	 * Hostile ships emote at 60 percent of their height, sitting ships at 40 percent and others at
	 * 45 percent.
	 */
	public float emoteHeight() {
		return getBbHeight() * (this instanceof Enemy ? 0.60F : isOrderedToWait() ? 0.40F : 0.45F);
	}
	public int emoteCooldown() {
		return emoteCooldown;
	}
	public void setEmoteCooldown(int ticks) {
		emoteCooldown = ticks;
	}
	/** The ship's sensitive body part; picked at random when not yet assigned. */
	public int sensitiveBody() {
		// The first read assigns a random part, which then persists through saves.
		if (sensitiveBody < 0) {
			randomizeSensitiveBody();
		}
		return sensitiveBody;
	}
	public void randomizeSensitiveBody() {
		sensitiveBody = ShipCaress.randomSensitiveBody(random);
	}
	/**
	 * Fishing needs fishing mode enabled in config, a move-only post within 3 blocks, no target
	 * and at least the configured grudge; failing any of these ends the run.
	 */
	private void tickFishingTask() {
		if (level() instanceof ServerLevel serverLevel && workMode() == ShipWorkMode.FISHING
				&& ShipTaskConfig.enabled(ShipWorkMode.FISHING)
				&& hasPositionCommand() && !commandAllowsCombat && commandedPosition != null
				&& !(distanceToSqr(Vec3.atBottomCenterOf(commandedPosition)) >= COMMAND_POSITION_START_SQR) && getTarget() == null
				&& getGrudge() >= ShipTaskConfig.grudgeCost(ShipWorkMode.FISHING)) {
			// Without a rod in the ship's reach the run resets.
			ItemStack rod = ShipFishingTask.fishingRod(this).orElse(null);
			if (rod == null) {
				resetFishingTask();
				return;
			}
			if (fishingTicksRemaining > 0 && fishingWater != null) {
				// A running run re-creates its bobber if it vanished.
				ensureFishingHook(serverLevel); //rejoin the bobber
				// The countdown is decremented before the test, so a run started at 100 completes
				// on its hundredth tick.
				if (--fishingTicksRemaining > 0) {
					return;
				}
				// A successful catch adds a swing and a random emote.
				if (ShipFishingTask.complete(this, serverLevel, fishingWater, rod)) {
					swing(InteractionHand.MAIN_HAND);
					showEmote(ShipEmotion.legacy(switch (getRandom().nextInt(5)) {
						case 1 -> 1;
						case 2 -> 7;
						case 3 -> 16;
						case 4 -> 30;
						default -> 0;
					}));
				}
				// The run resets after completion whatever the outcome, so the next tick searches
				// for water again.
				resetFishingTask();
				return;
			}
			// With no water near the post nothing starts and the search repeats next tick.
			fishingWater = ShipFishingTask.findFishingWater(serverLevel, commandedPosition).orElse(null);
			if (fishingWater == null) {
				return;
			}
			fishingTicksRemaining = ShipTaskConfig.duration(ShipWorkMode.FISHING, getRandom());
			ensureFishingHook(serverLevel);
			return;
		}
		resetFishingTask();
	}
	/**
	 * Discards the bobber and clears all fishing state.
	 */
	private void resetFishingTask() {
		if (fishingHook != null) {
			fishingHook.discard();
		}
		fishingHook = null;
		fishingTicksRemaining = 0;
		fishingWater = null;
	}
	public int fishingTicksRemaining() {
		return fishingTicksRemaining;
	}
	public ShipFishingHookEntity fishingHook() {
		return fishingHook;
	}
	/**
	 * Does nothing while a live bobber exists; otherwise spawns one 0.875 above the water block's
	 * base, centred on the block.
	 */
	private void ensureFishingHook(ServerLevel server) {
		if (fishingHook != null && !fishingHook.isRemoved()) {
			return;
		}
		fishingHook = ModEntities.SHIP_FISHING_HOOK.get().create(server);
		if (fishingHook == null) {
			return;
		}
		fishingHook.setOwner(this);
		fishingHook.setPos(fishingWater.getX() + 0.5, fishingWater.getY() + 0.875, fishingWater.getZ() + 0.5);
		// A bobber the level refuses is discarded at once.
		if (!server.addFreshEntity(fishingHook)) {
			fishingHook.discard();
			fishingHook = null;
			return;
		}
		swing(InteractionHand.MAIN_HAND);
		showEmote(ShipEmotion.legacy(switch (getRandom().nextInt(4)) {
			case 1 -> 14;
			case 2 -> 7;
			case 3 -> 11;
			default -> 30;
		}));
	}
	/**
	 * Cooking, called every 16 ticks, needs cooking mode enabled in config, a move-only post
	 * within 3 blocks and no target.
	 */
	private void tickCookingTask() {
		if (level() instanceof ServerLevel serverLevel && workMode() == ShipWorkMode.COOKING
				&& ShipTaskConfig.enabled(ShipWorkMode.COOKING)
				&& hasPositionCommand() && !commandAllowsCombat && commandedPosition != null
				&& !(distanceToSqr(Vec3.atBottomCenterOf(commandedPosition)) >= COMMAND_POSITION_START_SQR)
				&& getTarget() == null) {
			ShipCookingTask.tick(this, serverLevel, commandedPosition);
		}
	}

	private void tickMiningTask()
	{
		// Mining allows a 6-block radius around the post, larger than the other tasks, and also
		// needs the configured grudge; failing any condition clears the countdown.
		if (!(level() instanceof ServerLevel serverLevel)
		        || workMode() != ShipWorkMode.MINING
		        || !ShipTaskConfig.enabled(ShipWorkMode.MINING)
		        || !hasPositionCommand()
		        || commandAllowsCombat
		        || commandedPosition == null
		        || distanceToSqr(Vec3.atBottomCenterOf(commandedPosition)) >= 36d
		        || getTarget() != null
		        || getGrudge() < ShipTaskConfig.grudgeCost(ShipWorkMode.MINING))
		{
			miningTicksRemaining = 0;
			return;
		}
		ItemStack pickaxe = ShipMiningTask.pickaxe(this).orElse(null);
		// A pickaxe and mineable ground at the ship's feet are required.
		if (pickaxe == null || !ShipMiningTask.hasMiningGround(serverLevel, blockPosition()))
		{
			miningTicksRemaining = 0;
			return;
		}
		// The first qualifying tick only picks a duration; work starts on the next tick.
		if (miningTicksRemaining <= 0)
		{
			miningTicksRemaining = ShipTaskConfig.duration(ShipWorkMode.MINING, getRandom());
			return;
		}
		tickMiningFlourish();
		// Completion happens when the countdown reaches 0, after which the next tick picks a new
		// duration.
		if (--miningTicksRemaining > 0)
		{
			return;
		}
		if (ShipMiningTask.complete(this, serverLevel, pickaxe))
		{
			swing(InteractionHand.MAIN_HAND);
			showEmote(ShipEmotion.legacy(switch (getRandom().nextInt(5))
			{
			case 1 -> 11;
			case 2 -> 14;
			case 3 -> 4;
			case 4 -> 30;
			default -> 0;
			}));
		}
	}

	/**
	 * Runs every 8 ticks and only while nearly still; every 64 ticks it may wander, otherwise it
	 * swings 2 times in 5 and shows an emote on 1 swing in 10.
	 */
	private void tickMiningFlourish()
	{
		if ((tickCount & 7) != 0 || getDeltaMovement().horizontalDistanceSqr() > 1.0E-2D)
		{
			return;
		}
		// occasionally wander around the commanded spot while idle-mining
		if ((tickCount & 63) == 0 && !isInWater() && commandedPosition != null && getNavigation().isDone())
		{
			// The wander target lies up to 4 blocks either way from the centre of the post, on its
			// level.
			getNavigation().moveTo(
			        commandedPosition.getX() + 0.5D + getRandom().nextInt(9) - 4.0D,
			        commandedPosition.getY(),
			        commandedPosition.getZ() + 0.5D + getRandom().nextInt(9) - 4.0D,
			        1.0D);
			return;
		}
		if (getRandom().nextInt(5) <= 2)
		{
			return;
		}
		swing(InteractionHand.MAIN_HAND);
		if (getRandom().nextInt(10) <= 8)
		{
			return;
		}
		showEmote(ShipEmotion.legacy(switch (getRandom().nextInt(5))
		{
		case 2 -> 11;
		case 3 -> 5;
		case 4 -> 30;
		default -> 0;
		}));
	}

	public int miningTicksRemaining()
	{
		return miningTicksRemaining;
	}

	/**
	 * Crafting, called every 8 ticks, needs crafting mode enabled in config, a move-only post
	 * within 3 blocks and no target.
	 */
	private void tickCraftingTask()
	{
		if (!(level() instanceof ServerLevel serverLevel)
		        || workMode() != ShipWorkMode.CRAFTING
		        || !ShipTaskConfig.enabled(ShipWorkMode.CRAFTING)
		        || !hasPositionCommand()
		        || commandAllowsCombat
		        || commandedPosition == null
		        || distanceToSqr(Vec3.atBottomCenterOf(commandedPosition)) >= 9.0D
		        || getTarget() != null)
		{
			return;
		}
		ShipCraftingTask.tick(this, serverLevel, commandedPosition);
	}

	/**
	 * Builds a fresh value from the packed int, so changes must go back through setTaskSettings.
	 */
	public ShipTaskSettings taskSettings()
	{
		return new ShipTaskSettings(entityData.get(TASK_SETTINGS));
	}

	public void setTaskSettings(ShipTaskSettings value)
	{
		entityData.set(TASK_SETTINGS, value.packed());
	}

	public ShipWorkMode workMode()
	{
		return ShipWorkMode.byId(entityData.get(WORK_MODE));
	}

	/**
	 * Null means no work mode; any change also ends fishing and clears mining progress.
	 */
	public void setWorkMode(ShipWorkMode mode)
	{
		entityData.set(WORK_MODE, mode == null ? ShipWorkMode.NONE.ordinal()
		                                       : mode.ordinal());
		resetFishingTask();
		miningTicksRemaining = 0;
	}

	public void cycleWorkMode()
	{
		// Steps to the next work mode and resets task progress like any set.
		setWorkMode(workMode().next());
	}

	public int modelDisplayState()
	{
		return entityData.get(MODEL_DISPLAY_STATE);
	}

	/**
	 * The display state is sanitised before it is stored.
	 */
	public void setModelDisplayState(int state)
	{
		entityData.set(MODEL_DISPLAY_STATE, ShipModelDisplayState.sanitize(state));
	}

	/**
	 * Display part 0 is the rigging; canSummonRigging requires it, so hiding it dismisses a
	 * present rigging on the next server tick.
	 */
	public boolean isRiggingVisible()
	{
		return ShipModelDisplayState.isVisible(modelDisplayState(),
		                                       0);
	}

	public void toggleRiggingVisibility()
	{
		setModelDisplayState(ShipModelDisplayState.toggle(modelDisplayState(),
		                                                  0));
	}

	/**
	 * The hat style is decoded from the same display state value.
	 */
	public int hatStyle()
	{
		return ShipModelDisplayState.hatStyle(modelDisplayState());
	}

	public void cycleHatStyle()
	{
		// Asks the display state for the next style number.
		setModelDisplayState(ShipModelDisplayState.withHatStyle(modelDisplayState(),
		                                                        hatStyle() + 1));
	}

	/**
	 * Only Hibiki ships offer hat styles.
	 */
	public boolean supportsHatStyles()
	{
		return this instanceof HibikiEntity;
	}

	public boolean isArmorVisible()
	{
		// Display part 1 is the armor.
		return ShipModelDisplayState.isVisible(modelDisplayState(),
		                                       1);
	}

	public void toggleArmorVisibility()
	{
		setModelDisplayState(ShipModelDisplayState.toggle(modelDisplayState(),
		                                                  1));
	}

	/**
	 * Only Hibiki ships offer armor toggling.
	 */
	public boolean supportsArmorVisibility()
	{
		return this instanceof HibikiEntity;
	}

	public Optional<BlockPos> waypointTarget()
	{
		return Optional.ofNullable(waypointTarget);
	}

	public Optional<BlockPos> lastWaypoint()
	{
		return Optional.ofNullable(lastWaypoint);
	}

	public int waypointStayTicks()
	{
		return waypointStayTicks;
	}

	/**
	 * A patrol replaces any position command, starts with no previous waypoint and stands the ship
	 * up.
	 */
	public void startWaypointPatrol(BlockPos target)
	{
		if (hasPositionCommand())
		{
			stopPositionCommand();
		}
		waypointTarget = target.immutable();
		lastWaypoint = null;
		waypointStayTicks = 0;
		setOrderedToWait(false);
	}

	/**
	 * Clears the patrol and the current route.
	 */
	public void stopWaypointPatrol()
	{
		waypointTarget = null;
		lastWaypoint = null;
		waypointStayTicks = 0;
		stopSurfaceRoute();
		stopHorizontalMovement();
	}

	/**
	 * Moves from the reached waypoint to the next one and restarts the stay counter.
	 */
	public void advanceWaypointPatrol(BlockPos current, BlockPos next)
	{
		lastWaypoint = current.immutable();
		waypointTarget = next.immutable();
		waypointStayTicks = 0;
	}

	public void incrementWaypointStayTicks()
	{
		waypointStayTicks++;
	}

	public UUID getOwnerUUID()
	{
		return entityData.get(OWNER).orElse(null);
	}

	/**
	 * A change of owner clears both labels, which refreshNameLabels fills again for the new owner.
	 */
	public void setOwnerUUID(UUID ownerUUID)
	{
		// labels belong to the previous owner, so clear them on a change
		if (!Objects.equals(getOwnerUUID(), ownerUUID))
		{
			entityData.set(OWNER_LABEL, "");
			entityData.set(UNIT_LABELS, "");
		}
		entityData.set(OWNER, Optional.ofNullable(ownerUUID));
	}

	/**
	 * Null when unowned or when the owner is not in this level.
	 */
	public Player getOwnerPlayer()
	{
		UUID ownerUUID = getOwnerUUID();
		return ownerUUID == null ? null : level().getPlayerByUUID(ownerUUID);
	}

	public int getGrudge()
	{
		return entityData.get(GRUDGE);
	}

	/**
	 * Grudge is clamped at 0; reaching 0 from a positive value sets noFuel, any positive value
	 * clears it, and 0 set again leaves it unchanged.
	 */
	public void setGrudge(int grudge)
	{
		int value = Math.max(0, grudge);
		boolean before = noFuel;
		if (value <= 0 && entityData.get(GRUDGE) > 0)
		{
			noFuel = true;
		}
		else if (value > 0)
		{
			noFuel = false;
		}
		entityData.set(GRUDGE, value);
		// Side effects run only on a real change and only on the server.
		if (before != noFuel && !level().isClientSide())
		{
			onNoFuelChanged(noFuel);
		}
	}
	/**
	 * Position at the last upkeep sample; null until the first, which therefore counts 0 blocks
	 * moved.
	 */
	private Vec3 lastUpkeepPosition;
	private boolean fuelLocksApplied;
	/**
	 * Game time from which the light gun may fire again.
	 */
	private long lightGunReadyTick;
	/**
	 * The target whose line of sight is being counted.
	 */
	private LivingEntity aimedTarget;
	/**
	 * Consecutive ticks with line of sight to aimedTarget.
	 */
	private int onSightTicks;

	public int autoRationLevel()
	{
		return autoRationLevel;
	}

	/**
	 * Clamps to 1..5, so 0 becomes 1 and 9 becomes 5.
	 */
	public void setAutoRationLevel(int level)
	{
		autoRationLevel = Math.max(1,
		                           Math.min(5, level));
	}

	/**
	 * True while fuel locks hold the goal control flags off.
	 */
	public boolean isAiLockedByFuel()
	{
		return fuelLocksApplied;
	}

	/**
	 * Hostile ships have no upkeep; owned ships reconcile fuel locks every tick, repair from cargo
	 * every 32 ticks and run the rest every 128 ticks.
	 */
	private void tickUpkeep()
	{
		if (this instanceof Enemy)
		{
			return;
		}
		if (noFuel != fuelLocksApplied)
		{
			applyFuelLocks(noFuel);
		}
		if (tickCount <= 0)
		{
			return;
		}
		if (tickCount % 32 == 0)
		{
			RepairBucketTransaction.repairFromCargo(this);
		}
		if (tickCount % 128 != 0)
		{
			return;
		}
		if (autoRationLevel < 5
		        && ShipUpkeep.eatsAtMorale(moraleState().ordinal(), autoRationLevel))
		{
			CombatRationTransaction.feedFromCargo(this);
		}
		ShipSupply.topUp(this, ShipSupply.Kind.LIGHT, lightAttackAmmoCost());
		ShipSupply.topUp(this, ShipSupply.Kind.HEAVY, lightAttackAmmoCost());
		refreshFormationSpeed();
		// Movement upkeep runs after the top-ups and the formation speed refresh.
		consumeUpkeep();
		// Morale only changes on its own while the ship has fuel.
		if (!noFuel)
		{
			setMorale(ShipMorale.update(getMorale(), inCombat()));
		}
		// Inside the 128-tick branch this fires every 256 ticks; the heal is a regeneration amount
		// from maximum health scaled by the health recovery attribute.
		if (tickCount % 256 == 0
		        && getHealth() < getMaxHealth())
		{
			heal(ShipUpkeep.regeneration(getMaxHealth())
			     * (float) attributesSnapshot().healthRecovery());
		}
	}

	private void consumeUpkeep()
	{
		Vec3 now = position();
		// Blocks moved since the last sample are truncated, so 7.9 blocks count as 7.
		int blocks = lastUpkeepPosition == null
		        ? 0
		        : (int) Math.sqrt(now.distanceToSqr(lastUpkeepPosition));
		lastUpkeepPosition = now;
		// Movement costs morale and grudge per block, plus the idle grudge cost of the ship class.
		addMorale(-ShipUpkeep.movementMoraleLoss(blocks));
		int cost = blocks * ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.MOVEMENT);
		// TransportWa ships older than 200 ticks earn experience from a fifth of their movement
		// grudge cost.
		if (this instanceof TransportWaEntity
		        && tickCount > 200)
		{
			addShipExperience(
			        (int) (cost * 0.2F
			               * ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MOVEMENT)));
		}
		drainGrudge(cost + ShipRuntimeConfig.idleGrudge(definition().shipClass()));
	}

	public void drainGrudge(int amount)
	{
		if (this instanceof Enemy)
		{
			return;
		}
		// Hunger raises the cost according to its amplifier plus one; no effect counts as 0.
		MobEffectInstance hunger = getEffect(MobEffects.HUNGER);
		int cost = ShipUpkeep.hungerAdjusted(amount,
		                                     hunger == null
		                                             ? 0
		                                             : hunger.getAmplifier() + 1);
		int before = getGrudge();
		// Without fuel nothing is subtracted, but a ship at 0 still tries to replenish.
		int remaining = noFuel ? before : Math.max(0, before - cost);
		if (remaining <= 0)
		{
			// A replenish can restore a ship at 0, for example from grudge in its cargo.
			remaining += GrudgeSupply.replenish(this);
		}
		// setGrudge runs only on a change, so unchanged grudge triggers no fuel transition.
		if (remaining != before)
		{
			setGrudge(remaining);
		}
	}

	/**
	 * Running out of fuel sets morale to 0; both transitions update the locks, the owner's
	 * snapshot and the fuel emote.
	 */
	private void onNoFuelChanged(boolean nofuel)
	{
		if (nofuel)
		{
			setMorale(0);
		}
		applyFuelLocks(nofuel);
		syncOwnerEmotionSnapshot();
		ShipEmoteReactions.fuel(this, nofuel);
	}

	/**
	 * Locking disables the move, look and jump flags of the goal selector and the target flag of
	 * the target selector, then clears the target, navigation and any surface route.
	 */
	private void applyFuelLocks(boolean locked)
	{
		fuelLocksApplied = locked;
		for (Goal.Flag flag : new Goal.Flag[] {Goal.Flag.MOVE,
		        Goal.Flag.LOOK,
		        Goal.Flag.JUMP})
		{
			if (locked)
			{
				goalSelector.disableControlFlag(flag);
			}
			else
			{
				goalSelector.enableControlFlag(flag);
			}
		}
		if (locked)
		{
			targetSelector.disableControlFlag(Goal.Flag.TARGET);
		}
		else
		{
			targetSelector.enableControlFlag(Goal.Flag.TARGET);
		}
		if (locked)
		{
			setTarget(null);
			getNavigation().stop();
			if (hasActiveSurfaceRoute())
			{
				stopSurfaceRoute();
			}
		}
	}

	/** Mob turns the move, look and jump flags back on every 5 ticks; a ship out of fuel keeps them off. */
	@Override
	protected void updateControlFlags()
	{
		// The vanilla update can turn flags back on, so the locks are re-applied right after it.
		super.updateControlFlags();
		if (fuelLocksApplied)
		{
			applyFuelLocks(true);
		}
	}

	public boolean hasNoFuel()
	{
		return noFuel;
	}

	public int getAmmo()
	{
		return entityData.get(AMMO);
	}

	public void setAmmo(int ammo)
	{
		entityData.set(AMMO, Math.max(0, ammo));
	}

	public int getHeavyAmmo()
	{
		return entityData.get(HEAVY_AMMO);
	}

	public void setHeavyAmmo(int ammo)
	{
		entityData.set(HEAVY_AMMO, Math.max(0, ammo));
	}

	/**
	 * Consumes through ShipSupply and returns whether enough was available.
	 */
	public boolean consumeLightAmmo(int amount)
	{
		return ShipSupply.consume(this, ShipSupply.Kind.LIGHT, amount);
	}

	public boolean consumeHeavyAmmo(int amount)
	{
		return ShipSupply.consume(this, ShipSupply.Kind.HEAVY, amount);
	}

	/**
	 * Compares what ShipSupply can provide, which may include more than the synced count.
	 */
	public boolean canSupplyAmmo(ShipSupply.Kind kind, int amount)
	{
		return ShipSupply.available(this, kind) >= amount;
	}

	public boolean isMarried()
	{
		return entityData.get(MARRIED);
	}

	public void setMarried(boolean married)
	{
		entityData.set(MARRIED, married);
	}

	public int getShipLevel()
	{
		return entityData.get(SHIP_LEVEL);
	}

	public int getShipExperience()
	{
		return shipExperience;
	}

	public int getMorale()
	{
		return entityData.get(MORALE);
	}

	public ShipMorale.State moraleState()
	{
		return ShipMorale.state(getMorale());
	}

	/**
	 * Morale feeds the attribute snapshot, so each change re-projects attributes once equipment
	 * exists.
	 */
	public void setMorale(int morale)
	{
		entityData.set(MORALE, ShipMorale.clamp(morale));
		if (equipment != null)
		{
			refreshProgressionAttributes(false);
		}
	}

	/**
	 * The sum is formed in long and saturated to the int range before clamping, so
	 * Integer.MAX_VALUE plus 10 does not wrap negative.
	 */
	public void addMorale(int amount)
	{
		long updated = (long) getMorale() + amount;
		setMorale((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, updated)));
	}

	/**
	 * Reads the client face state or the server's primary emotion depending on side.
	 */
	public ShipExpressionState expression()
	{
		return ShipExpressionState.byLegacyId(clientExpressionId());
	}

	/**
	 * On the client the face changes at once; on the server the primary emotion is stored and
	 * broadcast with the current secondary emotion.
	 */
	public void startExpression(ShipExpressionState expression)
	{
		if (level().isClientSide())
		{
			faceState.receive(expression.legacyId());
		}
		else
		{
			primaryEmotion = expression.legacyId();
			syncSecondaryEmotion(secondaryEmotion());
		}
	}

	private void tickExpression()
	{
		// Every 64 ticks the expression moves on from the current one, the hostile and fuel state
		// and the health fraction; tickSecondaryEmotion runs on the same tick and carries the new
		// value out.
		if ((tickCount & 63) == 0)
		{
			ShipExpressionState next = ShipExpressionState.idleUpdate(expression(), this instanceof Enemy, hasNoFuel(),
			                                                          getHealth() / getMaxHealth(), random::nextInt);
			primaryEmotion = next.legacyId();
		}
	}

	/**
	 * Hostile ships gain no experience; a level change re-projects attributes at full health,
	 * plays the level-up sound and tells an online owner.
	 */
	public void addShipExperience(int amount)
	{
		if (this instanceof Enemy)
		{
			return;
		}
		int previousLevel = getShipLevel();
		// The amount is scaled by the experience attribute and truncated, so 5 at 1.5 gives 7.
		int adjusted = (int) (amount * attributesSnapshot().experience());
		ShipProgression updated = new ShipProgression(getShipLevel(), shipExperience)
		        .addExperience(adjusted, isMarried());
		entityData.set(SHIP_LEVEL, updated.level());
		shipExperience = updated.experience();
		if (updated.level() != previousLevel)
		{
			refreshProgressionAttributes(true);
			level().playSound(null, getX(), getY(), getZ(),
			                  ModSounds.SHIP_LEVELUP.get(), getSoundSource(), 0.75F, 1.0F);
			Player owner = getOwnerPlayer();
			if (owner != null)
			{
				owner.displayClientMessage(Component.translatable("message.shincolle.ship.level_up", getDisplayName(), updated.level()), true);
			}
		}
	}

	public void trainLevels(int levels)
	{
		// A call that changes no level leaves experience and attributes untouched.
		ShipProgression updated = new ShipProgression(getShipLevel(), shipExperience)
		        .trainLevels(levels, isMarried());
		if (updated.level() == getShipLevel())
		{
			return;
		}
		entityData.set(SHIP_LEVEL, updated.level());
		shipExperience = updated.experience();
		refreshProgressionAttributes(true);
		level().playSound(null, getX(), getY(), getZ(), ModSounds.SHIP_LEVELUP.get(),
		                  getSoundSource(), 0.75F, 1.0F);
	}

	/**
	 * Bundles the core values that the codec saves and that applyPersistentState restores.
	 */
	public ShipPersistentState persistentState()
	{
		return new ShipPersistentState(Optional.ofNullable(getOwnerUUID()),
		                               isOrderedToWait(),
		                               getGrudge(),
		                               getAmmo(),
		                               getHeavyAmmo(),
		                               isMarried(),
		                               getShipLevel(),
		                               shipExperience,
		                               getMorale());
	}

	public void applyPersistentState(ShipPersistentState state)
	{
		applyPersistentState(state, false);
	}

	/**
	 * Restoring writes grudge directly so loading causes no fuel transition; a live apply goes
	 * through setGrudge and its side effects.
	 */
	private void applyPersistentState(ShipPersistentState state, boolean restoring)
	{
		setOwnerUUID(state.owner().orElse(null));
		setOrderedToWait(state.orderedToWait());
		// when restoring, write grudge directly so no fuel-state change is triggered
		if (restoring)
		{
			entityData.set(GRUDGE, state.grudge());
		}
		else
		{
			setGrudge(state.grudge());
		}
		setAmmo(state.ammo());
		setHeavyAmmo(state.heavyAmmo());
		setMarried(state.married());
		// The level is written straight to synced data; the final refresh re-projects attributes
		// without healing.
		entityData.set(SHIP_LEVEL, state.shipLevel());
		shipExperience = state.shipExperience();
		setMorale(state.morale());
		refreshProgressionAttributes(false);
	}

	public ShipEquipmentInventory equipment()
	{
		return equipment;
	}

	/**
	 * Supply multiplier from the attribute snapshot, used when supplies are added.
	 */
	public double ammoSupplyMultiplier()
	{
		return attributesSnapshot().ammoSupply();
	}

	public double grudgeSupplyMultiplier()
	{
		return attributesSnapshot().grudgeSupply();
	}

	/**
	 * All or nothing: a non-positive amount always succeeds, too little grudge fails unchanged,
	 * and spending down to 0 tries to replenish before storing, so 10 minus 10 may end above 0.
	 */
	public boolean consumeGrudge(int amount)
	{
		if (amount <= 0)
		{
			return true;
		}
		if (getGrudge() < amount)
		{
			return false;
		}
		int remaining = getGrudge() - amount;
		if (remaining <= 0)
		{
			int replenished = GrudgeSupply.replenish(this);
			if (replenished > 0)
			{
				remaining += replenished;
			}
		}
		setGrudge(remaining);
		return true;
	}

	public ShipCargoInventory cargo()
	{
		return cargo;
	}

	public ShipFoodState foodState()
	{
		return foodState;
	}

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

    /**
     * Simulates insertion slot by slot and inserts one item into the first slot that accepts it
     * completely, playing a voice; creative players keep their stack.
     */
    private boolean tryEquipOne(ItemStack heldItem, Player player) {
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

    /**
     * Melee uses an eighth of light attack, so 40 light attack gives 5.
     */
    public double effectiveMeleeDamage() {
        return attributesSnapshot().lightAttack() * 0.125D;
    }

    public double effectiveLightAttackDamage() {
        return attributesSnapshot().lightAttack();
    }

    /** Only hostile ships keep a minimum light attack range; owned ships have none. */
    public double minimumLightAttackRange() {
        return this instanceof Enemy ? definition().minimumLightAttackRange() : 0.0D;
    }

    /**
     * The hit range attribute doubles as the maximum light attack range.
     */
    public double maximumLightAttackRange() {
        return attributesSnapshot().hitRange();
    }

    /** Consecutive ticks this ship has had line of sight to {@code target}; resets on target switch or occlusion. */
    public int trackOnSight(LivingEntity target) {
        // A new target restarts the count from 0.
        if (target != aimedTarget) {
            aimedTarget = target;
            onSightTicks = 0;
        }
        // Losing sight resets the count, so aiming must be continuous.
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
        // Fractions are truncated: level 75 gives 10 plus 10, 20 ticks, and levels above 150 go
        // below 10, for example level 200 gives 4.
        return (int) (20.0F * (150 - getShipLevel()) / 150.0F) + 10;
    }

    /**
     * Each call advances the sight counter, so it is meant to be called once per tick per target.
     */
    public boolean aimed(LivingEntity target) {
        return trackOnSight(target) >= aimTicks();
    }

    /**
     * On the client an invisible ship still glows for its own owner.
     */
    @Override
    public boolean isCurrentlyGlowing() {
        return super.isCurrentlyGlowing() || (level().isClientSide()
                && isInvisible() && ClientOwnerGlow.isLocalOwner(getOwnerUUID()));
    }

    /**
     * Fleet ships in a formation sail at their slowest fleet mate's speed plus the
     * formation bonus for their slot, capped by the configured limit.
     */
    private double formationMovement(double own) {
        // Hostile ships, ships whose owner is offline or not a server player, and client calls
        // keep their own movement.
        if (this instanceof Enemy || !(getOwnerPlayer() instanceof ServerPlayer owner)
                || !(level() instanceof ServerLevel server)) {
            return own;
        }
        AdmiralFleetRoster roster = AdmiralCapabilities.get(owner)
                .map(data -> data.fleetRoster()).orElse(null);
        if (roster == null) {
            return own;
        }
        // Only the first fleet holding this ship counts; formation 0 or below means no formation.
        for (int fleet = 0; fleet < 9; fleet++) {
            Optional<Integer> slot = roster.slotOf(fleet, getUUID());
            if (slot.isEmpty()) {
                continue;
            }
            int formation = roster.formation(fleet);
            if (formation <= 0) {
                return own;
            }
            double slowest = own;
            // The ship is compared with the up to 6 resolved members of that fleet, skipping empty
            // slots and itself.
            for (int member = 0; member < 6; member++) {
                PlayableShipEntity mate = FleetEntityResolver
                        .resolveMember(server, roster, owner.getUUID(), fleet, member).ship();
                if (mate == null || mate == this) {
                    continue;
                }
                slowest = Math.min(slowest, mate.attributesSnapshot().movement());
            }
            // The bonus uses scale index 4, and limit index 7 caps the result unless negative: 0.3
            // plus 0.05 under a limit of 0.32 gives 0.32.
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
        // Hostile ships are skipped because their speed is set from hostile stats.
        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null || hostileStats() != null) {
            return;
        }
        // The definition speed is scaled by formation movement over the level-based baseline, then
        // the effect modifiers are taken back out.
        double target = baseWithoutVanillaEffects(Attributes.MOVEMENT_SPEED,
                definition().movementSpeed() * formationMovement(attributesSnapshot().movement())
                        / Math.max(0.01D, baseMovement()));
        // The base value is rewritten only when it differs by more than 1e-9, avoiding needless
        // attribute updates.
        if (Math.abs(movement.getBaseValue() - target) > 1.0e-9) {
            movement.setBaseValue(target);
        }
    }

    /**
     * Lets other code switch idle strolling off; true by default and not saved.
     */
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
     * The legacy class id for which an active ring effect also counts as a searchlight.
     */
    private static final int AKATSUKI_CLASS_ID = 51;

    /** Owned ships of a whitelisted class collect items; hostile ships never do. */
    public boolean collectsItems() {
        // Collection is allowed by legacy class id from the fixed set, and never for hostile
        // ships.
        return !(this instanceof Enemy) && PICKUP_CLASS_IDS.contains(definition().legacyClassId());
    }

    /** Base pickup radius: 8 for legacy class 16, 4 for all others. */
    public float itemPickupBase() {
        // Legacy class 16 gets a base radius of 8, every other class 4.
        return definition().legacyClassId() == 16 ? 8.0F : 4.0F;
    }

    /**
     * The smaller of base plus follow distance and base plus half the attack range, so base 4,
     * follow 10 and range 12 give 10.
     */
    public double itemPickupRange() {
        double base = itemPickupBase();
        return Math.min(base + behaviorSettings().followMax(), base + maximumLightAttackRange() * 0.5D);
    }

    /**
     * True only while a run has time left and a water block.
     */
    public boolean isFishing() {
        return fishingTicksRemaining > 0 && fishingWater != null;
    }

    /** A flare or a searchlight lets the ship detect invisible entities. */
    public boolean detectsInvisible() {
        // Either support role enables detection.
        return hasSupportEquipment(LegacySupportEquipment.Role.FLARE) || hasSearchlight();
    }

    /**
     * A searchlight support slot, or an owned Akatsuki-class ship whose ring effect is active.
     */
    public boolean hasSearchlight() {
        // Checks the support slots first, then the Akatsuki-class ring rule.
        return hasSupportEquipment(LegacySupportEquipment.Role.SEARCHLIGHT)
                || (definition().legacyClassId() == AKATSUKI_CLASS_ID && !(this instanceof Enemy)
                && ringEffectsActive());
    }

    /** Applies the ring effect every 128 ticks on the server. */
    private void tickDestroyerRingEffect() {
        // Runs every 128 ticks on the server.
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
        // Needs a married owned ship with the ring effect enabled and grudge above 0; only listed
        // legacy classes give an effect.
        if (this instanceof Enemy || !ringEffectsActive() || getGrudge() <= 0) {
            return;
        }
        int level = getShipLevel();
        MobEffectInstance effect = switch (definition().legacyClassId()) {
            // Duration is 80 plus the level in ticks, and the amplifier grows with level: level
            // 100 in class 0 gives 180 ticks at amplifier 2.
            case 0, 54 ->
                    new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80 + level, level / 45, false, false);
            case 1, 51 ->
                    new MobEffectInstance(MobEffects.DIG_SPEED, 80 + level, level / 30, false, false);
            case 2, 52 ->
                    new MobEffectInstance(MobEffects.JUMP, 80 + level, level / 45 + 1, false, false);
            case 3 ->
                    new MobEffectInstance(MobEffects.DAMAGE_BOOST, 80 + level, level / 50, false, false);
            default -> null;
        };
        Player owner = getOwnerPlayer();
        // The owner must be within 16 blocks.
        if (effect != null && owner != null && distanceToSqr(owner) < 16 * 16) {
            owner.addEffect(effect);
        }
    }

    /**
     * Turns the ship on an attacker, unless the ship is waiting on orders, the attacker is
     * not a revenge target under {@link ShipTargetPolicy}, or the ship is busy with an ordered target.
     */
    public void retaliateAgainst(LivingEntity enemy) {
        // Client calls, dead ships, waiting ships and self-attacks are ignored.
        if (level().isClientSide() || !isAlive() || isOrderedToWait() || enemy == this) {
            return;
        }
        if (!ShipTargetPolicy.isRevengeTarget(this, enemy)) {
            return;
        }
        if (getTarget() != null && getTarget().isAlive() && isOrderedTarget(getTarget())) {
            return; // ordered targets outrank a fight-back
        }
        setTarget(enemy);
    }

    /** Morale spent per attack, by attack type. */
    public static final int MORALE_MELEE = 2;
    /**
     * Morale cost of light shell and anti-air attacks.
     */
    public static final int MORALE_LIGHT = 4;
    /**
     * Morale cost of every other attack type, through moraleCost's default.
     */
    public static final int MORALE_HEAVY = 6;
    /**
     * Hostile supply level; hostile ships refill to it when a supply drops below 500000.
     */
    private static final int HOSTILE_SUPPLY = 1000000;

    /**
     * Melee costs 2, light shells and anti-air 4, everything else 6.
     */
    public static int moraleCost(AttackType type) {
        return switch (type) {
            case MELEE -> MORALE_MELEE;
            case LIGHT_SHELL, ANTI_AIR -> MORALE_LIGHT;
            default -> MORALE_HEAVY;
        };
    }

    /** Marks the ship as in combat and spends morale if it is not hostile. */
    public void spendMorale(int cost) {
        // Every attack marks combat, hostile or not.
        combatTick = tickCount;
        if (!(this instanceof Enemy)) { // hostile ships spend no morale
            addMorale(-cost);
        }
    }

    /** True within 128 ticks of the last attack. */
    public boolean inCombat() {
        // For example an attack at tick 1000 keeps the ship in combat through tick 1128.
        return tickCount - combatTick <= 128;
    }

    /** Whether the light gun has finished resting. */
    public boolean lightGunReady() {
        // Uses level game time, so the rest survives the ship's own tick counter.
        return level().getGameTime() >= lightGunReadyTick;
    }

    /** Rests the light gun for the given number of ticks. */
    public void restLightGun(int ticks) {
        // Sets the ready time to now plus the given ticks.
        lightGunReadyTick = level().getGameTime() + ticks;
    }

    /**
     * Light attacks use delay channel 1 with the current attack speed.
     */
    public int lightAttackCooldownTicks() {
        return ShipRuntimeConfig.attackDelay(1, legacyAttackSpeed());
    }

    /**
     * Melee uses delay channel 0 with the current attack speed.
     */
    public int meleeAttackCooldownTicks() {
        return ShipRuntimeConfig.attackDelay(0, legacyAttackSpeed());
    }

    /**
     * Decodes a fresh copy, so changes must go back through setModernization.
     */
    public ShipModernization modernization() {
        return ShipModernization.fromPackedWide(entityData.get(MODERNIZATION));
    }

    public int modernizationLevel(ShipModernization.Axis axis) {
        return modernization().level(axis);
    }

    /**
     * Storing the packed value also refreshes attributes.
     */
    public void setModernization(ShipModernization modernization) {
        entityData.set(MODERNIZATION, modernization.packedWide());
        refreshProgressionAttributes(false);
    }

    /**
     * For example the ATTACK axis gives gui.shincolle.modernization.attack.
     */
    public static String modernizationAxisTranslationKey(ShipModernization.Axis axis) {
        return "gui.shincolle.modernization." + axis.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Equipment is created before cargo in the constructor, so the callback checks cargo before
     * refreshing logistics.
     */
    private void refreshEquipmentAttributes() {
        if (cargo != null) {
            logistics.refreshCargo();
        }
        refreshProgressionAttributes(false);
    }

    /** Pushes the current attribute snapshot onto the vanilla attributes. */
    private void refreshProgressionAttributes(boolean healToFull) {
        // The snapshot is recorded first, which stops aiStep from triggering again until the
        // snapshot changes.
        projectedAttributes = attributesSnapshot();
        // Hostile ships take the customise path and then rewrite the attack base.
        if (usesIndependentProgressionAttributes()) {
            customizeProgressionAttributes(healToFull);
            refreshAttackModifier();
            return;
        }
        ShipAttributeSnapshot values = projectedAttributes;

        AttributeInstance maxHealth = getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Maximum health is capped at 1024; healToFull refills health, and otherwise health
            // only drops to fit a lower maximum.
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
            // Attack damage is an eighth of light attack, matching effectiveMeleeDamage.
            attackDamage.setBaseValue(baseWithoutVanillaEffects(Attributes.ATTACK_DAMAGE,
                    values.lightAttack() * 0.125D));
            clearOldAttackModifier();
        }

        AttributeInstance movement = getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            // Movement follows the same formula as refreshFormationSpeed.
            movement.setBaseValue(baseWithoutVanillaEffects(Attributes.MOVEMENT_SPEED,
                    definition().movementSpeed() * formationMovement(values.movement())
                            / Math.max(0.01D, baseMovement())));
        }

        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (resistance != null) {
            resistance.setBaseValue(baseWithoutVanillaEffects(Attributes.KNOCKBACK_RESISTANCE,
                    values.knockbackResistance()));
        }

        // Called last so a subclass override sees the freshly written base values.
        customizeProgressionAttributes(healToFull);
    }

    /** Hostile ships apply their own scaled stats; owned ships change nothing here. */
    protected void customizeProgressionAttributes(boolean healToFull) {
        // Owned ships have no hostile stats and return at once.
        HostileShipStats stats = hostileStats();
        if (stats == null) {
            return;
        }
        ShipAttributeSnapshot values = attributesSnapshot();

        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(baseWithoutVanillaEffects(Attributes.MAX_HEALTH,
                    Math.min(values.health(), MAX_HEALTH_CAP)));
            // Health is refilled or trimmed to the new maximum.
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
            // Hostile ships always search 64 blocks.
            follow.setBaseValue(64.0D);
        }

        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (resistance != null) {
            resistance.setBaseValue(baseWithoutVanillaEffects(Attributes.KNOCKBACK_RESISTANCE,
                    values.knockbackResistance()));
        }

        // Step height grows with the scale level clamped to 0..3, from 1.0 up to 4.0.
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0D + Math.max(0, Math.min(3, scaleLevel())));
    }

    /**
     * Hostile ships use their own attribute path.
     */
    protected boolean usesIndependentProgressionAttributes() {
        return hostileStats() != null;
    }

    /**
     * Scale level last applied; -1 makes the first hostile tick apply stats.
     */
    private int appliedHostileScale = -1;
    /**
     * Stats last applied, compared by equality every 20 ticks.
     */
    private HostileShipStats appliedHostileStats;
    /**
     * Cap on the maximum health attribute; hostileDamageScale uses it to shrink damage when
     * hostile health exceeds it.
     */
    private static final float MAX_HEALTH_CAP = 1024.0F;
    /**
     * Client-side bow animation frame set by the renderer.
     */
    private int clientBowAttackFrame;

    /** Scales damage down for hostile ships whose health exceeds the max health cap. */
    public final float hostileDamageScale() {
        // Owned ships take damage unscaled.
        HostileShipStats stats = hostileStats();
        if (stats == null) {
            return 1.0F;
        }
        double effectiveHealth = attributesSnapshot().health();
        // Health within the cap gives 1; a hostile with 2048 health gives 0.5, so the capped bar
        // drops at the true rate.
        return effectiveHealth <= MAX_HEALTH_CAP ? 1.0F : (float) (MAX_HEALTH_CAP / effectiveHealth);
    }

    /**
     * Hostile stats are looked up by legacy class id and scale level; owned ships get null.
     */
    @Nullable
    public final HostileShipStats hostileStats() {
        return this instanceof Enemy ? HostileShipStats.of(definition().legacyClassId(), scaleLevel()) : null;
    }

    /**
     * Converts the hostile movement stat into attribute speed against the owned baseline of base
     * movement plus one level of growth.
     */
    private double hostileMovementSpeed(HostileShipStats stats) {
        LegacyShipStats legacy = definition().legacyStats();
        double owned = legacy.baseMovement() + 0.002D * legacy.movementGrowth();
        return definition().movementSpeed() * stats.movement() / Math.max(0.01D, owned);
    }

    /** Refills a hostile ship's grudge and ammo once they drop below half. */
    private void topUpHostileSupplies() {
        // Each hostile supply below 500000 is refilled to 1000000.
        if (!(this instanceof Enemy)) {
            return;
        }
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
        // Only living hostile ships on the server.
        if (!(this instanceof Enemy) || !isAlive()) {
            return;
        }
        int scale = scaleLevel();
        HostileShipStats current = hostileStats();
        // A scale change applies at once; other stat changes are noticed every 20 ticks.
        if (scale != appliedHostileScale
                || (tickCount % 20 == 0 && !Objects.equals(current, appliedHostileStats))) {
            // A fresh or fully healed ship is healed to the new maximum after re-application; a
            // wounded one keeps its health, trimmed if needed.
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
        // Heavy shells, torpedoes and anti-sub share channel 2, aircraft use 3, melee 0 and the
        // rest 1.
        int channel = type == AttackType.MELEE ? 0
                : type == AttackType.AIRCRAFT ? 3
                : type == AttackType.HEAVY_SHELL || type == AttackType.TORPEDO || type == AttackType.ANTI_SUB ? 2
                : 1;
        return ShipRuntimeConfig.attackDelay(channel, legacyAttackSpeed());
    }

    /**
     * Builds raw stats from hostile tables or from level, modernization and legacy growth, then
     * combines gear, morale, effects and formation; hostile ships skip gear, morale, formation and
     * config scaling.
     */
    public ShipAttributeSnapshot attributesSnapshot() {
        HostileShipStats hostile = hostileStats();
        ShipAttributeSnapshot raw;
        ShipAttributeSnapshot gear;
        ShipAttributeSnapshot morale;
        ShipAttributeSnapshot formation;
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
            // Attack adds modernization times level times 0.133 times attack growth to the level
            // value.
            double attack = ShipLevelAttributes.atLevel(definition(), shipLevel).attackDamage()
                    + modernizationLevel(ShipModernization.Axis.ATTACK) * shipLevel * 0.133D * legacy.attackGrowth();
            // Health grows by modernization plus one per level: base 20, growth 2, modernization 1
            // at level 50 gives 220.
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
            // Heavy attack is three times light attack, and knockback resistance is 0.005 per
            // level, so 0.5 at level 100.
            raw = new ShipAttributeSnapshot(
                    health, attack, attack * 3.0D, attack, attack * 3.0D, defense, speed,
                    rawMovement(), hit, 0.15D, 0.1D, 0.1D, rawMissReduction(),
                    0, 0, 0.0D, 1.0D, 1.0D, 1.0D, 1.0D, shipLevel * 0.005D);
            // Owned ships add equipment, morale and formation layers.
            gear = LegacyEquipmentAttributes.combined(equipment);
            morale = LegacyShipAttributeTables.morale(getMorale());
            formation = currentFormationAttributes();
        }
        // Active potion effects count for both kinds of ship.
        ShipAttributeSnapshot potion = LegacyPotionAttributes.from(getActiveEffects());
        if (hostile != null) return ShipAttributeSnapshot.assembleHostile(raw, potion);
        double[] scales = ShipAttributeConfig.scales();
        // Config scales apply to the raw values first, and limits apply when all layers are
        // assembled.
        raw = ShipAttributeSnapshot.scaledRaw(raw, scales);
        return ShipAttributeSnapshot.assemble(raw, gear, morale, potion, formation, scales,
                ShipAttributeConfig.limits());
    }

    /**
     * Includes modernization: base 0.3 with growth 1 at level 50 gives 0.4, and one movement
     * modernization gives 0.5.
     */
    private double rawMovement() {
        LegacyShipStats legacy = definition().legacyStats();
        return legacy.baseMovement()
                + (modernizationLevel(ShipModernization.Axis.MOVEMENT) + 1) * getShipLevel()
                        * 0.002D * legacy.movementGrowth();
    }

    /**
     * Level-based movement without modernization, used as the divisor for movement speed.
     */
    private double baseMovement() {
        LegacyShipStats legacy = definition().legacyStats();
        return legacy.baseMovement() + getShipLevel() * 0.002D * legacy.movementGrowth();
    }

    /**
     * Two definition ids get built-in miss reduction; all others none.
     */
    private double rawMissReduction() {
        return switch (definition().id()) {
            case "heavy_cruiser_ri" -> 0.15D;
            case "battleship_ta" -> 0.1D;
            default -> 0.0D;
        };
    }

    /**
     * The formation layer comes from the first fleet holding this ship; no owner, roster or fleet
     * gives the neutral layer.
     */
    private ShipAttributeSnapshot currentFormationAttributes() {
        Player owner = getOwnerPlayer();
        if (owner == null) return ShipAttributeSnapshot.NEUTRAL_FORMATION;
        AdmiralFleetRoster roster = AdmiralCapabilities.get(owner)
                .map(data -> data.fleetRoster()).orElse(null);
        if (roster == null) return ShipAttributeSnapshot.NEUTRAL_FORMATION;
        for (int fleet = 0; fleet < 9; fleet++) {
            Optional<Integer> slot = roster.slotOf(fleet, getUUID());
            if (slot.isPresent()) return LegacyShipAttributeTables.formation(roster.formation(fleet),
                    slot.get());
        }
        return ShipAttributeSnapshot.NEUTRAL_FORMATION;
    }

    /**
     * Formation of the first fleet holding this ship, or -1.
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

    /**
     * Kills saturate at Integer.MAX_VALUE; owned ships gain 2 morale when the kill came directly
     * from the ship or from a light shell.
     */
    @Override
    public void awardKillScore(Entity killed, int score, DamageSource source) {
        super.awardKillScore(killed, score, source);
        if (kills < Integer.MAX_VALUE) kills++;
        if (!(this instanceof Enemy)
                && (source.getDirectEntity() == this
                        || source.getDirectEntity() instanceof LightShellEntity)) {
            addMorale(2);
        }
    }

    /**
     * Attack speed from the snapshot, used for every delay channel.
     */
    public double legacyAttackSpeed() {
        return attributesSnapshot().attackSpeed();
    }

    /**
     * Attack speed relative to the level baseline, whose divisor is at least 0.2.
     */
    private double attackSpeedMultiplier() {
        LegacyShipStats legacy = definition().legacyStats();
        double baseline = legacy.baseAttackSpeed() + getShipLevel() * 0.004D * legacy.attackSpeedGrowth();
        return attributesSnapshot().attackSpeed() / Math.max(0.2D, baseline);
    }

    /**
     * Movement relative to the level baseline, whose divisor is at least 0.01.
     */
    private double movementSpeedMultiplier() {
        LegacyShipStats legacy = definition().legacyStats();
        double baseline = legacy.baseMovement() + getShipLevel() * 0.002D * legacy.movementGrowth();
        return attributesSnapshot().movement() / Math.max(0.01D, baseline);
    }

    /**
     * For example 0.3 defense gives a multiplier of 0.7.
     */
    public double defenseDamageMultiplier() {
        return 1.0D - attributesSnapshot().defense();
    }

    /**
     * Accuracy is taken from the hit range attribute.
     */
    @Override
    public CombatStats combatStats() {
        ShipAttributeSnapshot values = attributesSnapshot();
        return new CombatStats(values.hitRange(), values.dodge(), values.defense(), values.antiAir());
    }

    public double legacyMissReduction() {
        return attributesSnapshot().missReduction();
    }

    /**
     * Critical, double-hit and triple-hit rates from the snapshot.
     */
    @Override
    public CombatRates combatRates() {
        ShipAttributeSnapshot values = attributesSnapshot();
        return new CombatRates(values.critical(), values.doubleHit(), values.tripleHit());
    }

    /**
     * The multiplier of the first fleet holding this ship, or 1 with no owner, roster or fleet.
     */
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

    /**
     * Hostile ships use 1; owned ships multiply formation and morale, so 1.1 and 0.9 give 0.99.
     */
    public double currentAttackMultiplier() {
        if (hostileStats() != null) return 1.0D;
        return currentFormationAttackMultiplier() * currentMoraleAttackMultiplier();
    }

    /**
     * Strips the old modifier id and rewrites the attack base from the current snapshot.
     */
    private void refreshAttackModifier() {
        AttributeInstance attackDamage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage == null) return;
        clearOldAttackModifier();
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
        // Without the attribute the value is returned unchanged.
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) return effective;
        // Sums flat additions and base multipliers and multiplies total multipliers, counting only
        // effect modifiers present on this instance.
        double[] sums = {0.0D, 0.0D, 1.0D};
        for (MobEffectInstance effect : getActiveEffects()) {
            effect.getEffect().value().createModifiers(effect.getAmplifier(), (modified, modifier) -> {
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
        // With valid multipliers the effective value is divided back out: 0.4 under one total
        // multiplier of 0.2 gives 0.4 / 1.2, about 0.333; otherwise only additions are removed.
        return multiplyTotal > 0.0D && 1.0D + multiplyBase > 0.0D
                ? (effective / multiplyTotal - addition) / (1.0D + multiplyBase)
                : effective - addition;
    }

    /**
     * When searchlights are enabled, runs at the configured interval for ships with a searchlight,
     * placing a light in darkness below level 11 and renewing lights nearby otherwise.
     */
    private void tickSearchlight() {
        if (!ShipPresentationConfig.searchlights()
                || tickCount % ShipPresentationConfig.searchlightInterval() != 0) {
            return;
        }
        if (!hasSearchlight()) return;
        if (level().getMaxLocalRawBrightness(blockPosition()) < 11) {
            ShipLightBlockEntity.placeLight(level(), blockPosition());
        } else {
            ShipLightBlockEntity.renewNearbyLights(level(), blockPosition());
        }
    }

    /**
     * With flares enabled and flare equipment fitted, a light is placed in the block below the
     * target.
     */
    protected void flareTarget(Entity target) {
        if (level().isClientSide() || target == null || !ShipPresentationConfig.flares()
                || !hasSupportEquipment(LegacySupportEquipment.Role.FLARE)) {
            return;
        }
        ShipLightBlockEntity.placeLight(level(), target.blockPosition().below());
    }

    /**
     * Scans every equipment slot for a support item of the given role.
     */
    public boolean hasSupportEquipment(LegacySupportEquipment.Role role) {
        for (int slot = 0; slot < equipment().getSlots(); slot++) {
            if (equipment().getStackInSlot(slot).getItem() instanceof LegacySupportEquipmentItem item
                    && item.definition().role() == role) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normal light attack with the standard grudge and ammo costs.
     */
    public boolean fireLightAttack(Entity target) {
        return fireLightAttack(target, lightAttackGrudgeCost(), lightAttackAmmoCost(), false);
    }

    /**
     * Riding light attack; ridingAmmoCost currently equals the normal ammo cost.
     */
    public boolean fireRidingLightAttack(Entity target) {
        return fireLightAttack(target, lightAttackGrudgeCost(), ridingAmmoCost(), true);
    }

    public int ridingAmmoCost() {
        return lightAttackAmmoCost();
    }

    /**
     * Ammo per light attack depends on the ship class config.
     */
    public int lightAttackAmmoCost() {
        return ShipRuntimeConfig.ammo(definition().shipClass());
    }

    public int lightAttackGrudgeCost() {
        return ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.LIGHT_ATTACK);
    }

    /**
     * Aircraft cost six times the light ammo, so 2 becomes 12.
     */
    public int attackAmmoCost(AttackType type) {
        return lightAttackAmmoCost() * (type == AttackType.AIRCRAFT ? 6 : 1);
    }

    /**
     * Aircraft, light and anti-air, and all other attacks map to different grudge actions.
     */
    public int attackGrudgeCost(AttackType type) {
        return ShipRuntimeConfig.grudge(type == AttackType.AIRCRAFT
                ? ShipRuntimeConfig.Action.LIGHT_AIRCRAFT
                : type == AttackType.LIGHT_SHELL || type == AttackType.ANTI_AIR
                        ? ShipRuntimeConfig.Action.LIGHT_ATTACK
                        : ShipRuntimeConfig.Action.HEAVY_ATTACK);
    }

    /**
     * Checks side, target, grudge, ammo, liveness and friendliness before spending anything, then
     * pays, spawns a light shell that strikes at once, and plays effects and experience.
     */
    private boolean fireLightAttack(Entity target, int fuelCost, int ammoCost, boolean manual) {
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
        // The shell resolves its hit immediately rather than flying.
        projectile.strikeNow(target);
        ShipAttackEffects.lightMuzzle(this, target);
        playLightAttackSound();
        markRangedAttackPose();
        addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.LIGHT_ATTACK));
        return true;
    }

    /**
     * Sets the synced 50-tick pose and sends event 91 so clients start their own countdown.
     */
    protected final void markRangedAttackPose() {
        entityData.set(RANGED_ATTACK_POSE_TICKS, 50);
        level().broadcastEntityEvent(this, (byte) 91);
    }

    /**
     * Fires a heavy shell at a point, with an optional living, non-friendly target; heavy ammo is
     * taken first and stops the shot if it fails.
     */
    public boolean fireRidingHeavyAttack(Vec3 destination, @Nullable Entity target) {
        if (level().isClientSide() || getGrudge() < ShipRuntimeConfig.grudge(
                ShipRuntimeConfig.Action.HEAVY_ATTACK) || !canSupplyAmmo(ShipSupply.Kind.HEAVY, ridingAmmoCost())
                || (target != null && (!target.isAlive() || isFriendlyTarget(target)))) {
            return false;
        }
        if (!consumeHeavyAmmo(ridingAmmoCost())) return false;
        consumeGrudge(ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.HEAVY_ATTACK));
        LegacyHitSnapshot hit = LegacyHitSnapshot.capture(this, maximumLightAttackRange());
        // A miss scatters the impact point up to 5 blocks either way horizontally and up to 5
        // blocks up.
        if (hit.misses(position().distanceTo(destination), random.nextDouble())) {
            destination = destination.add(-5.0F + random.nextFloat() * 10.0F,
                    random.nextFloat() * 5.0F, -5.0F + random.nextFloat() * 10.0F);
            CombatFeedback.spawn(this, CombatText.MISS);
        }
        // HarbourHime ships deal three quarters of their heavy attack.
        double damage = this instanceof HarbourHimeEntity
                ? attributesSnapshot().heavyAttack() * 0.75D
                : attributesSnapshot().heavyAttack();
        HeavyShellEntity missile = new HeavyShellEntity(level(), this);
        missile.configure(damage, combatStats().accuracy(), attributesSnapshot().hitRange());
        missile.setImpactPoint(destination);
        missile.setNoGravity(true);
        missile.setPos(getX(), getEyeY() - 0.1D, getZ());
        Vec3 direction = destination.subtract(missile.position());
        // The shell flies without gravity at speed 1.5 and no spread toward the impact point.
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

    /**
     * Combat sounds use the configured volume at 0.85 of the voice pitch, with a voice on one shot
     * in eight.
     */
    private void playCombatSound(SoundEvent sound) {
        level().playSound(null, getX(), getY(), getZ(), sound, getSoundSource(),
                ShipPresentationConfig.attackVolume(), getVoicePitch() * 0.85F);
        if (random.nextInt(8) == 0) {
            ShipVoices.play(this, 1);
        }
    }

    /**
     * Allowed attack types per ship class; transports support none.
     */
    public boolean supportsAttack(AttackType type) {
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

    /**
     * Needs a spec for the type, enough grudge and enough ammo of the matching kind.
     */
    public boolean canAffordAttack(AttackType type) {
        AttackSpec spec = LegacyAttackSpecs.get(type);
        return spec != null && getGrudge() >= attackGrudgeCost(type)
                && canSupplyAmmo(ammoKind(type), attackAmmoCost(type));
    }

    /**
     * Hostile ships use heavy attack for heavy shells, an eighth of light for melee and light
     * attack for the rest.
     */
    public double effectiveAttackDamage(AttackType type) {
        ShipAttributeSnapshot values = attributesSnapshot();
        if (hostileStats() != null) {
            return switch (type) {
                case HEAVY_SHELL -> values.heavyAttack();
                case MELEE -> values.lightAttack() * 0.125D;
                default -> values.lightAttack();
            };
        }
        // Owned ships pick a base per type, adding anti-air or anti-sub bonuses where they apply.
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

    /**
     * Hostile ranges are the hit range, never below the spec minimum plus 0.1.
     */
    public double effectiveAttackRange(AttackType type) {
        HostileShipStats hostile = hostileStats();
        if (hostile != null) {
            return Math.max(LegacyAttackSpecs.get(type).minimumRange() + 0.1D,
                    attributesSnapshot().hitRange());
        }
        if (type == AttackType.LIGHT_SHELL) {
            return maximumLightAttackRange();
        }
        LegacyShipStats legacy = definition().legacyStats();
        // Owned ranges shift the spec maximum by the hit range gained beyond raw accuracy: maximum
        // 20, hit range 14 and raw 12 give 22.
        double rawRange = legacy.baseAccuracy()
                + (modernizationLevel(ShipModernization.Axis.RANGE) + 1.0D) * getShipLevel() * 0.02D * legacy.accuracyGrowth();
        return Math.max(LegacyAttackSpecs.get(type).minimumRange() + 0.1D,
                LegacyAttackSpecs.get(type).maximumRange() + attributesSnapshot().hitRange() - rawRange);
    }

    /**
     * Light shells and carrier aircraft use their own paths; every other type is checked for
     * target, support, target profile, distance, grudge and ammo before any cost is paid.
     */
    public boolean fireSpecialAttack(final AttackType type, final Entity target) {
        if (type == AttackType.LIGHT_SHELL) return fireLightAttack(target);
        if (type == AttackType.AIRCRAFT && this instanceof CarrierShipEntity carrier) {
            return carrier.launchAircraft(target);
        }
        if (level().isClientSide() || target == null || !target.isAlive() || isFriendlyTarget(target)) return false;
        if (!supportsAttack(type) || type == AttackType.MELEE) return false;
        // Targets that are not naval combat targets count as surface targets.
        TargetProfile profile = target instanceof CombatTarget naval
                ? naval.combatTargetProfile()
                : TargetProfile.SURFACE;
        if (!profile.canBeAttackedBy(type)) return false;
        AttackSpec spec = LegacyAttackSpecs.get(type);
        double distance = distanceTo(target);
        // The target must lie between the spec minimum range and the effective range.
        if (distance < spec.minimumRange() || distance > effectiveAttackRange(type)) return false;
        if (getGrudge() < attackGrudgeCost(type) || !canSupplyAmmo(ammoKind(type), attackAmmoCost(type))) return false;
        TypedCombatProjectileEntity projectile = switch (type) {
            case ANTI_AIR -> new AntiAirShellEntity(level(), this);
            case HEAVY_SHELL -> new HeavyShellEntity(level(), this);
            case TORPEDO -> new TorpedoEntity(level(), this);
            case ANTI_SUB -> new DepthChargeEntity(level(), this);
            default -> throw new IllegalArgumentException("unsupported special attack " + type);
        };
        // Grudge is taken before ammo; a false from the ammo consumption ends the attack before
        // the projectile spawns.
        consumeGrudge(attackGrudgeCost(type));
        if (!ShipSupply.consume(this, ammoKind(type), attackAmmoCost(type))) return false;
        flareTarget(target);
        projectile.configure(effectiveAttackDamage(type), combatStats().accuracy(), effectiveAttackRange(type));
        // Only depth charges keep gravity.
        projectile.setNoGravity(type != AttackType.ANTI_SUB);
        projectile.setPos(getX(), getEyeY() - 0.1D, getZ());
        // Aims at the target's eye height; torpedoes travel at 1.1 and other shells at 1.5.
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
        // Anti-air earns light attack experience, the other types heavy attack experience.
        addShipExperience(ShipRuntimeConfig.experience(type == AttackType.ANTI_AIR
                ? ShipRuntimeConfig.Experience.LIGHT_ATTACK : ShipRuntimeConfig.Experience.HEAVY_ATTACK));
        return true;
    }

    /**
     * Clients read their local countdown, the server the synced value.
     */
    public int rangedAttackPoseTicks() {
        return level().isClientSide() ? clientRangedAttackPoseTicks
                : entityData.get(RANGED_ATTACK_POSE_TICKS);
    }

    public int clientBowAttackFrame() {
        return clientBowAttackFrame;
    }

    /**
     * Only the client stores the frame; diagnostics log changes to frames up to 13.
     */
    public void setClientBowAttackFrame(int value) {
        if (level().isClientSide()) {
            if (FACE_DIAGNOSTICS && value != clientBowAttackFrame && value <= 13) {
                LogUtils.getLogger().info("CLIENT_BOW_POSE entity={} tick={} primary={} before={} after={}",
                        getUUID(), tickCount, clientRangedAttackPoseTicks, clientBowAttackFrame, value);
            }
            clientBowAttackFrame = value;
        }
    }

    /**
     * Only the client stores the value, and diagnostics log every call.
     */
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
        // Starts the 12-tick melee pose on the server only.
        if (!level().isClientSide()) entityData.set(MELEE_ATTACK_POSE_TICKS, 12);
    }

    /** Returns the tick countdown for the visible melee attack pose. */
    public int meleeAttackPoseTicks() {
        return entityData.get(MELEE_ATTACK_POSE_TICKS);
    }

    /**
     * Friendly targets are never hit; the attack base is refreshed before the vanilla attack so
     * damage reflects the current snapshot.
     */
    @Override
    public boolean doHurtTarget(final Entity target) {
        if (isFriendlyTarget(target)) return false;
        refreshAttackModifier();
        boolean attacked = super.doHurtTarget(target);
        if (attacked) {
            ShipEmoteReactions.attack(this);
            if (random.nextInt(3) == 0) ShipVoices.play(this, 1);
            addShipExperience(ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MELEE));
        }
        return attacked;
    }

    /**
     * True when both the grudge and light ammo costs can be paid.
     */
    public boolean canFireLightAttack() {
        return getGrudge() >= lightAttackGrudgeCost()
                && canSupplyAmmo(ShipSupply.Kind.LIGHT, lightAttackAmmoCost());
    }

    /**
     * Heavy shells, torpedoes and anti-sub use heavy ammo, everything else light.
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
        // Hostile ships spare other hostile ships and spectating or invulnerable players.
        if (this instanceof Enemy) {
            if (target instanceof ShipEntity && target instanceof Enemy) return true;
            return target instanceof Player player
                    && (player.isSpectator() || player.getAbilities().invulnerable);
        }
        UUID ownerUUID = getOwnerUUID();
        // An unowned, non-hostile ship treats nothing as friendly.
        if (ownerUUID == null) return false;
        if (target instanceof Player player) {
            // With friendly fire off every player is friendly; with it on only the owner is.
            return ownerUUID.equals(player.getUUID()) || !ShipTeamConfig.friendlyFire();
        }
        if (target instanceof PlayableShipEntity ship && ownerUUID.equals(ship.getOwnerUUID())) {
            return true;
        }
        // Ships with the same owner are always friendly, and allies only without friendly fire.
        return !ShipTeamConfig.friendlyFire() && TeamRelations.isAlly(this, target);
    }

    // ---- legacy ship members called by the story, npc and world generation code ----
    private int captainFaction = -1, fleetGen, downedHeal;
    /**
     * Home position of a captain ship; non-null marks it a captain.
     */
    private BlockPos captainHome;
    /**
     * Downed flag, saved and checked in aiStep and mobInteract.
     */
    private boolean downed;

    /** The legacy ship class id of this ship. */
    public int getShipClass() { return definition().legacyClassId(); }

    /**
     * Sets the level with no clamp and re-projects attributes.
     */
    public void setShipLevel(int level, boolean healToFull) {
        entityData.set(SHIP_LEVEL, level);
        refreshProgressionAttributes(healToFull);
    }

    public void calcShipAttributes(int flags, boolean healToFull) { refreshProgressionAttributes(healToFull); }
    public void addGrudge(int amount) { setGrudge(getGrudge() + amount); }
    public void addAmmoLight(int amount) { setAmmo(getAmmo() + amount); }
    public void addAmmoHeavy(int amount) { setHeavyAmmo(getHeavyAmmo() + amount); }
    public boolean hasAmmoHeavy() { return getHeavyAmmo() > 0; }

    @Override public Entity getEntityTarget() { return getTarget(); }
    @Override public void setEntityTarget(Entity target) { setTarget(target instanceof LivingEntity living ? living : null); }
    /**
     * The legacy player id derived from the owner UUID.
     */
    @Override public int getPlayerUID() { return playerUid(getOwnerUUID()); }
    @Override public Entity getHostEntity() { return getOwnerPlayer(); }

    /** The legacy int id of a player: a positive number made from the UUID, -1 for none. */
    public static int playerUid(UUID id) { return id == null ? -1 : (id.hashCode() & Integer.MAX_VALUE) | 1; }

    /**
     * A ship is a captain exactly when it has a captain home.
     */
    public boolean isCaptain() { return captainHome != null; }
    public int getCaptainFaction() { return captainFaction; }
    public BlockPos getCaptainHome() { return captainHome; }

    /**
     * Sets both captain fields; clearCaptain passes -1 and null.
     */
    public void setCaptain(int faction, BlockPos home) {
        captainFaction = faction;
        captainHome = home;
    }

    public void clearCaptain() { setCaptain(-1, null); }

    /** Rebuilds the goal lists, e.g. after the owner changed or captain goals were stripped. */
    public void resetAI() {
        // Removes every goal and target goal before registerGoals adds the set for the current
        // ship.
        goalSelector.removeAllGoals(goal -> true);
        targetSelector.removeAllGoals(goal -> true);
        registerGoals();
    }

    public boolean isDowned() { return downed; }

    /**
     * Any change of downed state restarts the heal count.
     */
    public void setDowned(boolean value) {
        downed = value;
        downedHeal = 0;
    }

    /** Counts the heal ticks of a downed ship and returns the new count. */
    public int addDownedHeal() { return ++downedHeal; }
    /**
     * Fleet generation number, saved and restored as FleetGen.
     */
    public int getFleetGen() { return fleetGen; }
    public void setFleetGen(int gen) { fleetGen = gen; }
}
