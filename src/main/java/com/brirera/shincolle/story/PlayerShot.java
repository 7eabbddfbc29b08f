/*
 * Implements the commander's hitscan shot. fire checks a per-player cooldown, ray-traces blocks up
 * to REACH and then looks for entities along the shortened ray, skipping friends. It then starts
 * the cooldown, draws a particle trail and damages whatever it hit, scaled by commander level.
 * left reads the same cooldown map that fire writes.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 指挥官射击 — 玩家和友方单位不会被击中。 */
public final class PlayerShot
{
	public static final int COOLDOWN = 20;
	public static final int REACH = 48;
	/**
	 * Maps each player UUID to the game tick at which the next shot is allowed; an absent entry
	 * reads as 0, meaning the player can fire.
	 */
	private static final Map<UUID, Long> READY = new HashMap<>();

	private PlayerShot()
	{
	}

	/** 7 + 0.25/级。 */
	public static float damage(ServerPlayer p)
	{
		return damage(CommanderHelper.getLevel(p));
	}

	public static float damage(int level)
	{
		// For example, level 10 gives 7 + 2.5 = 9.5.
		return 7.0F + level * 0.25F;
	}

	/** 射击冷却剩余 ticks。 */
	public static int left(ServerPlayer p)
	{
		// If the next shot is allowed at tick 1020 and the time is now 1005, this returns 15; once
		// that tick has passed it returns 0.
		return (int) Math.max(0, READY.getOrDefault(p.getUUID(), 0L) - p.level().getGameTime());
	}

	/** 开火 — 视线上最近的生物吃伤。 */
	public static boolean fire(ServerPlayer p)
	{
		ServerLevel level = p.level();
		long now = level.getGameTime();
		// A rejected shot does not start the cooldown.
		if (now < READY.getOrDefault(p.getUUID(), 0L) || p.isSpectator() || !p.isAlive())
		{
			return false;
		}
		int faction = FactionHelper.faction(p);
		Vec3 eye = p.getEyePosition();
		Vec3 end = eye.add(p.getViewVector(1.0F).scale(REACH));
		BlockHitResult bh = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, p));
		// A block hit shortens the ray, so entities behind walls cannot be hit.
		Vec3 stop = bh.getType() == HitResult.Type.MISS ? end : bh.getLocation();
		// The box covers the whole ray, inflated by 1, as the candidate area for the entity
		// search; the distance limit is the squared length to stop.
		AABB box = p.getBoundingBox().expandTowards(stop.subtract(eye)).inflate(1.0);
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, stop, box,
			e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator()
				&& !friend(p, faction, e), eye.distanceToSqr(stop));
		// The cooldown starts even when nothing is hit.
		READY.put(p.getUUID(), now + COOLDOWN);
		// 弹道特效：枪口沿准星一串粒子，落点炸一朵
		Vec3 to = hit != null ? hit.getLocation() : stop;
		// The trail starts 0.8 ahead of the eye and 0.25 lower and places one particle every 0.7
		// blocks, so a 14-block shot draws 20 particles.
		Vec3 from = eye.add(p.getViewVector(1.0F).scale(0.8)).add(0, -0.25, 0);
		double len = to.distanceTo(from);
		Vec3 dir = to.subtract(from).normalize();
		for (double k = 0; k < len; k += 0.7)
		{
			Vec3 q = from.add(dir.scale(k));
			level.sendParticles(faction == FactionHelper.ABYSSAL ? ParticleTypes.SOUL_FIRE_FLAME
				: ParticleTypes.ELECTRIC_SPARK, q.x, q.y, q.z, 1, 0.02, 0.02, 0.02, 0.0);
		}
		level.sendParticles(ParticleTypes.EXPLOSION, to.x, to.y, to.z, 1, 0, 0, 0, 0);
		level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.FIREWORK_ROCKET_BLAST,
			SoundSource.PLAYERS, 1.0F, 0.7F);
		if (hit != null && hit.getEntity() instanceof LivingEntity e)
		{
			e.hurtServer(level, p.damageSources().playerAttack(p), damage(p));
			// The knockback uses only the horizontal parts of the aim direction, scaled by 0.4,
			// plus a fixed 0.15 upward.
			e.push(dir.x * 0.4, 0.15, dir.z * 0.4);
			// 命中音
			level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.PLAYERS, 0.5F, 1.6F);
		}
		return true;
	}

	/**
	 * Treats as friendly any player, the shooter's own tamed entities, garrison units tagged for
	 * the shooter's faction, squad or pilot tagged entities, and guides.
	 */
	private static boolean friend(ServerPlayer p, int faction, Entity e)
	{
		if (e instanceof Player)
		{
			return true;
		}
		if (e instanceof OwnableEntity o && p.getUUID().equals(LegacyEntities.ownerUUID(o)))
		{
			return true;
		}
		if (faction != FactionHelper.NONE && e.entityTags().contains(Battle.garrisonTag(faction)))
		{
			return true;
		}
		// 小队成员、驾驶员和向导不打
		return e.entityTags().contains("sc_squad") || e.entityTags().contains("sc_pilot") || StoryHelper.isGuide(e);
	}
}
