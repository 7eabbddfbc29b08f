/*
 * Flies a scripted, damage-immune transport plane whose whole route runs on the server as a state
 * machine over a synced stage number. The client only glides toward positions the server sends and
 * spins the propeller. Each stage moves the plane between the from and to points along eased
 * curves in fly, and every stage change through stage(...) restarts the shared timer. Owner runs
 * arrive, wait for the owner to board, take off, jump near the mission site or a runway during
 * cruise, then land and set the player down. Runs given a fugitive UUID go through extraction or
 * delivery instead, and a synced scene number lets the prologue code decide when landing and
 * departure happen.
 */
package com.brirera.shincolle.entity.other;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.IShipAttackBase;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.story.Battle;
import com.brirera.shincolle.story.Mark;
import com.brirera.shincolle.story.Prologue;
import com.brirera.shincolle.story.StoryData;
import com.brirera.shincolle.story.StoryHelper;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted transport plane. Arrives at a pad, waits for its owner to board, takes off, jumps
 * to the mission site (or a home runway), lands and drops the rider, then leaves. Also flies
 * extraction, delivery and departure runs for a passenger entity.
 */
public class EntityTransportPlane extends Entity {

   /**
    * Stage values kept in STAGE; each switch in tick, extraction and delivery treats any value it
    * doesn't name as LEAVE.
    */
   public static final int ARRIVE = 0;
   public static final int WAIT = 1;
   public static final int TAKEOFF = 2;
   public static final int CRUISE = 3;
   public static final int LAND = 4;
   public static final int LEAVE = 5;

   /**
    * Durations in ticks: T_WAIT is 1200 ticks, 60 seconds at 20 ticks per second. T_JUMP is the
    * cruise tick on which jump runs.
    */
   public static final int T_ARRIVE = 70;
   public static final int T_WAIT = 20 * 60;
   public static final int T_TAKEOFF = 50;
   public static final int T_CRUISE = 50;
   public static final int T_JUMP = 12;
   public static final int T_LAND = 70;
   public static final int T_LEAVE = 80;

   /**
    * Entity tag marking the pilot rider: remove discards tagged riders with the plane, and say
    * uses the tagged rider's name.
    */
   public static final String PILOT_TAG = "sc_pilot";

   /**
    * These three values are synced to clients: clientTick reads the stage for spin speed, and
    * positionRider reads the scene on both sides.
    */
   private static final EntityDataAccessor<Integer> FACTION = SynchedEntityData.defineId(EntityTransportPlane.class, EntityDataSerializers.INT);
   private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(EntityTransportPlane.class, EntityDataSerializers.INT);
   private static final EntityDataAccessor<Integer> SCENE = SynchedEntityData.defineId(EntityTransportPlane.class, EntityDataSerializers.INT);

   /**
    * Player UUID for owner runs; null on passenger runs set up through setupExtraction.
    */
   private UUID owner;

   /**
    * A non-null value routes tick into extraction or delivery ahead of any owner logic.
    */
   private UUID fugitive;

   public static final int FOR_HER = 0;
   public static final int EXTRACT = 1;
   public static final int DELIVER = 2;
   public static final int DEPART = 3;
   /**
    * DELIVER selects delivery(); EXTRACT and DEPART both run extraction(), but only EXTRACT sounds
    * the horn and reports through Mark.extracted.
    */
   private int purpose = FOR_HER;

   public static final int SCENE_INTRO = 1; // landing hands off to the intro
   public static final int SCENE_DEPART = 2; // the run ends at the jump
   public static final int SCENE_ARRIVE = 3; // the prologue decides when to land

   /**
    * Extra cruise ticks added to T_CRUISE before the landing check may pass.
    */
   private int hold;

   /**
    * Only used if the owner is riding when the jump happens.
    */
   private BlockPos homeTo;
   /**
    * Endpoints of the current leg; every stage that starts a new leg rewrites both before fly is
    * called.
    */
   private Vec3 from = Vec3.ZERO;
   private Vec3 to = Vec3.ZERO;
   /**
    * Ticks since the last stage change; stage(...) resets it to 0.
    */
   private int timer;

   /**
    * Client-only smoothing target; lerpSteps counts the remaining glide steps, and 0 means idle.
    */
   private int lerpSteps;
   private double lx;
   private double ly;
   private double lz;
   private float lyr;
   private float lxr;

   /**
    * Propeller angle with spinO holding the previous tick's value, so the two can be blended
    * between ticks.
    */
   public float spin;
   public float spinO;

   public EntityTransportPlane(EntityType<? extends EntityTransportPlane> type, Level level) {
      super(type, level);
      // With no physics and no gravity, position changes only through fly, snapTo, setPos and
      // teleports.
      this.noPhysics = true;
      this.setNoGravity(true);
   }

   public EntityTransportPlane(Level level) {
      this(ModEntity.type(EntityTransportPlane.class), level);
   }

   /**
    * Starts an owner run at from, facing the pad. The stage is not touched, so a fresh plane
    * begins at the synced default ARRIVE.
    */
   public void setup(UUID owner, int faction, Vec3 from, Vec3 pad) {
      this.owner = owner;
      this.entityData.set(FACTION, faction);
      this.from = from;
      this.to = pad;
      this.timer = 0;
      this.snapTo(from.x, from.y, from.z, yawOf(pad.subtract(from)), 0.0F);
   }

   public UUID owner() {
      return this.owner;
   }

   /** Tag this run with a story scene, or 0 for none. */
   public void scene(int scene) {
      this.entityData.set(SCENE, scene);
   }

   public int scene() {
      return this.entityData.get(SCENE);
   }

   /** Switch straight to cruise, already past the jump tick. */
   public void cruiseNow() {
      // stage() zeroes the timer, so 13 must be set afterward; tick then raises it to 14, already
      // past T_JUMP, so jump is skipped.
      this.stage(CRUISE);
      this.timer = 13;
   }

   /** Hold at cruise for extra ticks before descending. */
   public void holdCruise(int ticks) {
      // Negative values are clamped to 0.
      this.hold = Math.max(0, ticks);
   }

   /** Re-aim the run at a fresh pad and restart the traverse from wherever the plane currently is. */
   public void retarget(Vec3 pad) {
      // Starting from the current position means the leg begins where the plane is. The timer is
      // left as is, so the next fly call applies the current progress to the new leg.
      this.from = this.position();
      this.to = pad;
      Vec3 d = pad.subtract(from);
      // Yaw changes only when the horizontal offset exceeds 0.01 blocks (squared 1e-4), so a pad
      // straight below keeps the old heading.
      if (d.horizontalDistanceSqr() > 1.0E-4) this.setYRot(yawOf(d));
   }

   /** The point the current traverse is flying toward. */
   public Vec3 target() {
      return this.to;
   }

   /** Land on this runway instead of the mission site after the jump. */
   public void flyHome(BlockPos runway) {
      this.homeTo = runway;
   }

   /** Set up an extraction run: fly from {@code from} to {@code pad}, pick up the fugitive and leave with her. */
   public void setupExtraction(int faction, UUID fugitive, Vec3 from, Vec3 pad) {
      this.purpose = EXTRACT;
      this.fugitive = fugitive;
      this.entityData.set(FACTION, faction);
      this.from = from;
      this.to = pad;
      this.timer = 0;
      this.snapTo(from.x, from.y, from.z, yawOf(pad.subtract(from)), 0.0F);
   }

   public UUID fugitive() {
      return this.fugitive;
   }

   public void setupDelivery(int faction, UUID passenger, Vec3 from, Vec3 pad) {
      // setupExtraction sets purpose to EXTRACT, so the override has to come after it.
      this.setupExtraction(faction, passenger, from, pad);
      this.purpose = DELIVER;
   }

   public void setupDeparture(int faction, UUID who, Vec3 from, Vec3 pad) {
      this.setupExtraction(faction, who, from, pad);
      this.purpose = DEPART;
   }

   public int faction() {
      return this.entityData.get(FACTION);
   }

   public int stage() {
      return this.entityData.get(STAGE);
   }

   private void stage(int s) {
      // Every stage change restarts the timer. On the server, an online owner also gets
      // StoryHelper.sync so story state follows the plane.
      this.entityData.set(STAGE, s);
      this.timer = 0;
      if (!this.level().isClientSide() && this.owner != null && this.level().getServer() != null) {
         ServerPlayer p = this.level().getServer().getPlayerList().getPlayer(this.owner);
         if (p != null) StoryHelper.sync(p);
      }
   }

   /** True while taking off, cruising or landing. */
   public boolean flying() {
      int s = stage();
      return s == TAKEOFF || s == CRUISE || s == LAND;
   }

   /** True while the plane is arriving or parked and its owner isn't aboard yet. */
   public boolean waitsFor(Player p) {
      int s = stage();
      // Needs all four conditions: early stage, matching owner, not yet riding this plane, and the
      // plane still alive.
      return (s == ARRIVE || s == WAIT) && p.getUUID().equals(this.owner) && p.getVehicle() != this && this.isAlive();
   }

   @Override
   protected void defineSynchedData(SynchedEntityData.Builder builder) {
      // Faction defaults to 1 until a setup method sets it.
      builder.define(FACTION, 1);
      builder.define(STAGE, ARRIVE);
      builder.define(SCENE, 0);
   }

   @Override
   protected void readAdditionalSaveData(ValueInput tagIn) {
      LegacyNbt.readAll(tagIn);
   }

   @Override
   protected void addAdditionalSaveData(ValueOutput tagOut) {
      CompoundTag tag = new CompoundTag();
      LegacyNbt.writeAll(tagOut, tag);
   }

   @Override
   public boolean shouldBeSaved() {
      // Returning false keeps the plane out of chunk saves, so a run does not outlive an unload or
      // restart.
      return false;
   }

   @Override
   public boolean isPickable() {
      // Pickable while not removed, so players can aim at it and reach interact.
      return !this.isRemoved();
   }

   @Override
   public boolean isPushable() {
      return false;
   }

   @Override
   public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
      return false; // immune to damage
   }

   @Override
   protected boolean canAddPassenger(Entity e) {
      // Caps riders at two without checking who they are.
      return this.getPassengers().size() < 2; // the player + the pilot
   }

   @Override
   public double getPassengersRidingOffset() {
      // Seat height above the plane's Y, before each passenger's own offset is added.
      return 1.12D;
   }

   @Override
   protected void positionRider(Entity passenger, Entity.MoveFunction move) {
      if (!this.hasPassenger(passenger)) return;
      // the pilot is the first rider that isn't a player
      Entity first = null;
      for (Entity e : this.getPassengers()) {
         if (!(e instanceof Player)) {
            first = e;
            break;
         }
      }
      boolean pilot = passenger == first;
      boolean story = this.scene() != 0; // story scenes seat the riders differently

      // Offset along the heading. Outside story scenes the pilot sits 0.62 ahead and the other
      // rider 0.4 behind; story scenes swap them to the pilot 0.55 behind and the rider 0.45
      // ahead.
      double forward = pilot ? (story ? -0.55D : 0.62D) : (story ? 0.45D : -0.4D);

      // Converts degrees to radians. The -sin/cos pair matches yawOf, so yaw 0 puts a forward
      // offset of 0.62 at z + 0.62, and yaw 90 puts it at x - 0.62.
      float yaw = this.getYRot() * ((float) Math.PI / 180F);
      double y = this.getY() + this.getPassengersRidingOffset() + LegacyEntities.ridingOffset(passenger);
      move.accept(passenger, this.getX() - Mth.sin(yaw) * forward, y, this.getZ() + Mth.cos(yaw) * forward);

      // keep the pilot facing the flight direction
      if (pilot) {
         // The pilot's body, head and yaw are locked to the plane every positioning pass.
         passenger.setYRot(this.getYRot());
         passenger.setYHeadRot(this.getYRot());
         if (passenger instanceof LivingEntity le) le.yBodyRot = this.getYRot();
      }
   }

   @Override
   public void remove(Entity.RemovalReason reason) {
      // take the pilot away with the plane
      for (Entity e : this.getPassengers()) if (e.entityTags().contains(PILOT_TAG)) e.discard();
      super.remove(reason);
   }

   /** Only the plane's owner may climb in (server), and only while it's parked outside the departure scene. */
   @Override
   public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
      // Boarding is only offered while parked, and never in the departure scene; anything else
      // falls through with PASS.
      if (this.stage() != WAIT || this.scene() == SCENE_DEPART) return InteractionResult.PASS;
      // The client only reports success; the server decides who boards.
      if (this.level().isClientSide()) return InteractionResult.SUCCESS;
      if (this.owner == null || !this.owner.equals(player.getUUID())) {
         // The true flag shows the refusal on the action bar rather than in chat.
         LegacyEntities.displayClientMessage(player,
                 Component.translatable("chat.shincolle:transport.notyours").withStyle(ChatFormatting.GRAY), true);
         return InteractionResult.CONSUME;
      }
      // Boarding happens here; tick's WAIT branch sees the owner riding on a later tick and starts
      // the takeoff.
      player.startRiding(this);
      return InteractionResult.CONSUME;
   }

   @Override
   protected InterpolationHandler createInterpolationHandler() {
      // Vanilla interpolation is bypassed: positions from the server go to lerpTo, clientTick does
      // the stepping, and interpolate and applyPredictedMovement do nothing.
      return new InterpolationHandler() {
         @Override
         public PositionAndRotation target() {
            return null;
         }

         @Override
         public boolean interpolateTo(PositionPath position, float yRot, float xRot, boolean hasRotation) {
            EntityTransportPlane e = EntityTransportPlane.this;
            // With no path, the current position is used, so only the rotation may change.
            Vec3 p = position != null ? position.endPosition() : e.position();
            e.lerpTo(p.x, p.y, p.z, hasRotation ? yRot : e.getYRot(), hasRotation ? xRot : e.getXRot());
            return true;
         }

         @Override
         public void interpolate() {
         }

         @Override
         public void applyPredictedMovement(Vec3 delta) {
         }

         @Override
         public boolean hasActiveInterpolation() {
            return EntityTransportPlane.this.lerpSteps > 0;
         }

         @Override
         public void cancel() {
            EntityTransportPlane.this.lerpSteps = 0;
         }
      };
   }

   private void lerpTo(double x, double y, double z, float yr, float xr) {
      // A target more than 16 blocks away (256 squared), such as the 42-block jump teleport, is
      // snapped to rather than glided.
      if (this.distanceToSqr(x, y, z) > 256.0D) {
         this.setPos(x, y, z);
         this.setRot(yr, xr);
         this.lerpSteps = 0;
         return;
      }
      this.lx = x;
      this.ly = y;
      this.lz = z;
      this.lyr = yr;
      this.lxr = xr;
      // The glide lasts four client ticks.
      this.lerpSteps = 4;
   }

   /** Client-side smoothing of the server-driven flight, plus the propeller spin. */
   private void clientTick() {
      if (this.lerpSteps > 0) {
         // Each step covers 1/lerpSteps of the remaining gap, so with 4 steps it moves 1/4, 1/3,
         // 1/2, then the rest, landing exactly on the target.
         double x = this.getX() + (this.lx - this.getX()) / this.lerpSteps;
         double y = this.getY() + (this.ly - this.getY()) / this.lerpSteps;
         double z = this.getZ() + (this.lz - this.getZ()) / this.lerpSteps;
         // wrapDegrees takes the short way round: from 350 toward 10 it turns +20, not -340.
         this.setYRot(this.getYRot() + Mth.wrapDegrees(this.lyr - this.getYRot()) / this.lerpSteps);
         this.setXRot(this.getXRot() + (this.lxr - this.getXRot()) / this.lerpSteps);
         this.lerpSteps--;
         this.setPos(x, y, z);
      }
      this.spinO = this.spin;
      // The propeller turns slower while parked.
      this.spin += this.stage() == WAIT ? 0.55F : 1.35F;
   }

   @Override
   public void tick() {
      super.tick();
      if (this.level().isClientSide()) {
         this.clientTick();
         return;
      }
      ServerLevel level = (ServerLevel) this.level();
      // The owner is looked up each tick and is null while offline.
      ServerPlayer p = this.owner == null ? null : level.getServer().getPlayerList().getPlayer(this.owner);
      // With neither an owner nor a fugitive, the plane has no run and removes itself.
      if (this.owner == null && this.fugitive == null) { // nobody to fly
         this.discard();
         return;
      }
      if (this.fugitive != null) {
         if (this.purpose == DELIVER) this.delivery(level);
         else this.extraction(level);
         return;
      }
      this.timer++;
      switch (this.stage()) {
         case ARRIVE -> {
            float t = Math.min(1.0F, this.timer / (float) T_ARRIVE);
            // Horizontal motion eases out as 1-(1-t)² while height follows smoothstep; at t = 0.5
            // the plane has covered 0.75 of the distance but only 0.5 of the drop.
            this.fly(1.0F - (1.0F - t) * (1.0F - t), t * t * (3.0F - 2.0F * t));
            // Once a second, starting on the first tick.
            if (this.timer % 20 == 1) level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.ELYTRA_FLYING, SoundSource.NEUTRAL, 0.6F, 1.4F);
            if (t >= 1.0F) {
               this.setXRot(0.0F);
               this.stage(WAIT);
               this.say(p, "chat.shincolle:transport.board");
            }
         }
         case WAIT -> {
            if (p != null && p.getVehicle() == this) { // she climbed in — take off
               Vec3 dir = Vec3.directionFromRotation(0.0F, this.getYRot()).multiply(1.0, 0.0, 1.0).normalize();
               this.from = this.position();
               // The climb leg ends 40 blocks ahead along the heading and 42 blocks up.
               this.to = this.position().add(dir.scale(40.0)).add(0.0, 42.0, 0.0);
               this.stage(TAKEOFF);
               // 400 ticks of slow falling with the last flag false, so no particles show.
               p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0, false, false));
               this.say(p, "chat.shincolle:transport.go");
               level.playSound(null, this.getX(), this.getY(), this.getZ(),
                       SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 1.0F, 0.6F);
            } else if (p == null || (this.timer > T_WAIT && this.scene() != SCENE_DEPART) || p.level() != level) {
               // owner gone or left the world; the departure scene never times out
               this.say(p, "chat.shincolle:transport.timeout");
               this.leave();
            }
         }
         case TAKEOFF -> {
            float t = Math.min(1.0F, this.timer / (float) T_TAKEOFF);
            // No lift for the first 15% of takeoff, then it grows as lift^1.5. At t = 0.575, lift
            // is 0.5 and height progress is about 0.35, while h = t² is 0.33.
            float lift = Math.max(0.0F, (t - 0.15F) / 0.85F);
            this.fly(t * t, (float) Math.sqrt(lift) * lift);
            if (t >= 1.0F) this.stage(CRUISE);
         }
         case CRUISE -> {
            // Runs once, on cruise tick 12. A false result means the plane was discarded or set to
            // LEAVE, so the landing check is skipped.
            if (this.timer == T_JUMP && !this.jump(level, p)) return; // the jump ended this run
            // After T_CRUISE plus hold, the arrival scene lets Prologue.landing decide. Otherwise
            // the plane descends once the pad's block is in an entity-ticking chunk, checked again
            // each tick until then.
            if (this.timer >= T_CRUISE + this.hold
                    && (this.scene() == SCENE_ARRIVE ? Prologue.landing(level, p, this, this.timer) :
                    level.isPositionEntityTicking(BlockPos.containing(this.to)))) this.stage(LAND); // pad's loaded -> descend
         }
         case LAND -> {
            float t = Math.min(1.0F, this.timer / (float) T_LAND);
            this.fly(1.0F - (1.0F - t) * (1.0F - t), t * t * (3.0F - 2.0F * t));
            if (t >= 1.0F) this.drop(level, p);
         }
         default -> { // LEAVE — climb away, then gone
            float t = Math.min(1.0F, this.timer / (float) T_LEAVE);
            // Climbs away with quadratic horizontal and linear vertical progress.
            this.fly(t * t, t);
            if (t >= 1.0F) this.discard();
         }
      }
   }

   /** Move along from→to: h is the horizontal progress, v the vertical one. */
   private void fly(float h, float v) {
      double x = this.from.x + (this.to.x - this.from.x) * h;
      double z = this.from.z + (this.to.z - this.from.z) * h;
      // Horizontal and vertical progress are separate, so one leg can travel and climb on
      // different curves.
      double y = this.from.y + (this.to.y - this.from.y) * v;
      BlockPos col = BlockPos.containing(x, y, z);
      // more than 7 blocks away from both endpoints, stay above the terrain
      double nearFrom = (x - this.from.x) * (x - this.from.x) + (z - this.from.z) * (z - this.from.z);
      double nearTo = (x - this.to.x) * (x - this.to.x) + (z - this.to.z) * (z - this.to.z);
      // Terrain clearance only applies more than 7 blocks (49 squared) horizontally from both
      // endpoints, and only in loaded chunks, so takeoff and touchdown stay exact. The plane then
      // flies at least 1.5 above the motion-blocking height.
      if (Math.min(nearFrom, nearTo) > 49.0 && this.level().hasChunkAt(col)) {
         double top = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING, col.getX(), col.getZ()) + 1.5;
         if (y < top) y = top; // rise to clear terrain
      }
      double dx = x - this.getX();
      double dy = y - this.getY();
      double dz = z - this.getZ();
      double flat = Math.sqrt(dx * dx + dz * dz);
      if (flat > 0.001) this.setYRot(yawOf(new Vec3(dx, 0.0, dz)));
      // Pitch follows the climb angle scaled by 0.6 and clamped to ±22°. Climbing 1 block per
      // horizontal block gives -45 × 0.6 = -27, clamped to -22.
      this.setXRot(flat > 0.001 ? Mth.clamp((float) Math.toDegrees(-Math.atan2(dy, flat)) * 0.6F, -22.0F, 22.0F) : 0.0F);
      this.setPos(x, y, z);
   }

   private static float yawOf(Vec3 d) {
      // Yaw 0 faces +Z and yaw 90 faces -X, the convention positionRider also assumes.
      return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
   }

   /** Snap to a standoff point 42 blocks out from the landing pad, face it, and teleport the plane and
    *  its rider there (slow-fall to ease the arrival). False if the run ends here instead. */
   private boolean jump(ServerLevel level, ServerPlayer p) {
      // The departure scene ends here; Prologue.flown is told only if the owner is aboard.
      if (this.scene() == SCENE_DEPART) { // the departure scene ends at the jump
         if (p != null && p.getVehicle() == this) Prologue.flown(p);
         this.discard();
         return false;
      }
      StoryData.Mission m = p == null ? null : StoryHelper.story(p).mission;
      BlockPos pad;
      // The home runway wins only when the owner is riding. The 5×5 chunks around it are loaded
      // first; >> 4 turns block coordinates into chunk coordinates.
      if (this.homeTo != null && p != null && p.getVehicle() == this) {
         for (int dx = -2; dx <= 2; dx++) // load the chunks around the runway
            for (int dz = -2; dz <= 2; dz++) level.getChunk((this.homeTo.getX() >> 4) + dx, (this.homeTo.getZ() >> 4) + dz);
         pad = this.homeTo;
      } else if (p == null || p.getVehicle() != this || m == null || !m.active()
              || !level.dimension().identifier().toString().equals(m.dim)) {
         this.say(p, "chat.shincolle:transport.notneeded");
         this.leave();
         return false;
      } else {
      // type 7 missions with their own landing spot land there, except at stage 1
      boolean scout = m.type == 7 && m.extra.contains("LandX") && m.extra.getIntOr("Stage", 0) != 1;
      int mx = scout ? m.extra.getIntOr("LandX", m.x) : m.x;
      int mz = scout ? m.extra.getIntOr("LandZ", m.z) : m.z;
      // load the chunks around the site so ground selection sees the real terrain
      int cx = mx >> 4, cz = mz >> 4;
      for (int dx = -2; dx <= 2; dx++)
         for (int dz = -2; dz <= 2; dz++) level.getChunk(cx + dx, cz + dz);
      // Battle.ground is tried first, then Battle.dry, with different arguments for scout
      // landings.
      pad = Battle.ground(level, mx, mz, m.y, scout ? 0.0 : 14.0, scout ? 12.0 : 30.0, 24, null);
      if (pad == null) pad = Battle.dry(level, mx, mz, scout ? 0 : 12, 40);
      if (pad == null) { // last resort: the surface beside the site
         int x = mx + (scout ? 0 : 16), z = mz;
         // Last resort: the surface column 16 blocks east of the site, or the site itself for
         // scouts.
         pad = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
      }
      }
      Vec3 land = Vec3.atBottomCenterOf(pad);
      Vec3 dir = land.subtract(this.position()).multiply(1.0, 0.0, 1.0);
      // If the plane is already over the pad, +X is used as the approach direction so normalize
      // never sees a zero vector.
      dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : dir.normalize();
      // Example: land at (100.5, 64, 100.5) approached from due west gives dir (1, 0, 0) and start
      // (58.5, 90, 100.5).
      Vec3 start = land.subtract(dir.scale(42.0)).add(0.0, 26.0, 0.0); // 42 blocks out, 26 up
      // Every path reaching here has the owner riding, so p is non-null. She is dismounted, plane
      // and player are moved separately, then she is remounted.
      p.stopRiding();
      this.teleportTo(start.x, start.y, start.z);
      this.setYRot(yawOf(dir));
      p.teleportTo(level, start.x, start.y + 1.2, start.z, Set.of(), this.getYRot(), p.getXRot(), true);
      p.startRiding(this, true, true);
      // 240 ticks of slow falling, hidden, in case the remount fails.
      p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 240, 0, false, false));
      // Cruise continues on this new leg until the landing check switches to LAND.
      this.from = start;
      this.to = land;
      return true;
   }

   /** Touch down: put the rider in a boat if the spot beside the plane is water, else set her on the
    *  ground there; then go. */
   private void drop(ServerLevel level, ServerPlayer p) {
      // Points along the right wing, 90° clockwise of the heading.
      Vec3 right = Vec3.directionFromRotation(0.0F, this.getYRot() + 90.0F).multiply(1.0, 0.0, 1.0).normalize();
      if (p != null && p.getVehicle() == this) {
         p.stopRiding();
         Vec3 side = this.position().add(right.scale(2.6)); // step out along the right wing
         int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(side.x), Mth.floor(side.z));
         // The block just under the surface height; fluid there means the rider would land on
         // water.
         BlockPos at = BlockPos.containing(side.x, y - 1, side.z);
         if (!level.getFluidState(at).isEmpty()) { // set down on water — a boat, not the sea-bottom
            // She is put in a new oak boat at the surface, facing the plane's heading.
            Boat boat = EntityTypes.OAK_BOAT.create(level, EntitySpawnReason.EVENT);
            boat.setPos(side.x, y, side.z);
            boat.setYRot(this.getYRot());
            level.addFreshEntity(boat);
            p.teleportTo(level, side.x, y, side.z, Set.of(), p.getYRot(), p.getXRot(), true);
            p.startRiding(boat, true, true);
            if (this.scene() == SCENE_ARRIVE) Prologue.landed(p);
            this.say(p, "chat.shincolle:transport.boat");
            this.leave();
            return;
         }
         p.teleportTo(level, side.x, y, side.z, Set.of(), p.getYRot(), p.getXRot(), true);
         // Only the intro scene reports introLanded; a water landing skips it.
         if (this.scene() == SCENE_INTRO) Prologue.introLanded(p);
         if (this.scene() == SCENE_ARRIVE) Prologue.landed(p);
      }
      // Reached even when the owner isn't aboard; say does nothing for a null player.
      this.say(p, "chat.shincolle:transport.bye");
      this.leave();
   }

   /** Flight that picks up the fugitive and leaves with her. */
   private void extraction(ServerLevel level) {
      this.timer++;
      // Null while the passenger isn't loaded in this level, which WAIT treats as gone.
      Entity f = level.getEntity(this.fugitive);
      switch (this.stage()) {
         case ARRIVE -> { // fly to the spot
            float t = Math.min(1.0F, this.timer / (float) T_ARRIVE);
            this.fly(1.0F - (1.0F - t) * (1.0F - t), t * t * (3.0F - 2.0F * t));
            if (this.timer % 20 == 1) level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 0.9F, 1.2F);
            if (t >= 1.0F) {
               this.setXRot(0.0F);
               this.stage(WAIT);
               // Only EXTRACT sounds the horn; DEPART arrives quietly.
               if (this.purpose == EXTRACT) // horn only on extractions
                  level.playSound(null, this.getX(), this.getY(), this.getZ(),
                          SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2.0F, 1.0F);
            }
         }
         case WAIT -> {
            if (f == null || !f.isAlive()) { // she's gone
               this.leave();
            } else if (f.getVehicle() == this) { // she's aboard — take off with her
               Vec3 dir = Vec3.directionFromRotation(0.0F, this.getYRot()).multiply(1.0, 0.0, 1.0).normalize();
               this.from = this.position();
               this.to = this.position().add(dir.scale(40.0)).add(0.0, 42.0, 0.0);
               this.stage(TAKEOFF);
               level.playSound(null, this.getX(), this.getY(), this.getZ(),
                       SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 1.0F, 0.6F);
            } else if (f.distanceToSqr(this) < 9.0 || this.timer > 160) { // close enough, or waited long enough
               if (f.distanceToSqr(this) >= 9.0) { // still too far — teleport her to the plane
                  level.sendParticles(ParticleTypes.POOF, f.getX(), f.getY() + 0.8,
                          f.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                  f.teleportTo(this.getX(), this.getY(), this.getZ());
               }
               f.startRiding(this, true, true); // ...and she's seated
            } else if (f instanceof Mob mob && this.timer % 10 == 1) { // call her to the plane
               mob.setTarget(null);
               if (mob instanceof IShipAttackBase sh) sh.setEntityTarget(null);
               mob.getNavigation().moveTo(this.getX(), this.getY(), this.getZ(), 1.3D);
            }
         }
         case TAKEOFF -> {
            float t = Math.min(1.0F, this.timer / (float) T_TAKEOFF);
            float lift = Math.max(0.0F, (t - 0.15F) / 0.85F);
            this.fly(t * t, (float) Math.sqrt(lift) * lift);
            if (t >= 1.0F) {
               Vec3 dir = Vec3.directionFromRotation(0.0F, this.getYRot()).multiply(1.0, 0.0, 1.0).normalize();
               this.from = this.position();
               // After takeoff, the leave leg runs 40 ahead and 30 up, not leave()'s 90 and 50.
               this.to = this.position().add(dir.scale(40.0)).add(0.0, 30.0, 0.0);
               this.stage(LEAVE);
            }
         }
         default -> {
            float t = Math.min(1.0F, this.timer / (float) T_LEAVE);
            this.fly(t * t, t);
            if (t >= 1.0F) {
               // The passenger is removed with the plane, and only if still aboard. Mark.extracted
               // runs first on extractions, and discard is skipped if she was already removed.
               if (f != null && f.isAlive() && f.getVehicle() == this) {
                  if (this.purpose == EXTRACT) Mark.extracted(level.getServer(), f);
                  if (!f.isRemoved()) f.discard();
               }
               this.discard();
            }
         }
      }
   }

   /** Flight that sets its passenger down beside the pad, then leaves. */
   private void delivery(ServerLevel level) {
      this.timer++;
      Entity f = level.getEntity(this.fugitive);
      switch (this.stage()) {
         case ARRIVE -> {
            float t = Math.min(1.0F, this.timer / (float) T_ARRIVE);
            this.fly(1.0F - (1.0F - t) * (1.0F - t), t * t * (3.0F - 2.0F * t));
            if (this.timer % 20 == 1)
               level.playSound(null, this.getX(), this.getY(), this.getZ(),
                       SoundEvents.ELYTRA_FLYING, SoundSource.NEUTRAL, 0.6F, 1.4F);
            if (t >= 1.0F) {
               this.setXRot(0.0F);
               // Sets the passenger down 2.6 blocks off the right wing at surface height, with no
               // water check.
               if (f != null && f.getVehicle() == this) {
                  f.stopRiding();
                  Vec3 right = Vec3.directionFromRotation(0.0F, this.getYRot() + 90.0F)
                          .multiply(1.0, 0.0, 1.0).normalize();
                  Vec3 side = this.position().add(right.scale(2.6));
                  int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                          Mth.floor(side.x), Mth.floor(side.z));
                  f.teleportTo(side.x, y, side.z);
               }
               this.stage(WAIT);
            }
         }
         case WAIT -> {
            // Lingers 40 ticks before leaving.
            if (this.timer > 40) this.leave();
         }
         default -> {
            float t = Math.min(1.0F, this.timer / (float) T_LEAVE);
            this.fly(t * t, t);
            if (t >= 1.0F) this.discard();
         }
      }
   }

   private void leave() {
      Vec3 dir = Vec3.directionFromRotation(0.0F, this.getYRot()).multiply(1.0, 0.0, 1.0).normalize();
      this.from = this.position();
      // Exit leg: 90 blocks ahead along the heading and 50 up.
      this.to = this.position().add(dir.scale(90.0)).add(0.0, 50.0, 0.0);
      this.stage(LEAVE);
   }

   private void say(ServerPlayer p, String key) {
      // With no player there is no one to tell.
      if (p == null) return;
      Entity pilot = null;
      // The last tagged rider names the pilot; with none, the plane's own entity name is used.
      for (Entity e : this.getPassengers()) if (e.entityTags().contains(PILOT_TAG)) pilot = e;
      Component name = pilot != null ? pilot.getName()
              : Component.translatable("entity.shincolle.entitytransportplane");
      Component who = Component.translatable("story.shincolle.pilot", name);
      p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", who, Component.translatable(key))
              .withStyle(ChatFormatting.AQUA));
   }
}
