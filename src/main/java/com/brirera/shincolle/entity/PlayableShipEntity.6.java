package com.brirera.shincolle.entity;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.interaction.ShipEmoteReactions;
import com.brirera.shincolle.entity.progression.ShipProgression;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipFaceState;
import com.brirera.shincolle.entity.state.ShipFoodState;
import com.brirera.shincolle.entity.state.ShipModelDisplayState;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.entity.state.ShipPersistentState;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.entity.supply.ShipUpkeep;
import com.brirera.shincolle.entity.task.ShipCraftingTask;
import com.brirera.shincolle.entity.task.ShipMiningTask;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.equipment.ShipEquipmentInventory;
import com.brirera.shincolle.init.ModSounds;
import com.brirera.shincolle.inventory.ShipCargoInventory;
import com.brirera.shincolle.item.CombatRationTransaction;
import com.brirera.shincolle.item.RepairBucketTransaction;
import com.brirera.shincolle.particle.ShipEmotion;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A player-ownable ship whose owner, grudge, ammo, level, morale, task and display state are held
 * in synced entity data. Experience, patrol, fuel-lock and task countdowns are kept as server-side
 * fields.
 */
public abstract class PlayableShipEntity extends ShipEntity implements MenuProvider, CombatStatsProvider, HasCustomInventoryScreen
{

	private final ShipEquipmentInventory equipment;
	private final ShipCargoInventory cargo;

	private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(PlayableShipEntity.class,
	            																			   EntityDataSerializers.OPTIONAL_UUID);
	private static final EntityDataAccessor<Integer> GRUDGE =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> AMMO =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> HEAVY_AMMO =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> MARRIED =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> SHIP_LEVEL =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> MORALE =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> TASK_SETTINGS =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> WORK_MODE =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);
	private int primaryEmotion;
	private static final EntityDataAccessor<Integer> MODEL_DISPLAY_STATE =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.INT);

	private int shipExperience;
	private ShipFoodState foodState = ShipFoodState.empty();
	private BlockPos waypointTarget;
	private BlockPos lastWaypoint;
	private int waypointStayTicks;
	private BlockPos commandedPosition;
	private int secondaryEmotion;

	private final ShipFaceState faceState = new ShipFaceState();
	private boolean commandAllowsCombat;
	private int miningTicksRemaining;

	private static final EntityDataAccessor<String> OWNER_LABEL =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> UNIT_LABELS =
	        SynchedEntityData.defineId(PlayableShipEntity.class, EntityDataSerializers.STRING);
	private boolean noFuel;

	/**
	 * Mining requires all of the following: server side, mining mode enabled, a position command
	 * without combat, the ship within 6 blocks of the commanded spot (36 is 6 squared), no target,
	 * and enough grudge for the task. If any check fails, the countdown resets and the progress is
	 * lost.
	 */
	private void tickMiningTask()
	{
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
		if (pickaxe == null || !ShipMiningTask.hasMiningGround(serverLevel, blockPosition()))
		{
			miningTicksRemaining = 0;
			return;
		}
		// On the first eligible tick, the countdown is only armed. Work starts counting down on
		// the next tick.
		if (miningTicksRemaining <= 0)
		{
			miningTicksRemaining = ShipTaskConfig.duration(ShipWorkMode.MINING, getRandom());
			return;
		}
		tickMiningFlourish();
		if (--miningTicksRemaining > 0)
		{
			return;
		}
		// The mining result is applied only when the countdown reaches exactly zero.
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
	 * Runs at most every 8 ticks, and only while the ship is nearly still, with a horizontal speed
	 * squared of 0.01 or less.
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
			// The target is offset by a random whole number from -4 to +4 on X and Z around the
			// block centre.
			getNavigation().moveTo(
			        commandedPosition.getX() + 0.5D + getRandom().nextInt(9) - 4.0D,
			        commandedPosition.getY(),
			        commandedPosition.getZ() + 0.5D + getRandom().nextInt(9) - 4.0D,
			        1.0D);
			return;
		}
		// The ship swings on about 2 of 5 passes, and one swing in 10 also shows an emote.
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
	 * Crafting has a tighter range than mining: within 3 blocks, since 9 is 3 squared. It needs no
	 * grudge check here and keeps no countdown of its own.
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
	 * A null mode is stored as NONE. Changing mode also drops any fishing progress and the mining
	 * countdown.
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
		setWorkMode(workMode().next());
	}

	public int modelDisplayState()
	{
		return entityData.get(MODEL_DISPLAY_STATE);
	}

	public void setModelDisplayState(int state)
	{
		entityData.set(MODEL_DISPLAY_STATE, ShipModelDisplayState.sanitize(state));
	}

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

	public int hatStyle()
	{
		return ShipModelDisplayState.hatStyle(modelDisplayState());
	}

	public void cycleHatStyle()
	{
		setModelDisplayState(ShipModelDisplayState.withHatStyle(modelDisplayState(),
		                                                        hatStyle() + 1));
	}

	/**
	 * Only HibikiEntity offers hat styles.
	 */
	public boolean supportsHatStyles()
	{
		return this instanceof HibikiEntity;
	}

	public boolean isArmorVisible()
	{
		return ShipModelDisplayState.isVisible(modelDisplayState(),
		                                       1);
	}

	public void toggleArmorVisibility()
	{
		setModelDisplayState(ShipModelDisplayState.toggle(modelDisplayState(),
		                                                  1));
	}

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
	 * Starting a patrol cancels any position command and the wait order. It also forgets the
	 * previous waypoint.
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
	 * Also halts the surface route and horizontal movement, so the ship stops where it is.
	 */
	public void stopWaypointPatrol()
	{
		waypointTarget = null;
		lastWaypoint = null;
		waypointStayTicks = 0;
		stopSurfaceRoute();
		stopHorizontalMovement();
	}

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
	 * Returns null when there is no owner or when the owner is not present in this level.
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
	 * Grudge is clamped at zero. The no-fuel flag turns on only when grudge drops from a positive
	 * value to zero, so writing zero to a ship that already has none never sets it. Any positive
	 * value clears the flag. The change handler runs only on the server, and only when the flag
	 * actually flips.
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
		if (before != noFuel && !level().isClientSide())
		{
			onNoFuelChanged(noFuel);
		}
	}

	private int autoRationLevel = 3;
	private int kills;
	private Vec3 lastUpkeepPosition;
	private boolean fuelLocksApplied;
	private long lightGunReadyTick;
	private LivingEntity aimedTarget;
	private int onSightTicks;

	public int autoRationLevel()
	{
		return autoRationLevel;
	}

	/**
	 * The level is clamped to the range 1 to 5.
	 */
	public void setAutoRationLevel(int level)
	{
		autoRationLevel = Math.max(1,
		                           Math.min(5, level));
	}

	public boolean isAiLockedByFuel()
	{
		return fuelLocksApplied;
	}

	/**
	 * Upkeep runs on a fixed tick schedule. Cargo repair runs every 32 ticks; feeding, ammo
	 * top-up, movement cost and morale run every 128; regeneration runs every 256. Fuel locks are
	 * re-synced on every tick, before the tick count check, so the AI state always follows the
	 * no-fuel flag.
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
		// A ration level of 5 turns off automatic feeding.
		if (autoRationLevel < 5
		        && ShipUpkeep.eatsAtMorale(moraleState().ordinal(), autoRationLevel))
		{
			CombatRationTransaction.feedFromCargo(this);
		}
		ShipSupply.topUp(this, ShipSupply.Kind.LIGHT, lightAttackAmmoCost());
		ShipSupply.topUp(this, ShipSupply.Kind.HEAVY, lightAttackAmmoCost());
		refreshFormationSpeed();
		consumeUpkeep();
		// Morale does not drift while the ship has no fuel.
		if (!noFuel)
		{
			setMorale(ShipMorale.update(getMorale(), inCombat()));
		}
		if (tickCount % 256 == 0
		        && getHealth() < getMaxHealth())
		{
			heal(ShipUpkeep.regeneration(getMaxHealth())
			     * (float) attributesSnapshot().healthRecovery());
		}
	}

	/**
	 * Distance is measured since the previous upkeep pass and truncated to whole blocks. For
	 * example, moving 5.9 blocks costs 5 blocks. The first pass has no earlier position and costs
	 * nothing for movement. The idle grudge cost is charged even when the ship has not moved.
	 */
	private void consumeUpkeep()
	{
		Vec3 now = position();
		int blocks = lastUpkeepPosition == null
		        ? 0
		        : (int) Math.sqrt(now.distanceToSqr(lastUpkeepPosition));
		lastUpkeepPosition = now;
		addMorale(-ShipUpkeep.movementMoraleLoss(blocks));
		int cost = blocks * ShipRuntimeConfig.grudge(ShipRuntimeConfig.Action.MOVEMENT);
		if (this instanceof TransportWaEntity
		        && tickCount > 200)
		{
			addShipExperience(
			        (int) (cost * 0.2F
			               * ShipRuntimeConfig.experience(ShipRuntimeConfig.Experience.MOVEMENT)));
		}
		drainGrudge(cost + ShipRuntimeConfig.idleGrudge(definition().shipClass()));
	}

	/**
	 * While the ship is out of fuel, nothing is drained; the call only tries to replenish from
	 * supply. Enemy ships never spend grudge. The hunger effect level is passed as amplifier plus
	 * one, or zero when the effect is absent.
	 */
	public void drainGrudge(int amount)
	{
		if (this instanceof Enemy)
		{
			return;
		}
		MobEffectInstance hunger = getEffect(MobEffects.HUNGER);
		int cost = ShipUpkeep.hungerAdjusted(amount,
		                                     hunger == null
		                                             ? 0
		                                             : hunger.getAmplifier() + 1);
		int before = getGrudge();
		// When grudge reaches zero, the supply gets one chance to refill it before the value is
		// stored. The value is written only if it changed.
		int remaining = noFuel ? before : Math.max(0, before - cost);
		if (remaining <= 0)
		{
			remaining += GrudgeSupply.replenish(this);
		}
		if (remaining != before)
		{
			setGrudge(remaining);
		}
	}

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
	 * Locking turns off the movement, look, jump and targeting control flags, clears the current
	 * target and stops any navigation or surface route. Unlocking turns the flags back on but does
	 * not restore the target or route.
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

	public boolean consumeLightAmmo(int amount)
	{
		return ShipSupply.consume(this, ShipSupply.Kind.LIGHT, amount);
	}

	public boolean consumeHeavyAmmo(int amount)
	{
		return ShipSupply.consume(this, ShipSupply.Kind.HEAVY, amount);
	}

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
	 * The attribute refresh is skipped while the equipment field is still unassigned during
	 * construction.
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
	 * The sum is widened to long so that adding to a large morale cannot wrap before the clamp.
	 * For example, Integer.MAX_VALUE plus 1 stays at Integer.MAX_VALUE.
	 */
	public void addMorale(int amount)
	{
		long updated = (long) getMorale() + amount;
		setMorale((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, updated)));
	}

	public ShipExpressionState expression()
	{
		return ShipExpressionState.byLegacyId(clientExpressionId());
	}

	/**
	 * On the client, the face state is set directly. On the server, the expression is stored and a
	 * sync is sent.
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

	/**
	 * Idle expressions are re-rolled every 64 ticks from the current health fraction and fuel
	 * state.
	 */
	private void tickExpression()
	{
		if ((tickCount & 63) == 0)
		{
			ShipExpressionState next = ShipExpressionState.idleUpdate(expression(), this instanceof Enemy, hasNoFuel(),
			                                                          getHealth() / getMaxHealth(), random::nextInt);
			primaryEmotion = next.legacyId();
		}
	}

	/**
	 * Enemy ships gain no experience. The amount is scaled by the experience attribute and
	 * truncated toward zero. On a level change, attributes are refreshed, a sound plays, and the
	 * owner gets a message if they are in this level.
	 */
	public void addShipExperience(int amount)
	{
		if (this instanceof Enemy)
		{
			return;
		}
		int previousLevel = getShipLevel();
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

	/**
	 * Does nothing if the level would not change. Unlike gained experience, training sends no
	 * message to the owner.
	 */
	public void trainLevels(int levels)
	{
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
	 * The owner is set first, so a restore that brings a different owner clears the labels. The
	 * level and experience are written directly, without the level-up effects.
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
		entityData.set(SHIP_LEVEL, state.shipLevel());
		shipExperience = state.shipExperience();
		setMorale(state.morale());
		refreshProgressionAttributes(false);
	}

	public ShipEquipmentInventory equipment()
	{
		return equipment;
	}

	public double ammoSupplyMultiplier()
	{
		return attributesSnapshot().ammoSupply();
	}

	public double grudgeSupplyMultiplier()
	{
		return attributesSnapshot().grudgeSupply();
	}

	/**
	 * A request of zero or less succeeds and changes nothing. A request larger than the current
	 * grudge fails and leaves grudge untouched. Supply is tapped only when the spend empties the
	 * tank.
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

}
