/*
 * Base mob for ship characters: it builds attributes from a ShipDefinition, swaps in
 * ShipMoveControl and a custom ground navigation, and adds a scripted surface-route mode beside
 * normal pathfinding. On each server tick aiStep either drives an active route leg by leg or, with
 * no route, applies buoyancy in water and freezes horizontal motion while movement is locked.
 * tryStartSurfaceRoute plans a route and hands it to startSurfaceRoute. Routes end through
 * stopSurfaceRoute, on completion, on a per-leg timeout, or when called from outside. The hime
 * mount and scale hooks return false, null and 0 here, so seat offsets stay zero and route size
 * equals the bounding box.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.combat.CombatRatesProvider;
import com.brirera.shincolle.entity.definition.ShipDefinition;
import com.brirera.shincolle.entity.movement.ShipBuoyancyController;
import com.brirera.shincolle.entity.movement.ShipMoveControl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public abstract class ShipEntity extends PathfinderMob implements CombatRatesProvider {
	private final ShipDefinition definition;
	/**
	 * Passed to the route planner as its minimum landing water depth; 8/9 is about 0.889.
	 */
	public static final double MINIMUM_LANDING_WATER_DEPTH = 8f / 9d;

	protected ShipEntity(EntityType<? extends ShipEntity> type, Level level, ShipDefinition definition) {
		super(type, level);
		this.definition = definition;
		// Replaces the default move control, so the wanted positions set by route code and
		// navigation are carried out by ShipMoveControl.
		this.moveControl = new ShipMoveControl(this);
		// A step height of 1 lets the ship climb full blocks, and maxUpStep() passes this value to
		// the route planner.
		this.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0D);
	}

	/**
	 * Static attribute builder for entity registration; four stats come from the definition on top
	 * of the standard mob attributes.
	 */
	public static AttributeSupplier.Builder createAttributes(ShipDefinition definition) {
		return PathfinderMob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, definition.maxHealth())
				.add(Attributes.MOVEMENT_SPEED, definition.movementSpeed())
				.add(Attributes.FOLLOW_RANGE, definition.followRange())
				.add(Attributes.ATTACK_DAMAGE, definition.meleeDamage());
	}

	public final ShipDefinition definition() {
		return definition;
	}

	@Override
	public boolean doHurtTarget(Entity target) {
		boolean hit = super.doHurtTarget(target);
		// The melee impact effect plays only when the vanilla attack reports a landed hit.
		if (hit) com.brirera.shincolle.entity.combat.ShipAttackEffects.meleeImpact(target);
		return hit;
	}

	public boolean seatedOnHimeMount() {
		return false;
	}

	public HimeRigging himeRigging() {
		return null;
	}

	public final float surfaceRouteWidth() {
		HimeRigging rigging = himeRigging();
		// Rigging size replaces the bounding box only when rigging exists and the ship is seated
		// on it; with the base hooks this is always getBbWidth().
		return rigging != null && seatedOnHimeMount() ? rigging.width() : getBbWidth();
	}

	public final float surfaceRouteHeight() {
		HimeRigging rigging = himeRigging();
		return rigging != null && seatedOnHimeMount() ? rigging.height() : getBbHeight();
	}

	public final Vec3 himeSeatOffset(float bodyYawDegrees) {
		HimeRigging rigging = himeRigging();
		if (rigging == null || !seatedOnHimeMount()) return Vec3.ZERO;
		// Converts degrees to radians and rotates the rigging's forward distance by body yaw: at
		// yaw 0 the offset is (0, up, forward), and at yaw 90 it is (-forward, up, 0).
		float yaw = bodyYawDegrees * (float) (Math.PI / 180D);
		return new Vec3(-Mth.sin(yaw) * rigging.forward(), rigging.up(), Mth.cos(yaw) * rigging.forward());
	}

	public final Vec3 himeViewOffset(float bodyYawDegrees) {
		Vec3 seat = himeSeatOffset(bodyYawDegrees);
		// The identity check works because himeSeatOffset returns the Vec3.ZERO constant when
		// unseated, so only a real seat offset gets the 0.29 lift.
		return seat == Vec3.ZERO ? seat : seat.add(0D, 0.29F, 0D);
	}

	public final float himeViewEyeHeight() {
		// Eye height is 80% of the bounding box height: a 2.0-tall box gives 1.6.
		return getBbHeight() * 0.8F;
	}

	public int scaleLevel() {
		return 0;
	}

	/**
	 * Scale level at the last dimension refresh; it starts at 0, matching the base scaleLevel().
	 */
	private int dimensionsScaleLevel;

	@Override
	public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> accessor) {
		super.onSyncedDataUpdated(accessor);
		// Any synced data change rechecks the scale, but dimensions are refreshed only when the
		// level actually changed.
		int level = scaleLevel();
		if (level != dimensionsScaleLevel) {
			dimensionsScaleLevel = level;
			refreshDimensions();
		}
	}

	public boolean canDrownInFluidType(net.neoforged.neoforge.fluids.FluidType type) {
		return false;
	}

	public double getPassengersRidingOffset() {
		return this.getBbHeight() * 0.75D;
	}

	protected static double legacyRiderOffset(Entity passenger) {
		// Players ride 0.35 lower than other passengers.
		return passenger instanceof net.minecraft.world.entity.player.Player ? -0.35D : 0D;
	}

	@Override
	protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(Entity passenger,
			net.minecraft.world.entity.EntityDimensions dimensions, float scale) {
		// Seat height is riding offset plus legacy offset plus the passenger's own attachment: a
		// 2.0-tall ship carrying a player gives 1.5 - 0.35 + that y.
		return new net.minecraft.world.phys.Vec3(0D,
				getPassengersRidingOffset() + legacyRiderOffset(passenger)
						+ passenger.getVehicleAttachmentPoint(this).y, 0D);
	}

	public void setScaleLevel(int value) {
	}

	public final boolean isBoss() {
		// True only for Enemy ships above scale level 1, so the base scaleLevel of 0 never counts
		// as a boss.
		return this instanceof net.minecraft.world.entity.monster.Enemy && scaleLevel() > 1;
	}

	public double hostileLightAttackDamage() {
		return definition.lightAttackDamage();
	}

	public double hostileLightAttackAccuracy() {
		return definition.legacyStats().baseAccuracy();
	}

	@Override
	public CombatRates combatRates() {
		return CombatRates.LEGACY_BASE;
	}

	protected PathNavigation createNavigation(Level level) {
		return new GroundPathNavigation(this, level) {
			@Override
			protected PathFinder createPathFinder(int range) {
				this.nodeEvaluator = new WalkNodeEvaluator() {
					@Override
					public PathType getPathType(
							net.minecraft.world.level.pathfinder.PathfindingContext context,
							int x, int y, int z) {
						PathType type = super.getPathType(context, x, y, z);
						// Fence gates report as FENCE. Reclassifying them as closed wooden doors,
						// together with setCanPassDoors(true), lets paths run through gates
						// instead of treating them as walls.
						if (type == PathType.FENCE && context.getBlockState(
								new BlockPos(x, y, z)).getBlock() instanceof FenceGateBlock) {
							return PathType.DOOR_WOOD_CLOSED;
						}
						return type;
					}
				};
				this.nodeEvaluator.setCanPassDoors(true);
				return new PathFinder(this.nodeEvaluator, range);
			}

			@Override
			protected void followThePath() {
				Vec3 position = this.getTempMobPos();
				// Waypoint tolerance is half the width for wide mobs, otherwise 0.75 minus half
				// the width: width 1.4 gives 0.7, and width 0.6 gives 0.45.
				this.maxDistanceToWaypoint = this.mob.getBbWidth() > 0.75F
						? this.mob.getBbWidth() / 2.0F : 0.75F - this.mob.getBbWidth() / 2.0F;
				Vec3i node = this.path.getNextNodePos();
				// Node positions are block corners shifted by (width + 1) / 2 on each horizontal
				// axis, so width 0.6 aims 0.8 into the node.
				double centre = (this.mob.getBbWidth() + 1.0F) / 2.0;
				double dx = Math.abs(this.mob.getX() - (node.getX() + centre));
				double dy = Math.abs(this.mob.getY() - node.getY());
				double dz = Math.abs(this.mob.getZ() - (node.getZ() + centre));
				// A node counts as reached only when both horizontal distances are within
				// tolerance and the height difference is under one block.
				boolean reached = dx <= this.maxDistanceToWaypoint
						&& dz <= this.maxDistanceToWaypoint && dy < 1.0;
				if (reached || (this.canCutCorner(this.path.getNextNode().type)
						&& this.targetsNextNode(position))) {
					this.path.advance();
				}
				// Stuck detection runs on every call, whether or not the path advanced.
				this.doStuckDetection(position);
			}

			// Lets the mob skip the next node when it is within 2 blocks of it and either can move
			// straight to it, or is already nearer the following node (or within squared distance
			// 0.5 of the next) while the two nodes lie in opposing directions (negative dot
			// product).
			private boolean targetsNextNode(Vec3 position) {
				// The final node is never skipped, because it has no following node.
				if (this.path.getNextNodeIndex() + 1 >= this.path.getNodeCount()) return false;
				Vec3 next = Vec3.atBottomCenterOf(this.path.getNextNodePos());
				if (!position.closerThan(next, 2.0)) return false;
				if (this.canMoveDirectly(position, this.path.getNextEntityPos(this.mob))) {
					return true;
				}
				Vec3 after = Vec3.atBottomCenterOf(
						this.path.getNodePos(this.path.getNextNodeIndex() + 1));
				Vec3 toNext = next.subtract(position);
				Vec3 toAfter = after.subtract(position);
				double nextDistance = toNext.lengthSqr();
				boolean closerToAfter = toAfter.lengthSqr() < nextDistance;
				boolean nearNext = nextDistance < 0.5;
				if (!closerToAfter && !nearNext) return false;
				return toAfter.normalize().dot(toNext.normalize()) < 0.0;
			}
		};
	}

	/**
	 * Distances within which a route leg counts as reached, horizontally and vertically.
	 */
	private static final double ROUTE_HORIZONTAL_TOLERANCE = 0.12D;
	private static final double ROUTE_VERTICAL_TOLERANCE = 0.06D;
	/**
	 * A route is abandoned after 100 consecutive ticks on the same leg.
	 */
	private static final int SURFACE_ROUTE_LEG_TIMEOUT_TICKS = 100;
	private com.brirera.shincolle.entity.movement.route.SurfaceRouteExecution surfaceRouteExecution;

	/**
	 * Lists running goals as "priority:SimpleClassName:flags".
	 */
	public final java.util.List<String> runningGoalDiagnostics() {
		return this.goalSelector.getAvailableGoals().stream()
				.filter(WrappedGoal::isRunning)
				.map(goal -> goal.getPriority() + ":" + goal.getGoal().getClass().getSimpleName()
						+ ":" + goal.getFlags())
				.toList();
	}

	/**
	 * Updated only when the shincolle.movementDiagnostics system property is true.
	 */
	private String lastSurfaceRouteEvent = "none";
	private Vec3 surfaceRouteDestination;
	private double surfaceRouteSpeed;

	public final String surfaceRouteDiagnostics() {
		// Prints leg -1 and mode "none" without a route; with a route, the mode part is the
		// Optional's own string form.
		return "leg=" + this.currentSurfaceRouteLegIndex()
				+ ",mode=" + (this.surfaceRouteExecution == null ? "none"
						: this.surfaceRouteExecution.currentLeg()
								.map(com.brirera.shincolle.entity.movement.route
										.TransitionMotionLeg::mode))
				+ ",last=" + this.lastSurfaceRouteEvent;
	}
	/**
	 * Ticks spent on observedSurfaceRouteLeg, where -1 means no leg has been observed yet.
	 */
	private int surfaceRouteLegTicks;
	private int observedSurfaceRouteLeg = -1;
	/**
	 * Set on timeout and kept until consumeSurfaceRouteTimeout or a new route start clears it;
	 * stopSurfaceRoute does not reset it.
	 */
	private boolean surfaceRouteTimedOut;
	private int externalHorizontalImpulseTicks;

	@Override
	public void aiStep() {
		super.aiStep();
		// The impulse countdown runs on both sides, before the client-side return.
		if (this.externalHorizontalImpulseTicks > 0) this.externalHorizontalImpulseTicks--;
		if (this.level().isClientSide()) return;
		// An active route takes full control of the tick, so buoyancy and the movement lock below
		// are skipped while it runs.
		if (this.surfaceRouteExecution != null) {
			this.executeSurfaceRoute();
			return;
		}
		if (this.isInWater()) {
			this.setDeltaMovement(this.getDeltaMovement().x,
					ShipBuoyancyController.verticalVelocity(
							this.getY(), this.findWaterSurfaceY()),
					this.getDeltaMovement().z);
		}
		if (this.isMovementLocked()) {
			this.getNavigation().stop();
			// Zeroes only horizontal velocity, so gravity or buoyancy still act while locked.
			this.setDeltaMovement(0D, this.getDeltaMovement().y, 0D);
		}
	}

	protected boolean isMovementLocked() {
		return com.brirera.shincolle.command.ShinColleCommand.isAiStopped();
	}

	/**
	 * Marks a short window of ticks in which an external horizontal push was applied.
	 */
	@Override
	public void knockback(double strength, double x, double z) {
		super.knockback(strength, x, z);
		// aiStep decrements this once per tick, so hasRecentExternalHorizontalImpulse stays true
		// for one aiStep (2→1) and turns false on the next (1→0).
		this.externalHorizontalImpulseTicks = 2;
	}

	public final boolean hasRecentExternalHorizontalImpulse() {
		return this.externalHorizontalImpulseTicks > 0;
	}

	public final void startSurfaceRoute(
			com.brirera.shincolle.entity.movement.route.SurfaceRoute<
					com.brirera.shincolle.entity.movement.route.SurfaceCellNode> route,
			double speed) {
		if (Boolean.getBoolean("shincolle.movementDiagnostics")) {
			this.lastSurfaceRouteEvent = "start@" + this.tickCount
					+ ":" + route.transitions();
		}
		// Stops vanilla navigation so it does not compete with the route for the move control. The
		// route destination is left unchanged here, and tryStartSurfaceRoute sets it afterwards.
		this.getNavigation().stop();
		this.surfaceRouteExecution = new com.brirera.shincolle.entity.movement.route
				.SurfaceRouteExecution(route);
		this.surfaceRouteSpeed = speed;
		this.surfaceRouteLegTicks = 0;
		this.observedSurfaceRouteLeg =
				this.surfaceRouteExecution.currentLegIndex();
		this.surfaceRouteTimedOut = false;
	}

	public final boolean tryStartSurfaceRoute(
			Entity target, double speed, int horizontalMargin) {
		return this.tryStartSurfaceRoute(
				target.position(), speed, horizontalMargin);
	}

	public final boolean tryStartSurfaceRoute(
			Vec3 target, double speed, int horizontalMargin) {
		java.util.Optional<com.brirera.shincolle.entity.movement.route.SurfaceRoute<
				com.brirera.shincolle.entity.movement.route.SurfaceCellNode>> route =
				com.brirera.shincolle.entity.movement.route
						.MinecraftSurfaceRoutePlanner.findRoute(
								this.level(), this.position(), target,
								0.35, 4.0, this.surfaceRouteWidth(), this.surfaceRouteHeight(),
								this.maxUpStep(), MINIMUM_LANDING_WATER_DEPTH,
								horizontalMargin, 2)
						.filter(found -> !found.transitions().isEmpty());
		// A planned route with no transitions counts as no route: nothing starts and the method
		// returns false.
		route.ifPresent(found -> {
			this.startSurfaceRoute(found, speed);
			this.surfaceRouteDestination = target;
		});
		return route.isPresent();
	}

	public final boolean hasActiveSurfaceRoute() {
		return this.surfaceRouteExecution != null;
	}

	public final boolean consumeSurfaceRouteTimeout() {
		// Read-and-clear, so each timeout is reported to a caller only once.
		boolean timedOut = this.surfaceRouteTimedOut;
		this.surfaceRouteTimedOut = false;
		return timedOut;
	}

	public final java.util.Optional<com.brirera.shincolle.entity.movement.route.RoutePosition> currentSurfaceRouteTarget() {
		return this.surfaceRouteExecution == null ? java.util.Optional.empty()
				: this.surfaceRouteExecution.currentLeg()
						.map(com.brirera.shincolle.entity.movement.route
								.TransitionMotionLeg::target);
	}

	public final int currentSurfaceRouteLegIndex() {
		return this.surfaceRouteExecution == null ? -1
				: this.surfaceRouteExecution.currentLegIndex();
	}

	public final java.util.Optional<Vec3> surfaceRouteDestination() {
		return java.util.Optional.ofNullable(this.surfaceRouteDestination);
	}

	public final boolean canHandOffSurfaceRouteToLandNavigation() {
		// True only while a route is active and its current leg is in LAND mode.
		return this.surfaceRouteExecution != null && this.surfaceRouteExecution.currentLeg()
				.map(leg -> leg.mode()
						== com.brirera.shincolle.entity.movement.route.ShipMovementMode.LAND)
				.orElse(false);
	}

	public final void stopSurfaceRoute() {
		if (Boolean.getBoolean("shincolle.movementDiagnostics")
				&& this.surfaceRouteExecution != null) {
			// Skipping one stack frame records the class and method that called stopSurfaceRoute.
			this.lastSurfaceRouteEvent = "stop@" + this.tickCount
					+ ":" + StackWalker.getInstance().walk(frames -> frames.skip(1)
							.findFirst().map(frame -> frame.getClassName() + "."
									+ frame.getMethodName()).orElse("unknown"));
		}
		this.surfaceRouteExecution = null;
		this.surfaceRouteDestination = null;
		this.surfaceRouteLegTicks = 0;
		this.observedSurfaceRouteLeg = -1;
		// Sets the wanted position to the current position at speed 0, so the move control stops
		// heading for the abandoned leg target.
		this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0D);
	}

	public final void stopHorizontalMovement() {
		this.getNavigation().stop();
		this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0D);
		this.setSpeed(0F);
		this.setZza(0F);
		this.setXxa(0F);
		this.setDeltaMovement(0D, this.getDeltaMovement().y, 0D);
	}

	private void executeSurfaceRoute() {
		com.brirera.shincolle.entity.movement.route.RoutePosition current =
				new com.brirera.shincolle.entity.movement.route.RoutePosition(
						this.getX(), this.getY(), this.getZ());
		// Advances through every leg already satisfied at the current position in one tick; once
		// the last is reached, the route ends with horizontal velocity zeroed.
		while (this.surfaceRouteExecution.advanceIfReached(current,
				ROUTE_HORIZONTAL_TOLERANCE, ROUTE_VERTICAL_TOLERANCE)) {
			if (this.surfaceRouteExecution.isComplete()) {
				this.stopSurfaceRoute();
				this.setDeltaMovement(0D, this.getDeltaMovement().y, 0D);
				return;
			}
		}
		int currentLeg = this.surfaceRouteExecution.currentLegIndex();
		// A leg change resets the counter. Otherwise the timeout fires on the 101st consecutive
		// tick on the same leg, stopping all horizontal movement and raising the timeout flag.
		if (currentLeg != this.observedSurfaceRouteLeg) {
			this.observedSurfaceRouteLeg = currentLeg;
			this.surfaceRouteLegTicks = 0;
		} else if (++this.surfaceRouteLegTicks > SURFACE_ROUTE_LEG_TIMEOUT_TICKS) {
			this.surfaceRouteTimedOut = true;
			this.stopSurfaceRoute();
			this.stopHorizontalMovement();
			return;
		}
		com.brirera.shincolle.entity.movement.route.TransitionMotionLeg leg =
				this.surfaceRouteExecution.currentLeg().orElseThrow();
		com.brirera.shincolle.entity.movement.route.RoutePosition target = leg.target();
		// For transition-actuator legs whose horizontal target is already reached, the ship is
		// pinned in place so only the vertical correction moves it.
		boolean holdHorizontalPosition = leg.mode().verticalAuthority()
				== com.brirera.shincolle.entity.movement.route.VerticalAuthority.TRANSITION_ACTUATOR
				&& this.surfaceRouteExecution.currentLegHorizontalReached(
						current, ROUTE_HORIZONTAL_TOLERANCE);
		if (holdHorizontalPosition) {
			this.getMoveControl().setWantedPosition(
					this.getX(), this.getY(), this.getZ(), 0D);
			this.setZza(0F);
			this.setXxa(0F);
			this.setDeltaMovement(0D, this.getDeltaMovement().y, 0D);
		} else {
			this.getMoveControl().setWantedPosition(
					target.x(), target.y(), target.z(), this.surfaceRouteSpeed);
		}
		com.brirera.shincolle.entity.movement.route.VerticalAuthority authority =
				leg.mode().verticalAuthority();
		if (authority == com.brirera.shincolle.entity.movement.route.VerticalAuthority
				.TRANSITION_ACTUATOR) {
			// Proportional vertical correction of a quarter of the error, capped at ±0.08: 0.2
			// below the target gives 0.05, and 1.0 below is capped at 0.08.
			double verticalError = target.y() - this.getY();
			this.setDeltaMovement(this.getDeltaMovement().x,
					Mth.clamp(verticalError * 0.25D, -0.08D, 0.08D),
					this.getDeltaMovement().z);
		} else if (authority == com.brirera.shincolle.entity.movement.route.VerticalAuthority
				.BUOYANCY) {
			// Water-cruise legs treat the surface as 0.35 above the leg target; other buoyancy
			// legs scan the real water column. Legs with any other authority leave vertical
			// velocity untouched.
			double waterSurfaceY = leg.mode()
					== com.brirera.shincolle.entity.movement.route.ShipMovementMode.WATER_CRUISE
					? target.y() + 0.35D : this.findWaterSurfaceY();
			this.setDeltaMovement(this.getDeltaMovement().x,
					ShipBuoyancyController.verticalVelocity(this.getY(), waterSurfaceY),
					this.getDeltaMovement().z);
		}
	}

	private double findWaterSurfaceY() {
		net.minecraft.core.BlockPos.MutableBlockPos cursor =
				this.blockPosition().mutable();
		// Climbs while the block above is water, stopping below the build limit. Starting at y 60
		// in water that fills 60 to 62, it returns 62 plus the fluid height at 62; a dry start
		// returns the block's own y plus its fluid height.
		while (cursor.getY() < this.level().getMaxBuildHeight() - 1
				&& this.level().getFluidState(cursor.above()).is(
						net.minecraft.tags.FluidTags.WATER)) cursor.move(0, 1, 0);
		return cursor.getY() + this.level().getFluidState(cursor).getHeight(
				this.level(), cursor);
	}

	protected net.minecraft.sounds.SoundEvent getAmbientSound() {
		if (this instanceof net.minecraft.world.entity.monster.Enemy) {
			// Enemy ships play the idle sound half the time and are silent otherwise.
			return this.random.nextInt(2) == 0
					? com.brirera.shincolle.init.ModSounds.SHIP_IDLE.get() : null;
		}
		// Voice slot 0 is used for ambient sound, slot 2 for hurt and slot 3 for death.
		return com.brirera.shincolle.sound.ShipVoices.select(this, 0);
	}

	protected net.minecraft.sounds.SoundEvent getHurtSound(
			net.minecraft.world.damagesource.DamageSource source) {
		return com.brirera.shincolle.sound.ShipVoices.select(this, 2);
	}

	protected net.minecraft.sounds.SoundEvent getDeathSound() {
		return com.brirera.shincolle.sound.ShipVoices.select(this, 3);
	}

	protected float getSoundVolume() {
		return com.brirera.shincolle.config.ShipPresentationConfig.volume(0);
	}

	public float getVoicePitch() {
		// The difference of two uniform floats gives a pitch between 0.9 and 1.1, clustered near
		// 1.0.
		return 1.0F + (this.random.nextFloat() - this.random.nextFloat()) * 0.1F;
	}

	public void playAmbientSound() {
		if (this.level().isClientSide() || this.isSilent()) return;

		if (!(this instanceof net.minecraft.world.entity.monster.Enemy)) {
			// Non-enemy ships stay quiet when a playable ship is out of fuel, and also when the
			// roll is 4 to 9, so only 4 in 10 calls go on.
			if (this instanceof PlayableShipEntity ship && ship.hasNoFuel()
					|| this.random.nextInt(10) > 3) return;
			// Married playable ships then have a 1-in-5 chance to use voice slot 4 instead of the
			// ambient selection.
			if (this instanceof PlayableShipEntity ship && ship.isMarried()
					&& this.random.nextInt(5) == 0) {
				com.brirera.shincolle.sound.ShipVoices.play(this, 4);
				return;
			}
		}

		com.brirera.shincolle.sound.ShipVoices.playSelected(this, this.getAmbientSound(), 0);
	}
}
