package com.brirera.shincolle.entity;
import com.brirera.shincolle.blockentity.WaypointNode;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.combat.RidingSkillCooldowns;
import com.brirera.shincolle.entity.interaction.ShipCaress;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipFaceState;
import com.brirera.shincolle.entity.state.ShipFoodState;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.entity.state.ShipStateCodec;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.task.ShipCookingTask;
import com.brirera.shincolle.entity.task.ShipFishingTask;
import com.brirera.shincolle.entity.task.ShipLogistics;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.particle.EmotionParticles;
import com.brirera.shincolle.particle.ShipEmotion;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider,
		HasCustomInventoryScreen {
	private static final double COMMAND_POSITION_START_SQR = 9.0;
	/** Ticks before another command reaction emote may be shown. */
	private static final int EMOTE_COOLDOWN_MIN_TICKS = 25;
	private final RidingSkillCooldowns ridingCooldowns = new RidingSkillCooldowns();
	private final ShipEquipmentInventory equipment;
	private final ShipCargoInventory cargo;
	private final ShipLogistics logistics = new ShipLogistics(this);
	private static final EntityDataAccessor<Optional<BlockPos>> COMMAND_POSITION = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
	/** Entity id the ship is guard-moving with, or -1. */
	private static final EntityDataAccessor<Integer> GUARDED_ENTITY = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.INT);
	/** True while the hime rigging has health left. */
	private static final EntityDataAccessor<Boolean> RIGGING_PRESENT = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> ORDERED_TO_WAIT = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
	private int primaryEmotion;
	/** Crane state, clamped to 0..2; 0 means idle. */
	private static final EntityDataAccessor<Integer> CRANE_STATE = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.INT);
	/** Maximum food saturation. */
	private static final int FOOD_SATURATION_MAX = 10;
	private ShipFoodState foodState = ShipFoodState.empty();
	/** Range passed along with every emote particle send. */
	private static final double EMOTE_SHOW_DISTANCE = 64.0;
	/** Two-bit presentation flags. */
	private static final EntityDataAccessor<Integer> PRESENTATION_FLAGS = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<String> OWNER_LABEL = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> UNIT_LABELS = SynchedEntityData.defineId(
			PlayableShipEntity.class, EntityDataSerializers.STRING);
	private final HimeRiggingPart[] himeParts = createHimeParts();
	private float riggingHealth;
	private boolean noFuel;
	private UUID orderedTargetId;
	private int kills;
	private boolean freshHostile = true;
	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A ship loaded from a save is never treated as freshly spawned. Only newly created ships
		// keep the default of true.
		freshHostile = false;
		applyPersistentState(ShipStateCodec.read(tag), true);
		setBehaviorSettings(tag.contains("BehaviorSettings", Tag.TAG_INT)
				? ShipBehaviorSettings.unpack(tag.getInt("BehaviorSettings"))
				: defaultBehaviorSettings());
		ridingCooldowns.restore(tag.getIntArray("RidingSkillCooldowns"), tag.getIntArray("RidingSkillMaxima"));
		noFuel = tag.getBoolean("NoFuel");
		setAutoRationLevel(tag.contains("AutoCR", Tag.TAG_INT)
				? tag.getInt("AutoCR") : 3);
		if (tag.contains("Equipment", Tag.TAG_COMPOUND)) {
			equipment.deserializeNBT(registryAccess(), tag.getCompound("Equipment"));
		}
		if (tag.contains("Cargo", Tag.TAG_COMPOUND)) {
			cargo.deserializeNBT(registryAccess(), tag.getCompound("Cargo"));
		}
		logistics.setAutoPump(tag.getBoolean("AutoPump"));
		logistics.refreshCargo();
		foodState = new ShipFoodState(
				tag.contains("FoodSaturation") ? tag.getInt("FoodSaturation") : 0, FOOD_SATURATION_MAX);
		primaryEmotion = tag.contains("Expression")
				? ShipExpressionState.byLegacyId(tag.getInt("Expression")).legacyId()
				: ShipExpressionState.NORMAL.legacyId();
		if (level().isClientSide()) {
			faceState.receive(primaryEmotion);
		}
		// These two settings default to on when the key is absent; a plain getBoolean would give
		// false.
		setAutoCollectionEnabled(!tag.contains("AutoCollection") || tag.getBoolean("AutoCollection"));
		setRingEffectEnabled(!tag.contains("RingEffect") || tag.getBoolean("RingEffect"));
		// Without a saved choice, non-hostile ships default to PvP priority.
		setPvpPriorityEnabled(tag.contains("PVPFirst")
				? tag.getBoolean("PVPFirst") : !(this instanceof Enemy));
		setAntiAirEnabled(tag.getBoolean("AA"));
		setAntiSubEnabled(tag.getBoolean("ASM"));
		setModernization(tag.contains("Modernization", Tag.TAG_COMPOUND)
				? ShipModernization.load(tag.getCompound("Modernization")) : new ShipModernization());
		setTaskSettings(new ShipTaskSettings(tag.getInt("TaskSide")));
		setWorkMode(ShipWorkMode.byId(tag.getInt("WorkMode")));
		// Negative stored kill counts load as 0.
		kills = Math.max(0, tag.getInt("Kills"));
		// -1 marks the body part as unassigned; sensitiveBody() then picks one at random the first
		// time it is asked.
		sensitiveBody = tag.contains("SensitiveBody") ? tag.getInt("SensitiveBody") : -1;
		setModelDisplayState(tag.contains("ModelDisplayState") ? tag.getInt("ModelDisplayState") : 1);
		setCraneState(tag.contains("Crane") ? tag.getInt("Crane") : 0);
		// Only the low two bits are kept, so a stored 6 loads as 2.
		entityData.set(PRESENTATION_FLAGS, tag.contains("PresentationFlags") ? tag.getInt("PresentationFlags") & 3 : 3); // both flags set by default
		lastTimeAnnouncement = Long.MIN_VALUE;
		entityData.set(OWNER_LABEL, tag.getString("OwnerLabel"));
		entityData.set(UNIT_LABELS, tag.getString("UnitLabels"));
		riggingHealth = tag.getFloat("HimeRiggingHealth");
		// The rigging flag is only synced for ships that create hime parts.
		if (himeParts != null) {
			entityData.set(RIGGING_PRESENT, riggingHealth > 0.0F);
		}
		// Patrol and command state is cleared before the optional subtags are read, so a save
		// without them loads with no patrol and no command rather than keeping stale values.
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
				// The setter also updates the synced position on the server. The combat flag is
				// only read when a position exists.
				setCommandedPosition(BlockPos.of(command.getLong("Position")));
				commandAllowsCombat = command.getBoolean("Combat");
			}
		}
		// Any live hook is discarded before loading. The hook itself is not stored; only the
		// countdown and the water block are, and the tick spawns a new hook for them.
		resetFishingTask();
		if (tag.contains("FishingTask", Tag.TAG_COMPOUND)) {
			CompoundTag fishing = tag.getCompound("FishingTask");
			fishingTicksRemaining = Math.max(0, fishing.getInt("Remaining"));
			// The water block is only restored while ticks remain. A finished or empty task loads
			// with no water.
			if (fishingTicksRemaining > 0 && fishing.contains("Water")) {
				fishingWater = BlockPos.of(fishing.getLong("Water"));
			}
		}
		miningTicksRemaining = Math.max(0, tag.getInt("MiningTask"));
	}
	public boolean isOrderedToWait() {
		return entityData.get(ORDERED_TO_WAIT);
	}
	@Override
	protected boolean isMovementLocked() {
		return isOrderedToWait() || craneState() > 0;
	}
	public int craneState() {
		return entityData.get(CRANE_STATE);
	}
	/**
	 * Clamps the crane state to 0..2; an active crane stops targeting and movement and
	 * dismounts ships riding on or carried by this one.
	 */
	public void setCraneState(int state) {
		// Out-of-range values are clamped: 5 stores 2 and -1 stores 0.
		int clamped = Mth.clamp(state, 0, 2);
		entityData.set(CRANE_STATE, clamped);
		if (clamped > 0 && !level().isClientSide()) {
			setTarget(null);
			stopSurfaceRoute();
			stopHorizontalMovement();
			if (this instanceof AkatsukiEntity akatsuki) {
				akatsuki.dismountSixthDivision();
			}
			// A ship mounted on an Akatsuki is released through the whole-division dismount. From
			// any other playable ship it only stops riding, and non-ship vehicles are kept.
			if (getVehicle() instanceof AkatsukiEntity mountedAkatsuki) {
				mountedAkatsuki.dismountSixthDivision();
			} else if (getVehicle() instanceof PlayableShipEntity) {
				stopRiding();
			}
			// The passenger list is copied first because stopRiding changes getPassengers() while
			// the loop is running.
			for (net.minecraft.world.entity.Entity passenger : List.copyOf(getPassengers())) {
				if (passenger instanceof PlayableShipEntity) {
					passenger.stopRiding();
				}
			}
		}
	}
	public void setOrderedToWait(boolean orderedToWait) {
		entityData.set(ORDERED_TO_WAIT, orderedToWait);
		// Only the server drops the target and stops movement. The client just sees the synced
		// flag.
		if (orderedToWait && !level().isClientSide()) {
			setTarget(null);
			stopSurfaceRoute();
			stopHorizontalMovement();
		}
	}
	public boolean hasWaypointPatrol() {
		return waypointTarget != null;
	}
	private BlockPos waypointTarget;
	private BlockPos lastWaypoint;
	private int waypointStayTicks;
	private BlockPos commandedPosition;
	private UUID guardedEntityId;
	private int emoteCooldown;
	private final ShipFaceState faceState = new ShipFaceState();
	private int sensitiveBody = -1;
	private boolean commandAllowsCombat;
	private int fishingTicksRemaining;
	private BlockPos fishingWater;
	private ShipFishingHookEntity fishingHook;
	private int miningTicksRemaining;
	private long lastTimeAnnouncement = Long.MIN_VALUE;
	private boolean collectingNearbyItem;
	public boolean isCollectingNearbyItem() {
		return collectingNearbyItem;
	}
	public void setCollectingNearbyItem(boolean collectingNearbyItem) {
		this.collectingNearbyItem = collectingNearbyItem;
	}
	public void orderAttack(LivingEntity target) {
		setOrderedToWait(false);
		// An attack order cancels a hold-position command that forbids combat. Commands that allow
		// combat are kept.
		if (hasPositionCommand() && !commandAllowsCombat()) {
			stopPositionCommand();
		}
		orderedTargetId = target.getUUID();
		setTarget(target);
	}
	public boolean isOrderedTarget(LivingEntity target) {
		return target != null && orderedTargetId != null && orderedTargetId.equals(target.getUUID());
	}
	private void tickOrderedTarget() {
		if (orderedTargetId == null) {
		} else {
			LivingEntity target = getTarget();
			// The order is forgotten once the current target is gone, dead, or a different entity.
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
	public boolean commandAllowsCombat() {
		// With no position command, combat is always allowed.
		return commandedPosition == null || commandAllowsCombat;
	}
	public boolean travellingToPost() {
		if (riddenByPlayer() || isOrderedToWait() || craneState() > 0) {
			return false;
		}
		if (hasPositionCommand()) {
			return commandedPosition().map(p -> distanceToSqr(Vec3.atBottomCenterOf(p)) >= COMMAND_POSITION_START_SQR)
					.orElse(false);
		}
		if (hasWaypointPatrol()) {
			return waypointTarget().map(p -> {
				BlockEntity blockEntity = level().getBlockEntity(p);
				// A waypoint counts only when its block entity is a WaypointNode owned by this
				// ship's owner. Otherwise the ship is not travelling.
				return blockEntity instanceof WaypointNode node
						&& node.isOwnedBy(getOwnerUUID()) && distanceToSqr(node.navigationTarget()) >= COMMAND_POSITION_START_SQR;
			}).orElse(false);
		}
		return false;
	}
	public void startPositionCommand(BlockPos target, boolean allowsCombat) {
		stopWaypointPatrol();
		resetFishingTask();
		guardedEntityId = null;
		entityData.set(GUARDED_ENTITY, -1);
		// An immutable copy is stored, so later changes to a mutable position passed in do not
		// move the post.
		setCommandedPosition(target.immutable());
		commandAllowsCombat = allowsCombat;
		setOrderedToWait(false);
	}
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
	private void setCommandedPosition(BlockPos position) {
		commandedPosition = position;
		// The synced copy is written only on the server. On the client only the local field
		// changes.
		if (!level().isClientSide()) {
			entityData.set(COMMAND_POSITION, Optional.ofNullable(position));
		}
	}
	public Optional<BlockPos> syncedCommandPosition() {
		return entityData.get(COMMAND_POSITION);
	}
	public int syncedGuardedEntityId() {
		return entityData.get(GUARDED_ENTITY);
	}
	/** Move-point order, guard-mode flavour; toggles off when the same entity is picked again. */
	public void toggleGuardEntity(net.minecraft.world.entity.Entity target) {
		if (guardedEntityId != null && guardedEntityId.equals(target.getUUID())) {
			stopPositionCommand(); //stops the movement, including the following
			return;
		}
		setTarget(null);
		// startPositionCommand clears guardedEntityId, so the guard id has to be set after it.
		// Swapping these two steps would leave the guard order empty.
		startPositionCommand(target.blockPosition(), false);
		guardedEntityId = target.getUUID();
		// Clients receive the network entity id, while the UUID stays on the server for lookups.
		entityData.set(GUARDED_ENTITY, target.getId());
		reactToCommand();
	}
	public net.minecraft.world.entity.Entity guardedEntity() {
		// Always null on the client.
		return guardedEntityId != null && level() instanceof ServerLevel server
				? server.getEntity(guardedEntityId) : null;
	}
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
		// Reactions are server-only and need grudge above 0.
		if (!(level() instanceof ServerLevel) || getGrudge() <= 0) {
			return;
		}
		// Once the cooldown has run out, a reaction has a one in three chance, and each shown
		// reaction resets the cooldown to 25 ticks.
		if (emoteCooldown <= 0 && random.nextInt(3) == 0) {
			emoteCooldown = EMOTE_COOLDOWN_MIN_TICKS;
			ShipMorale.State mood = ShipMorale.state(getMorale());
			List<ShipEmotion> emotes = new ArrayList<>();
			if (mood == ShipMorale.State.TIRED || mood == ShipMorale.State.EXHAUSTED) {
				// Cases 0, 4 and 7 fall to AWKWARD, so it has 3 chances in 8. Case 1 shows two
				// emotes.
				switch (random.nextInt(8)) {
					case 1 -> { emotes.add(ShipEmotion.DROP); emotes.add(ShipEmotion.TONGUE); }
					case 2 -> emotes.add(ShipEmotion.TONGUE);
					case 3 -> emotes.add(ShipEmotion.QUESTION);
					case 5 -> emotes.add(ShipEmotion.CONFUSED);
					case 6 -> emotes.add(ShipEmotion.NOD);
					default -> emotes.add(ShipEmotion.AWKWARD);
				}
			} else {
				// Cases 0, 5 and 6 fall to NOD, so it has 3 chances in 7.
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
		if (level() instanceof ServerLevel server) {
			EmotionParticles.send(server, this, emote, emoteHeight(), 0, EMOTE_SHOW_DISTANCE, position());
		}
	}
	public float emoteHeight() {
		// For example, a waiting ship 2.0 tall shows emotes at 0.8.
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
		if (sensitiveBody < 0) {
			randomizeSensitiveBody();
		}
		return sensitiveBody;
	}
	public void randomizeSensitiveBody() {
		sensitiveBody = ShipCaress.randomSensitiveBody(random);
	}
	private void tickFishingTask() {
		if (level() instanceof ServerLevel serverLevel && workMode() == ShipWorkMode.FISHING
				&& ShipTaskConfig.enabled(ShipWorkMode.FISHING)
				&& hasPositionCommand() && !commandAllowsCombat && commandedPosition != null
				&& !(distanceToSqr(Vec3.atBottomCenterOf(commandedPosition)) >= COMMAND_POSITION_START_SQR) && getTarget() == null
				&& getGrudge() >= ShipTaskConfig.grudgeCost(ShipWorkMode.FISHING)) {
			ItemStack rod = ShipFishingTask.fishingRod(this).orElse(null);
			// Without a rod the task is cancelled and any hook is removed.
			if (rod == null) {
				resetFishingTask();
				return;
			}
			if (fishingTicksRemaining > 0 && fishingWater != null) {
				ensureFishingHook(serverLevel); //rejoin the bobber
				// Pre-decrement: with 1 tick remaining, this tick brings it to 0 and completes the
				// catch.
				if (--fishingTicksRemaining > 0) {
					return;
				}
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
				// The task resets whether or not the catch succeeded, so the next tick searches
				// for water again.
				resetFishingTask();
				return;
			}
			fishingWater = ShipFishingTask.findFishingWater(serverLevel, commandedPosition).orElse(null);
			// Without nearby water the ship idles at its post and searches again next tick.
			if (fishingWater == null) {
				return;
			}
			fishingTicksRemaining = ShipTaskConfig.duration(ShipWorkMode.FISHING, getRandom());
			ensureFishingHook(serverLevel);
			return;
		}
		resetFishingTask();
	}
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
	private void ensureFishingHook(ServerLevel server) {
		// An existing hook is reused until it is removed.
		if (fishingHook != null && !fishingHook.isRemoved()) {
			return;
		}
		fishingHook = (ShipFishingHookEntity) ModEntities.SHIP_FISHING_HOOK.get().create(server);
		// create may return null. The countdown still runs without a hook.
		if (fishingHook == null) {
			return;
		}
		fishingHook.setOwner(this);
		// The bobber is centred on the water block, 0.875 above its base.
		fishingHook.setPos(fishingWater.getX() + 0.5, fishingWater.getY() + 0.875, fishingWater.getZ() + 0.5);
		// When the spawn fails, the hook is dropped so that the next tick tries again.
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
	private void tickCookingTask() {
		if (level() instanceof ServerLevel serverLevel && workMode() == ShipWorkMode.COOKING
				&& ShipTaskConfig.enabled(ShipWorkMode.COOKING)
				&& hasPositionCommand() && !commandAllowsCombat && commandedPosition != null
				&& !(distanceToSqr(Vec3.atBottomCenterOf(commandedPosition)) >= COMMAND_POSITION_START_SQR)
				&& getTarget() == null) {
			// Cooking uses the same at-post gate as fishing, but with no grudge check and no reset
			// when the gate fails.
			ShipCookingTask.tick(this, serverLevel, commandedPosition);
		}
	}
}
