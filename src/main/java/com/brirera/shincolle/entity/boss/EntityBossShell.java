/*
 * Implements the boss projectile. fire builds a shell with its damage, blast radius, look and
 * effect, aims it from an origin toward a target point, and adds it to the world. Each tick the
 * shell spawns a trail on the client; on the server it ages, is removed after 160 ticks, and
 * optionally steers toward a homing target. Hits go only to entities the owner counts as foes.
 * onHitEntity deals direct damage and effects, then onHit applies the acid splash, the blast
 * falloff or a plain burst before removing the shell.
 */
package com.brirera.shincolle.entity.boss;

import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.NemesisPowers;
import com.brirera.shincolle.init.ModEntity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A boss weapon round: a straight-flying projectile that hurts foes only, optionally homing and
 * optionally bursting on impact (fire-charge blast). */
public class EntityBossShell extends ThrowableItemProjectile {

    public static final int PLAIN = 0;
    /**
     * These effect ids are stored in a synced byte and select the trail, the hit effect and the
     * burst.
     */
    public static final int ACID = 1;   // poison
    public static final int SPINE = 2;  // slowness
    public static final int ASTRAL = 3; // levitation

    /**
     * The effect and whether the shell blasts are synced so the client can pick the trail; damage
     * and blast radius stay on the server.
     */
    private static final EntityDataAccessor<Byte> EFFECT =
            SynchedEntityData.defineId(EntityBossShell.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> BLASTS =
            SynchedEntityData.defineId(EntityBossShell.class, EntityDataSerializers.BOOLEAN);

    private float damage = 4f;
    /**
     * Blast radius in blocks; 0 means the shell does not explode.
     */
    private float blast = 0f;
    /**
     * Server ticks lived; the shell is discarded once this passes 160.
     */
    private int life;
    private int homing; // entity id of a homing target, 0 = straight
    private float turn;

    public EntityBossShell(EntityType<? extends EntityBossShell> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public EntityBossShell(Level level) {
        this(ModEntity.type(EntityBossShell.class), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(EFFECT, (byte) PLAIN);
        builder.define(BLASTS, false);
    }

    /** Fire one shell. {@code blast > 0} makes it explode on impact. */
    public static EntityBossShell fire(LivingEntity owner, double fx, double fy, double fz,
                                       double tx, double ty, double tz, float speed, float damage,
                                       float blast, float spread) {
        // The shortest overload picks the look, a fire charge when blasting and an iron nugget
        // otherwise. It then falls through to the PLAIN effect.
        return fire(owner, fx, fy, fz, tx, ty, tz, speed, damage, blast, spread,
                blast > 0 ? Items.FIRE_CHARGE : Items.IRON_NUGGET);
    }

    public static EntityBossShell fire(LivingEntity owner, double fx, double fy, double fz,
                                       double tx, double ty, double tz, float speed, float damage,
                                       float blast, float spread, Item look) {
        return fire(owner, fx, fy, fz, tx, ty, tz, speed, damage, blast, spread, look, PLAIN);
    }

    public static EntityBossShell fire(LivingEntity owner, double fx, double fy, double fz,
                                       double tx, double ty, double tz, float speed, float damage,
                                       float blast, float spread, Item look, int effect) {
        EntityBossShell shell = new EntityBossShell(owner.level());
        shell.setOwner(owner);
        shell.setPos(fx, fy, fz);
        shell.damage = damage;
        shell.blast = blast;
        // The flag is set from the same check onHit uses, so the client's trail matches the
        // server's blast.
        shell.entityData.set(BLASTS, blast > 0);
        shell.entityData.set(EFFECT, (byte) effect);
        // Aims along the vector from the origin to the target point, using the given speed and
        // spread.
        shell.shoot(tx - fx, ty - fy, tz - fz, speed, spread);
        shell.setItem(new ItemStack(look));
        owner.level().addFreshEntity(shell);
        return shell;
    }

    public int effect() { return entityData.get(EFFECT); }

    @Override
    protected Item getDefaultItem() {
        return Items.IRON_NUGGET;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Each client tick adds one trail particle. Plain shells use large smoke when blasting
            // and small smoke otherwise.
            var trail = switch (effect()) {
                case ACID -> ParticleTypes.ITEM_SLIME;
                case SPINE -> ParticleTypes.CRIT;
                case ASTRAL -> ParticleTypes.END_ROD;
                default -> entityData.get(BLASTS) ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE;
            };
            level().addParticle(trail, getX(), getY(), getZ(), 0, 0, 0);
        } else {
            if (++life > 160) discard();
            // light homing: curve a little toward the mark
            if (homing != 0 && life > 6 && level().getEntity(homing) instanceof LivingEntity t
                    && t.isAlive()) {
                // Homing starts only after 6 ticks and only while the id resolves to a living
                // target. An id of 0 means no homing.
                Vec3 vel = getDeltaMovement();
                double speed = vel.length();
                Vec3 toward = t.position().add(0, t.getBbHeight() * 0.5, 0)
                        .subtract(position()).normalize().scale(speed);
                // Blends heading with direction to the target's mid-height and keeps the old
                // speed. With turn 0.1 the new heading is 90% current and 10% toward the target.
                setDeltaMovement(vel.scale(1 - turn).add(toward.scale(turn)).normalize().scale(speed));
            }
        }
    }

    /** Make the shell curve a little toward the target. */
    public EntityBossShell home(LivingEntity target, float turn) {
        // Stores the entity id rather than the entity, so the target is looked up again each tick.
        this.homing = target.getId();
        this.turn = turn;
        return this;
    }

    private boolean foe(Entity e) {
        // The owner itself and non-living or dead entities are never foes. A boss owner defers to
        // its isFoe and a soldier owner to NemesisPowers.foe.
        if (e == getOwner() || !(e instanceof LivingEntity le) || !le.isAlive()) return false;
        if (getOwner() instanceof EntityBoss boss) return boss.isFoe(le);
        // soldier shells follow the soldier's own foe rules
        if (getOwner() instanceof EntitySoldierMob s)
            return NemesisPowers.foe(s, le);
        // Any other owner, including no owner at all, treats every living entity as a foe.
        return true;
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        // Shells pass through non-foes instead of hitting them.
        return super.canHitEntity(e) && foe(e);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // The vanilla onHit dispatches here, so a struck foe takes this direct damage before any
        // splash in onHit.
        if (level().isClientSide() || !foe(result.getEntity())) return;
        LivingEntity victim = (LivingEntity) result.getEntity();
        victim.hurt(damageSources().mobProjectile(this,
                getOwner() instanceof LivingEntity le ? le : null), damage);
        // ACID adds nothing here; its poison comes from the splash in onHit.
        switch (effect()) {
            case SPINE -> victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), getOwner());
            case ASTRAL -> victim.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 30, 0), getOwner());
            default -> { }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide()) return;
        // The cast holds because the client case has already returned.
        ServerLevel sl = (ServerLevel) level();
        LivingEntity owner = getOwner() instanceof LivingEntity le ? le : null;
        // Acid applies Poison II for 100 ticks to foes within 2.8 of the impact block.
        if (effect() == ACID) {
            sl.sendParticles(ParticleTypes.ITEM_SLIME, getX(), getY(), getZ(), 30, 1.2, 0.4, 1.2, 0.1);
            sl.sendParticles(ParticleTypes.SNEEZE, getX(), getY(), getZ(), 20, 1.4, 0.3, 1.4, 0.02);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_SQUISH,
                    SoundSource.HOSTILE, 1.6f, 0.6f);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(blockPosition()).inflate(2.8))) {
                if (foe(e)) e.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1), getOwner());
            }
        } else if (blast > 0) {
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY(), getZ(),
                    1, 0, 0, 0, 0);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE,
                    SoundSource.HOSTILE, 1.6f, 0.9f + random.nextFloat() * 0.2f);
            // The search box is a cube of half-width blast around the impact block, and the
            // distance check below trims it to a sphere. A directly hit foe can also take this
            // blast damage.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(blockPosition()).inflate(blast))) {
                if (!foe(e)) continue;
                double d = Math.sqrt(e.distanceToSqr(this));
                // Damage falls off with distance. With damage 12 and blast 2.6, a foe at 0 takes
                // 12 and one at 2.6 takes 12 × (1 − 2.6/3.6) ≈ 3.3.
                if (d <= blast) e.hurt(damageSources().explosion(this, owner),
                        damage * (float) (1 - d / (blast + 1)));
            }
        } else {
            // ACID never reaches this branch. PLAIN gives a single explosion particle, and SPINE
            // and ASTRAL give 10 crit or end-rod particles.
            ParticleOptions burst = effect() == ASTRAL ? ParticleTypes.END_ROD
                    : effect() == SPINE ? ParticleTypes.CRIT : ParticleTypes.EXPLOSION;
            sl.sendParticles(burst, getX(), getY(), getZ(), effect() == PLAIN ? 1 : 10, 0.2, 0.2, 0.2, 0.1);
            sl.playSound(null, getX(), getY(), getZ(), effect() == ASTRAL
                    ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.FIREWORK_ROCKET_BLAST,
                    SoundSource.HOSTILE, 0.8F, 0.7F);
        }
        // Every hit, on a block or an entity, ends the shell here.
        discard();
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tagOut) {
        // The superclass data goes into tagOut first, then this shell's fields are gathered in a
        // separate tag and written through LegacyNbt.
        CompoundTag tag = new CompoundTag();
        super.addAdditionalSaveData(tagOut);
        tag.putFloat("Damage", damage);
        tag.putFloat("Blast", blast);
        tag.putByte("Effect", (byte) effect());
        LegacyNbt.writeAll(tagOut, tag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tagIn) {
        CompoundTag tag = LegacyNbt.readAll(tagIn);
        super.readAdditionalSaveData(tagIn);
        // A missing Damage loads as 0, not the field's default of 4. homing, turn and life are not
        // saved, so a reloaded shell flies straight and starts its age count again.
        damage = tag.getFloatOr("Damage", 0f);
        blast = tag.getFloatOr("Blast", 0f);
        // The synced blast flag is recomputed from the loaded radius, so the client trail follows
        // the saved value.
        entityData.set(BLASTS, blast > 0);
        entityData.set(EFFECT, tag.getByteOr("Effect", (byte) PLAIN));
    }
}
