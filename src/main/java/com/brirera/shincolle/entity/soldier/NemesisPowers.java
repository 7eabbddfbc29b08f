/*
 * Runs a ranged-and-melee ability kit for a soldier mob on the server, driven by one call to tick
 * per game tick with a per-soldier State that the caller keeps. Each tick first advances work
 * already in flight, meaning due scheduled callbacks, an active beam and expanding shockwave
 * rings, and then counts down a cooldown. When the cooldown reaches zero it chooses one ability at
 * random from those the target's distance and line of sight allow. Delayed effects are queued as
 * callbacks keyed to the mob's tick count. use triggers an ability directly, skipping cooldown and
 * range checks.
 */
package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.compat.LegacyDust;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.boss.EntityBossShell;
import com.brirera.shincolle.utility.TargetHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class NemesisPowers {

  /**
   * Ability ids used by both the random choice in tick and by use; in either switch any id other
   * than the first three falls to the barrage branch.
   */
  private static final int RING = 0;
  private static final int FANGS = 1;
  private static final int RAY = 2;
  private static final int BARRAGE = 3;

  private static final int RAY_AIM = 22;
  private static final int RAY_FIRE = 40;
  /**
   * tickRay decrements rayTicks before comparing it with RAY_FIRE, so a 62-tick beam aims while
   * the counter reads 61 down to 40 (22 ticks) and fires while it reads 39 down to 0 (40 ticks).
   */
  private static final int RAY_TOTAL = 62;

  private static final DustParticleOptions AIM =
      LegacyDust.of(new Vector3f(1.0F, 0.15F, 0.15F), 0.7F);
  private static final DustParticleOptions MARK =
      LegacyDust.of(new Vector3f(1.0F, 0.1F, 0.1F), 1.6F);

  /**
   * Mutable per-soldier ability state; it is only read and written through the static methods
   * here, so the same instance must be passed on every tick and use call.
   */
  public static final class State {

    /**
     * Starts at 60 so a freshly created soldier waits three seconds before its first ability.
     */
    private int cooldown = 60;
    private int rayTicks = 0;
    /**
     * Smoothed beam direction; null means the next tickRay snaps straight onto the target instead
     * of turning toward it.
     */
    private Vec3 rayDir;
    private final List<Ring> rings = new ArrayList<>();
    /**
     * Callbacks waiting for an absolute tick count, drained by tickLater.
     */
    private final List<Later> later = new ArrayList<>();
  }

  private static final class Ring {

    final double x, y, z, max;
    final float damage;
    double r;
    /**
     * Entity ids already damaged by this ring, so each entity is hit at most once per shockwave
     * even though it stays near the band for several ticks.
     */
    final Set<Integer> hit = new HashSet<>();

    Ring(double x, double y, double z, double max, float damage) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.max = max;
      this.damage = damage;
    }
  }

  private record Later(int at, Runnable run) {}

  /**
   * Returns early on the client or for a dead mob, so queued callbacks, beams and rings freeze
   * rather than finish once the soldier dies.
   */
  public static void tick(EntitySoldierMob self, State s) {
    if (!(self.level() instanceof ServerLevel level) || !self.isAlive()) {
      return;
    }
    // In-flight effects advance before the cooldown check so they keep running while the soldier
    // waits to pick its next ability.
    tickLater(self, s);
    tickRay(level, self, s);
    tickRings(level, self, s);

    if (s.cooldown > 0) {
      s.cooldown--;
      return;
    }
    LivingEntity t = target(self);
    // No target, or a beam still running, retries after 10 ticks instead of the full cooldown.
    if (t == null || s.rayTicks > 0) {
      s.cooldown = 10;
      return;
    }
    // Distance bands overlap; at 5.5 blocks with sight the candidates are ring, fangs and barrage
    // (the ray needs at least 6), while at 20 blocks without sight only barrage qualifies.
    double d = self.distanceTo(t);
    boolean sees = self.hasLineOfSight(t);
    List<Integer> can = new ArrayList<>();
    if (d <= 6) {
      can.add(RING);
    }
    if (d <= 16 && sees) {
      can.add(FANGS);
    }
    if (d >= 6 && d <= 30 && sees) {
      can.add(RAY);
    }
    if (d >= 5 && d <= 40) {
      can.add(BARRAGE);
    }
    if (can.isEmpty()) {
      s.cooldown = 20;
      return;
    }

    boolean abyssal = SoldierLook.get(self.getLook(), SoldierLook.FACTION) == SoldierLook.ABYSSAL;
    int pick = can.get(self.getRandom().nextInt(can.size()));
    switch (pick) {
      case RING -> {
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
            SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.6F, 0.8F);
        level.sendParticles(ParticleTypes.CLOUD, self.getX(), self.getY() + 0.2D,
            self.getZ(), 20, 1.0D, 0.1D, 1.0D, 0.05D);
        // The ring goes off 12 ticks after the roar, giving the target a warning window.
        s.later.add(new Later(self.tickCount + 12,
            () -> ring(level, self, s, power(self, 11.0F))));
        s.cooldown = 100 + self.getRandom().nextInt(40);
      }
      case FANGS -> {
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
            SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.6F, 0.7F);
        // The target is read again when the callback runs, so the fangs aim at whoever is targeted
        // then, and do nothing if there is no live target.
        s.later.add(new Later(self.tickCount + 14, () -> {
          fangs(self, target(self), abyssal ? 12 : 10);
        }));
        s.cooldown = 90 + self.getRandom().nextInt(40);
      }
      case RAY -> {
        s.rayTicks = RAY_TOTAL;
        s.rayDir = null;
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
            SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.2F,
            abyssal ? 0.5F : 1.6F);
        // The cooldown starts at 142, which is longer than the 62-tick beam, so a new ability is
        // never picked while the beam is still firing.
        s.cooldown = 142 + self.getRandom().nextInt(40);
      }
      default -> {
        barrage(level, self, s, t, 5, power(self, 10.0F));
        s.cooldown = 140 + self.getRandom().nextInt(40);
      }
    }
  }

  /**
   * Scales base damage linearly from 60% at world level 0 to 100% at level 100 and above; for
   * example base 11 at level 50 gives 11 × 0.8 = 8.8.
   */
  private static float power(EntitySoldierMob self, float base) {
    int lv = Math.min(100, Math.max(0, self.worldLevel()));
    return base * (0.6F + 0.4F * (lv / 100.0F));
  }

  /**
   * Prefers the soldier's own entity target and falls back to the vanilla mob target, returning
   * null unless the result is a living, alive entity.
   */
  private static LivingEntity target(EntitySoldierMob self) {
    Entity t = self.getEntityTarget();
    if (!(t instanceof LivingEntity)) {
      t = self.getTarget();
    }
    if ((t instanceof LivingEntity le) && le.isAlive()) {
      return le;
    }
    return null;
  }

  /**
   * Garrison friends are never foes; players count unless creative or spectating, owned entities
   * with an owner UUID always count, and anything else counts only with a garrison index of 0 or
   * more or as an Enemy.
   */
  public static boolean foe(LivingEntity self, Entity e) {
    if (e == self || !(e instanceof LivingEntity le) || !le.isAlive()) {
      return false;
    }
    if (TargetHelper.isGarrisonFriend(self, e)) {
      return false;
    }
    if (e instanceof Player pl) {
      return !pl.isCreative() && !pl.isSpectator();
    }
    if ((e instanceof OwnableEntity oe)
        && LegacyEntities.ownerUUID(oe) != null) {
      return true;
    }
    return TargetHelper.garrisonOf(e) >= 0 || e instanceof Enemy;
  }

  /**
   * At most one due callback runs per tick, so several due together run on consecutive ticks;
   * stopping right after the run also keeps a callback that adds to the list from disturbing this
   * iteration.
   */
  private static void tickLater(EntitySoldierMob self, State s) {
    for (Iterator<Later> it = s.later.iterator(); it.hasNext(); ) {
      Later l = it.next();
      if (self.tickCount >= l.at) {
        it.remove();
        l.run.run();
        break;
      }
    }
  }

  private static void ring(ServerLevel level, EntitySoldierMob self, State s, float dmg) {
    level.playSound(null, self.getX(), self.getY(), self.getZ(),
        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.4F, 0.5F);
    level.sendParticles(ParticleTypes.EXPLOSION, self.getX(), self.getY() + 0.3D,
        self.getZ(), 3, 0.8D, 0.1D, 0.8D, 0.0D);
    // Each ring starts at radius 0 at the soldier's position when it detonates and then expands on
    // its own, even if the soldier moves.
    s.rings.add(new Ring(self.getX(), self.getY(), self.getZ(), 13.0D, dmg));
  }

  private static void tickRings(ServerLevel level, EntitySoldierMob self, State s) {
    for (Iterator<Ring> it = s.rings.iterator(); it.hasNext(); ) {
      Ring r = it.next();
      // Growing 0.6 per tick toward the 13-block maximum, a ring lives 22 ticks, reaching 13.2 on
      // its last tick.
      r.r += 0.6D;
      // Particle count scales with circumference, with a floor of 12: radius 0.6 gives 12 and
      // radius 6 gives 24.
      int n = Math.max(12, (int) (r.r * 4.0D));
      for (int i = 0; i < n; i++) {
        double a = i * Math.PI * 2.0D / n;
        double px = r.x + Math.cos(a) * r.r;
        double pz = r.z + Math.sin(a) * r.r;
        BlockState st = level.getBlockState(BlockPos.containing(px, r.y - 1.0D, pz));
        if (!st.isAir()) {
          level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
              px, r.y + 0.1D, pz, 2, 0.1D, 0.25D, 0.1D, 0.1D);
        }
      }
      // Padded 1.5 beyond the radius so the query covers the 1.1-block hit band on both sides of
      // the ring edge.
      AABB box = new AABB(r.x - r.r - 1.5D, r.y - 1.0D, r.z - r.r - 1.5D,
          r.x + r.r + 1.5D, r.y + 3.0D, r.z + r.r + 1.5D);
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
          ent -> foe(self, ent))) {
        double d = Math.hypot(e.getX() - r.x, e.getZ() - r.z);
        // Only entities whose horizontal distance lies within 1.1 of the current radius and which
        // stand no more than 1 block above the ring's height are hit, so jumping over the wave
        // avoids it.
        if (Math.abs(d - r.r) > 1.1D || e.getY() > r.y + 1.0D) {
          continue;
        }
        if (!r.hit.add(e.getId())) {
          continue;
        }
        e.hurt(self.damageSources().mobAttack(self), r.damage);
        // Pushes horizontally away from the ring centre at strength 1.2 with a fixed 0.45 lift;
        // hurtMarked is set so the velocity change is sent to clients.
        Vec3 kb = new Vec3(e.getX() - r.x, 0.0D, e.getZ() - r.z).normalize().scale(1.2D);
        e.push(kb.x, 0.45D, kb.z);
        e.hurtMarked = true;
      }
      if (r.r >= r.max) {
        it.remove();
      }
    }
  }

  private static void fangs(EntitySoldierMob self, LivingEntity t, int count) {
    if (t == null) {
      return;
    }
    // A straight line of fangs along the horizontal direction toward the target, each spawned with
    // a warmup of i × 2 ticks so they erupt in sequence outward.
    Vec3 d = t.position().subtract(self.position()).multiply(1.0D, 0.0D, 1.0D).normalize();
    float yaw = (float) Mth.atan2(d.z, d.x);
    for (int i = 0; i < count; i++) {
      // Spacing of 1.25 starting at 1.5 blocks: 10 fangs reach 12.75 blocks and 12 reach 15.25.
      double dist = 1.5D + i * 1.25D;
      double x = self.getX() + d.x * dist;
      double z = self.getZ() + d.z * dist;
      int y = self.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
          Mth.floor(x), Mth.floor(z));
      // The ground height is ignored when it differs by more than 4 blocks from the soldier's
      // feet, such as under overhangs or over drops, and the fang is placed at the soldier's level
      // instead.
      if (Math.abs(y - self.getY()) > 4.0D) {
        y = Mth.floor(self.getY());
      }
      self.level().addFreshEntity(
          new EvokerFangs(self.level(), x, y, z, yaw, i * 2, self));
    }
    self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
        SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.8F, 0.7F);
  }

  private static void tickRay(ServerLevel level, EntitySoldierMob self, State s) {
    if (s.rayTicks <= 0) {
      return;
    }
    s.rayTicks--;
    LivingEntity t = target(self);
    // Aim phase versus firing phase, as set by the RAY_FIRE threshold.
    boolean firing = s.rayTicks < RAY_FIRE;

    Vec3 look = self.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
    // The beam starts at 70% of the body height, nudged half a block forward along the horizontal
    // look when the look vector has a horizontal part.
    Vec3 from = self.position().add(0.0D, self.getBbHeight() * 0.7D, 0.0D)
        .add(look.lengthSqr() > 1.0E-4D ? look.normalize().scale(0.5D) : Vec3.ZERO);
    if (t != null) {
      Vec3 want = t.position().add(0.0D, t.getBbHeight() * 0.5D, 0.0D)
          .subtract(from).normalize();
      if (s.rayDir == null) {
        s.rayDir = want;
      } else {
        // Turn rate limit per tick: 8° while aiming lets the beam settle on the target, while 1.6°
        // while firing lets a target strafe out of it.
        double maxAng = Math.toRadians(firing ? 1.6D : 8.0D);
        double ang = Math.acos(Mth.clamp(s.rayDir.dot(want), -1.0D, 1.0D));
        if (ang <= maxAng) {
          s.rayDir = want;
        } else {
          // Weighting the current direction by sin(ang − maxAng) and the wanted one by sin(maxAng)
          // and then normalising rotates exactly maxAng toward the target; for example with a 20°
          // gap while firing, the beam moves 1.6°.
          s.rayDir = s.rayDir.scale(Math.sin(ang - maxAng))
              .add(want.scale(Math.sin(maxAng))).normalize();
        }
      }
      self.getLookControl().setLookAt(t, 30.0F, 30.0F);
    }
    // With no target on the first tick the beam simply follows the soldier's look direction.
    if (s.rayDir == null) {
      s.rayDir = self.getLookAngle();
    }

    // 32-block reach, stopped by block colliders but passing through fluids.
    Vec3 to = from.add(s.rayDir.scale(32.0D));
    BlockHitResult hit = level.clip(new ClipContext(from, to,
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
    Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    double len = end.distanceTo(from);
    boolean abyssal = SoldierLook.get(self.getLook(), SoldierLook.FACTION) == SoldierLook.ABYSSAL;

    if (!firing) {
      if (s.rayTicks % 3 == 0) {
        for (double q = 0.6D; q < len; q += 1.0D) {
          dot(level, AIM, from, s.rayDir, q);
        }
      }
      // Counter value 40 is the final aiming tick, so the warning sound plays one tick before
      // firing starts.
      if (s.rayTicks == RAY_FIRE) {
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
            SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 2.2F, 0.6F);
      }
      return;
    }

    ParticleOptions burn = abyssal ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;
    if (s.rayTicks % 2 == 0) {
      for (double q = 0.6D; q < len; q += 0.7D) {
        dot(level, burn, from, s.rayDir, q);
      }
      level.sendParticles(abyssal ? ParticleTypes.SCULK_SOUL : ParticleTypes.LAVA,
          end.x, end.y, end.z, 3, 0.3D, 0.3D, 0.3D, 0.05D);
    }
    if (s.rayTicks % 10 == 0) {
      level.playSound(null, end.x, end.y, end.z,
          SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.2F, 0.6F);
    }
    // Damage applies when the counter is a multiple of 4, which is 10 times across the 40 firing
    // ticks (36, 32 … 0).
    if (s.rayTicks % 4 == 0) {
      AABB box = new AABB(from, end).inflate(1.0D);
      for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box,
          ent -> foe(self, ent))) {
        // The broad box only prefilters; a hit needs the beam segment to cross the entity's box
        // grown by 0.4.
        if (!le.getBoundingBox().inflate(0.4D).clip(from, end).isEmpty()) {
          le.hurt(self.damageSources().indirectMagic(self, self), power(self, 4.5F));
          le.igniteForSeconds(2.0F);
        }
      }
    }
  }

  private static void dot(ServerLevel level, ParticleOptions p, Vec3 from, Vec3 dir,
      double q) {
    level.sendParticles(p, from.x + dir.x * q, from.y + dir.y * q, from.z + dir.z * q, 1,
        0.02D, 0.02D, 0.02D, 0.0D);
  }

  /**
   * Telegraphed strike: marker circles on the target's position plus n − 1 random points, followed
   * by falling shells 40 ticks later.
   */
  private static void barrage(ServerLevel level, EntitySoldierMob self, State s,
      LivingEntity t, int n, float dmg) {
    List<Vec3> marks = new ArrayList<>();
    // The first mark is the target's position at cast time, so a target that moves off it can
    // still escape.
    marks.add(t.position());
    for (int i = 1; i < n; i++) {
      double a = self.getRandom().nextDouble() * Math.PI * 2.0D;
      // Extra marks fall 2 to 7 blocks from the target at ground height from the heightmap.
      double r = 2.0D + self.getRandom().nextDouble() * 5.0D;
      double x = t.getX() + Math.cos(a) * r;
      double z = t.getZ() + Math.sin(a) * r;
      int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
          Mth.floor(x), Mth.floor(z));
      marks.add(new Vec3(x, y, z));
    }
    level.playSound(null, self.getX(), self.getY(), self.getZ(),
        SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 1.8F, 0.6F);
    // Six marker pulses at 0, 6, … 30 ticks redraw every circle; the first is queued after
    // tickLater has already run this tick, so it shows on the next tick.
    for (int tk = 0; tk < 36; tk += 6) {
      s.later.add(new Later(self.tickCount + tk, () -> {
        for (Vec3 m : marks) {
          for (int j = 0; j < 12; j++) {
            double a = j * Math.PI / 6.0D;
            level.sendParticles(MARK, m.x + Math.cos(a) * 2.0D, m.y + 0.15D,
                m.z + Math.sin(a) * 2.0D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
          }
        }
      }));
    }
    s.later.add(new Later(self.tickCount + 40, () -> {
      for (Vec3 m : marks) {
        // Each shell is launched 26 blocks straight above its mark and aimed down at it.
        EntityBossShell.fire(self, m.x, m.y + 26.0D, m.z, m.x, m.y, m.z,
            1.9F, dmg, 3.0F, 0.4F, Items.FIRE_CHARGE);
      }
      level.playSound(null, self.getX(), self.getY(), self.getZ(),
          SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0F, 0.4F);
    }));
  }

  /**
   * Forces an ability with no cooldown change or range check: the ring detonates at once without
   * the roar or delay, fangs always use 10, and the barrage is skipped when there is no target.
   */
  public static void use(EntitySoldierMob self, State s, int power) {
    if (!(self.level() instanceof ServerLevel level)) {
      return;
    }
    LivingEntity t = target(self);
    switch (power) {
      case RING -> ring(level, self, s, power(self, 11.0F));
      case FANGS -> fangs(self, t, 10);
      case RAY -> {
        s.rayTicks = RAY_TOTAL;
        s.rayDir = null;
      }
      default -> {
        if (t != null) {
          barrage(level, self, s, t, 5, power(self, 10.0F));
        }
      }
    }
  }

  private NemesisPowers() {
  }
}
