/*
 * Runs a soldier mob's special-skill timer and performs the skills on the server. The caller
 * passes the stored cooldown into tick and keeps the returned value. While the cooldown is
 * positive, tick only counts it down. At zero, the look value's GENDER, ORIGINAL and GEAR fields
 * decide whether a skill may fire and which one. A target is then resolved and a range check made.
 * Each skill sends particles and sounds through ServerLevel and deals damage scaled from damage()
 * using mobAttack sources. The hostile flag switches who counts as an enemy in isEnemy and who
 * counts as an ally in command.
 */
package com.brirera.shincolle.entity.soldier;

import com.brirera.shincolle.compat.LegacyDust;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.IShipAttackBase;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 士兵技能演出集（粒子/音效/效果，伤害走 Minecraft 战斗栈）。
 * 只在外观值第 1 位为 1 且第 15 位为 0 时施放，技能种类由第 16 位决定；
 * 其余情况只返回固定冷却。
 */
public final class SoldierSkills {

    /** 金色。 */
    private static final DustParticleOptions GOLD =
            LegacyDust.of(new Vector3f(1.0F, 0.8F, 0.25F), 1.4F);
    /** 深红（深海）。 */
    private static final DustParticleOptions CRIMSON =
            LegacyDust.of(new Vector3f(0.85F, 0.05F, 0.15F), 1.4F);
    /** 冰钢。 */
    private static final DustParticleOptions STEEL =
            LegacyDust.of(new Vector3f(0.85F, 0.95F, 1.0F), 1.0F);
    /** 暗红血色（深海居合）。 */
    private static final DustParticleOptions BLOOD =
            LegacyDust.of(new Vector3f(0.55F, 0.0F, 0.1F), 1.0F);

    private SoldierSkills() {
    }

    /**
     * 技能起搏：冷却期内静默递减；就绪后按技能种类施放、返回下一段冷却。
     * 不满足施放条件时维持固定冷却不施放。
     *
     * @param hostile 敌对模式（影响目标判定与友军集合）
     * @return 下一 tick 的剩余冷却
     */
    public static int tick(Mob mob, long look, int cooldown, boolean hostile) {
        // Feeding the result back each tick means a returned cooldown N gives the next attempt
        // after N further calls.
        if (cooldown > 0) {
            return cooldown - 1;
        }
        // Non-male looks and looks with a non-zero ORIGINAL field never cast. They only re-check
        // after the 200-tick countdown.
        if (SoldierLook.get(look, SoldierLook.GENDER) != SoldierLook.MALE || SoldierLook.get(look, SoldierLook.ORIGINAL) != 0) {
            return 200;
        }
        int gear = SoldierLook.get(look, SoldierLook.GEAR);
        if (gear == SoldierLook.GEAR_NONE) {
            return 200;
        }
        // The resolved target is used only for the range check and the skill aim. Area skills pick
        // their victims separately through enemies().
        LivingEntity target = target(mob);
        // 友军模式：不以玩家或舰娘为技能目标
        if (!hostile && target != null && (target instanceof Player || target instanceof PlayableShipEntity)) {
            // Clearing the target sends this case into the short 10-tick retry below instead of
            // spending a full cooldown.
            target = null;
        }
        if (target == null) {
            return 10;
        }
        double dist = mob.distanceTo(target);
        boolean abyssal = SoldierLook.get(look, SoldierLook.FACTION) == SoldierLook.ABYSSAL;
        // The cast assumes tick runs on a server-side level.
        ServerLevel level = (ServerLevel) mob.level();
        // 种类 4：贴身时一半几率改用居合
        if (gear == SoldierLook.GEAR_OFFICER && dist <= 6.0 && mob.getRandom().nextBoolean()) {
            iaido(level, mob, target, abyssal, hostile, 1.4F);
            return 100;
        }
        // Out of range, each case returns 10 so the mob keeps retrying without spending the
        // cooldown. Cooldown ranges after a cast are 100–129 (marine), 110–139 (sword), 150–189
        // (heavy) and 260–319 (officer).
        switch (gear) {
            case SoldierLook.GEAR_MARINE: // 三连齐射
                if (dist > 18.0) {
                    return 10;
                }
                salvo(level, mob, target, abyssal);
                return 100 + mob.getRandom().nextInt(30);
            case SoldierLook.GEAR_SWORD: // 居合：瞬移弧斩
                if (dist > 7.0) {
                    return 10;
                }
                iaido(level, mob, target, abyssal, hostile, 1.7F);
                return 110 + mob.getRandom().nextInt(30);
            case SoldierLook.GEAR_HEAVY: // 震地冲击波击退
                if (dist > 4.5) {
                    return 10;
                }
                slam(level, mob, abyssal, hostile);
                return 150 + mob.getRandom().nextInt(40);
            case SoldierLook.GEAR_OFFICER: // 号令友军
                if (dist > 18.0) {
                    return 10;
                }
                command(level, mob, abyssal, hostile);
                return 260 + mob.getRandom().nextInt(60);
            default:
                return 200;
        }
    }

    /** 寻战目标（优先 IShipAttackBase.getEntityTarget，否则取生物 AI 目标，只认存活者）。 */
    private static LivingEntity target(Mob mob) {
        // A null or non-living result from getEntityTarget falls back to the mob's own AI target.
        Entity found = mob instanceof IShipAttackBase ship ? ship.getEntityTarget() : null;
        if (!(found instanceof LivingEntity)) {
            found = mob.getTarget();
        }
        // A dead target yields null, so tick treats it like having no target.
        return (found instanceof LivingEntity living && living.isAlive()) ? living : null;
    }

    /** 技能基础伤害：舰娘/敌舰套用自身攻击力、其余为 4，最低 4。 */
    private static float damage(Mob mob) {
        // The result is floored at 4. A ship whose attack value is 2.5 still deals a base of 4,
        // and one with 10 deals 10. With the skill multipliers, a base of 4 gives 2.4 per salvo
        // shot, 6.8 for a sword iaido and 5.2 for a slam.
        float dmg = 4.0F;
        if (mob instanceof PlayableShipEntity ship) {
            dmg = (float) ship.effectiveLightAttackDamage();
        } else if (mob instanceof BasicEntityShipHostile ship) {
            dmg = (float) ship.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        }
        return Math.max(4.0F, dmg);
    }

    /** 技能敌判：友军模式=目标（非玩家/舰娘）+ 未投降的怪物；敌对模式=目标 + 非创造/旁观玩家与舰娘。 */
    private static boolean isEnemy(Mob mob, Entity e, boolean hostile) {
        // The caster itself, non-living entities and dead entities are never hit.
        if (e == mob || !(e instanceof LivingEntity living) || !living.isAlive()) {
            return false;
        }
        // The current target always counts as an enemy, except that in friendly mode a player or
        // ship target is excluded.
        if (e == target(mob) && (hostile || !(e instanceof Player) && !(e instanceof PlayableShipEntity))) {
            return true;
        }
        if (hostile) {
            // In hostile mode, apart from the target, only survival or adventure players and
            // playable ships are hit, so other monsters are spared.
            return (e instanceof Player pl && !(pl.isCreative() || pl.isSpectator()))
                    || e instanceof PlayableShipEntity;
        }
        // 已投降的士兵不算敌人
        if (e instanceof ISoldier soldier && soldier.isSurrendered()) {
            return false;
        }
        // In friendly mode, only entities implementing Enemy are hit, so passive mobs and tamed
        // pets nearby are spared.
        return !(e instanceof Player) && !(e instanceof PlayableShipEntity)
                && e instanceof Enemy;
    }

    private static List<LivingEntity> enemies(Mob mob, AABB box, boolean hostile) {
        // isEnemy runs for each entity in the box and re-resolves target(mob) on every call.
        return mob.level().getEntitiesOfClass(LivingEntity.class, box, e -> isEnemy(mob, e, hostile));
    }

    private static void sound(ServerLevel level, Entity at, SoundEvent sound, float volume, float pitch) {
        // A null player argument plays the sound for every nearby listener under the HOSTILE
        // category.
        level.playSound(null, at.getX(), at.getY(), at.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** 水平圆环粒子。 */
    private static void ring(ServerLevel level, Vec3 center, double radius, int count, ParticleOptions particle, double speedUp) {
        for (int i = 0; i < count; i++) {
            // Points are evenly spaced. With count 24, for example, they sit 15 degrees apart.
            double angle = Math.PI * 2.0 * i / count;
            level.sendParticles(particle,
                    center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius, 1, 0, speedUp, 0, 0);
        }
    }

    // ---- 各技能 ----

    /** 齐射：向目标三发（炮口至落点逐段粒子轨迹）+ 落点粒子与伤害。 */
    private static void salvo(ServerLevel level, Mob mob, LivingEntity target, boolean abyssal) {
        // Shots start 0.3 blocks below eye height.
        Vec3 muzzle = mob.getEyePosition().add(0, -0.3, 0);
        float dmg = damage(mob) * 0.6F;
        for (int shot = 0; shot < 3; shot++) {
            // The three shots land at 0.4, 0.6 and 0.8 of the target's height, each with up to
            // ±0.3 blocks of horizontal jitter.
            Vec3 land = target.position().add(
                    (mob.getRandom().nextDouble() - 0.5) * 0.6,
                    target.getBbHeight() * (0.4 + 0.2 * shot),
                    (mob.getRandom().nextDouble() - 0.5) * 0.6);
            Vec3 path = land.subtract(muzzle);
            // The trail has about three points per block, with at least 4 steps. A 10-block path
            // gives 30 steps and 31 particles, including both ends.
            int steps = (int) Math.max(4, path.length() * 3);
            for (int i = 0; i <= steps; i++) {
                Vec3 p = muzzle.add(path.scale(i / (double) steps));
                level.sendParticles(abyssal ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.CRIT,
                        p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
            level.sendParticles(abyssal ? CRIMSON : GOLD, land.x, land.y, land.z, 6, 0.15, 0.15, 0.15, 0);
            // Invulnerability is reset before each hit so that all three hits in the same tick
            // land instead of being absorbed by hurt cooldown frames.
            target.setInvulnerableTime(0);
            target.hurt(mob.damageSources().mobAttack(mob), dmg);
        }
        // The muzzle flash and smoke are sent once, after all three shots.
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, muzzle.x, muzzle.y, muzzle.z, 6, 0.15, 0.15, 0.15, 0.02);
        sound(level, mob, SoundEvents.FIREWORK_ROCKET_BLAST, 1.0F, 0.6F);
        sound(level, mob, SoundEvents.GENERIC_EXPLODE.value(), 0.35F, 1.8F);
    }

    /** 居合：向目标瞬移贴身、挥出弧形刃光，对前方范围造成伤害与击退。 */
    private static void iaido(ServerLevel level, Mob mob, LivingEntity target, boolean abyssal, boolean hostile, float multiplier) {
        Vec3 toTarget = target.position().subtract(mob.position());
        Vec3 dir = new Vec3(toTarget.x, 0, toTarget.z);
        // If the target is horizontally almost on top of the mob (squared length under 1.0E-4),
        // the dash is skipped and the mob's horizontal look direction is used instead.
        if (dir.lengthSqr() > 1.0E-4) {
            dir = dir.normalize();
            Vec3 from = mob.position();
            // 瞬移：贴到目标面前 1.5 格，目的地有碰撞则原地不动
            double shift = Math.max(0, Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z) - 1.5);
            // Only the destination box is checked for collision, not the path between.
            if (!level.noCollision(mob, mob.getBoundingBox().move(dir.x * shift, 0, dir.z * shift))) {
                shift = 0;
            }
            // The 10-point trail is drawn from the starting position before the teleport.
            for (int i = 0; i < 10; i++) {
                Vec3 p = from.add(dir.scale(shift * i / 10.0));
                level.sendParticles(abyssal ? ParticleTypes.SQUID_INK : ParticleTypes.CLOUD, p.x, p.y + 0.9, p.z, 2, 0.1, 0.4, 0.1, 0);
            }
            mob.teleportTo(from.x + dir.x * shift, mob.getY(), from.z + dir.z * shift);
            // This is Minecraft yaw, where facing +Z is 0 degrees. A dir of (1, 0, 0) gives -90
            // degrees.
            mob.setYRot((float) (Math.atan2(-dir.x, dir.z) * 180.0 / Math.PI));
            mob.setYHeadRot(mob.getYRot());
        } else {
            dir = mob.getLookAngle().multiply(1, 0, 1).normalize();
        }
        // 前方弧形刃光（每隔一条加扫击粒子）
        Vec3 eye = mob.position().add(0, 1.0, 0);
        // There are 25 angles at 0.1-radian steps, spanning about ±1.2 radians around dir. The
        // blade tilts from -0.6 to +0.6 in height across the arc.
        double base = Math.atan2(dir.z, dir.x);
        for (int i = -12; i <= 12; i++) {
            double a = base + i * 0.1;
            double arc = i * 0.05; // 刃光倾斜
            // Radii run 1.2, 1.55 … 3.3, which gives seven points per angle.
            for (double r = 1.2; r <= 3.4; r += 0.35) {
                level.sendParticles(abyssal ? BLOOD : STEEL,
                        eye.x + Math.cos(a) * r, eye.y + arc, eye.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
            }
            // 刃尖发光
            level.sendParticles(abyssal ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.END_ROD,
                    eye.x + Math.cos(a) * 3.5, eye.y + arc, eye.z + Math.sin(a) * 3.5, 1, 0, 0, 0, 0);
            // Only even i values get a sweep particle, so 13 of the 25 angles have one.
            if ((i & 1) == 0) {
                level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                        eye.x + Math.cos(a) * 2.3, eye.y + arc, eye.z + Math.sin(a) * 2.3, 1, 0, 0, 0, 0);
            }
        }
        Vec3 strike = eye.add(dir.scale(2.2));
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), strike.x, strike.y, strike.z, 1, 0, 0, 0, 0);
        level.sendParticles(abyssal ? ParticleTypes.SOUL : ParticleTypes.CRIT,
                strike.x, strike.y, strike.z, 20, 0.5, 0.5, 0.5, 0.3);
        float dmg = damage(mob) * multiplier;
        // The hit box is centred 1.8 blocks ahead at foot height and measures 4.4 × 3 × 4.4
        // blocks. It is computed after the teleport, so it follows the dash.
        Vec3 reach = mob.position().add(dir.scale(1.8));
        for (LivingEntity e : enemies(mob, new AABB(reach, reach).inflate(2.2, 1.5, 2.2), hostile)) {
            e.setInvulnerableTime(0);
            e.hurt(mob.damageSources().mobAttack(mob), dmg);
            e.knockback(0.5, -dir.x, -dir.z, mob.damageSources().mobAttack(mob), dmg);
        }
        sound(level, mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.7F);
        sound(level, mob, SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.7F, 1.6F);
    }

    /** 冲击波：脚下同心扩散环 + 范围伤害击飞。 */
    private static void slam(ServerLevel level, Mob mob, boolean abyssal, boolean hostile) {
        Vec3 origin = mob.position().add(0, 0.15, 0);
        // 扩散波面：每 0.8 格一环（脚下方块碎片，空气则用泥土）
        BlockState underfoot = level.getBlockState(mob.blockPosition().below());
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK,
                underfoot.isAir() ? Blocks.DIRT.defaultBlockState() : underfoot);
        // Ring density grows with radius. At r = 0.8 there are 9 debris and 4 dust particles, and
        // at r = 1.6 there are 19 and 9.
        for (double r = 0.8; r <= 4.0; r += 0.8) {
            ring(level, origin, r, (int) (r * 12), debris, 0.35);
            ring(level, origin, r, (int) (r * 6), abyssal ? CRIMSON : GOLD, 0);
        }
        ring(level, origin.add(0, 0.4, 0), 2.6, 8, ParticleTypes.EXPLOSION, 0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, origin.x, origin.y + 0.5, origin.z,
                1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.POOF, origin.x, origin.y + 0.3, origin.z, 30, 2.0, 0.1, 2.0, 0.06);
        if (abyssal) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, origin.x, origin.y + 0.2, origin.z, 40, 2.0, 0.1, 2.0, 0.05);
            level.sendParticles(ParticleTypes.SQUID_INK, origin.x, origin.y + 0.4, origin.z, 20, 1.5, 0.2, 1.5, 0.05);
        }
        float dmg = damage(mob) * 1.3F;
        // The area reaches 4 blocks horizontally and 1.5 vertically beyond the mob's own bounding
        // box.
        for (LivingEntity e : enemies(mob, mob.getBoundingBox().inflate(4.0, 1.5, 4.0), hostile)) {
            e.setInvulnerableTime(0);
            e.hurt(mob.damageSources().mobAttack(mob), dmg);
            Vec3 push = e.position().subtract(mob.position()).multiply(1, 0, 1);
            // An entity standing exactly at the mob's position keeps a near-zero push, so it is
            // only lifted by 0.55.
            if (push.lengthSqr() > 1.0E-4) {
                push = push.normalize();
            }
            e.setDeltaMovement(e.getDeltaMovement().add(push.x * 0.6, 0.55, push.z * 0.6));
            // hurtMarked makes the server send the changed velocity to clients.
            e.hurtMarked = true;
        }
        sound(level, mob, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.7F);
        sound(level, mob, SoundEvents.ANVIL_LAND, 0.5F, 0.5F);
    }

    /** 号令：身周光环粒子，为周围友军施加力量与抗性。 */
    private static void command(ServerLevel level, Mob mob, boolean abyssal, boolean hostile) {
        Vec3 center = mob.position().add(0, 0.1, 0);
        // 号令光环
        ring(level, center, 1.2, 24, abyssal ? CRIMSON : GOLD, 0);
        ring(level, center, 2.4, 40, abyssal ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.END_ROD, 0.06);
        level.sendParticles(abyssal ? ParticleTypes.SOUL : ParticleTypes.TOTEM_OF_UNDYING,
                center.x, center.y + 2.2, center.z, 20, 0.3, 0.3, 0.3, 0.1);
        // 友军：友军模式为同主人的驯服生物与主人本身，敌对模式为敌方舰娘
        UUID owner = mob instanceof TamableAnimal tame
                ? LegacyEntities.ownerUUID(tame) : null;
        AABB around = mob.getBoundingBox().inflate(10.0, 4.0, 10.0);
        // The ternary binds looser than ||. In hostile mode, every living BasicEntityShipHostile
        // in range is buffed, including the caster if it is one. In friendly mode, living tamables
        // with the same owner (the caster included) are buffed, plus the owner.
        for (LivingEntity e : mob.level().getEntitiesOfClass(LivingEntity.class, around, ent ->
                ent.isAlive() && (hostile
                        ? ent instanceof BasicEntityShipHostile
                        : ent instanceof TamableAnimal ot
                                && owner != null && owner.equals(LegacyEntities.ownerUUID(ot))
                        || owner != null && ent.getUUID().equals(owner)))) {
            // Both effects last 160 ticks at amplifier 0, which is level I.
            e.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 160, 0));
            e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 160, 0));
            level.sendParticles(abyssal ? CRIMSON : GOLD, e.getX(), e.getY() + e.getBbHeight() + 0.3, e.getZ(), 8, 0.25, 0.1, 0.25, 0);
        }
        // The abyssal faction uses lower pitches for both sounds.
        sound(level, mob, SoundEvents.BELL_BLOCK, 0.9F, abyssal ? 0.5F : 0.9F);
        sound(level, mob, SoundEvents.EVOKER_PREPARE_ATTACK, 0.6F, abyssal ? 0.6F : 1.2F);
    }
}
