/*
 * Resolves what a ridden ship's rider is aiming at, either from the player's eyes or from the
 * ship's own view point. A block ray is cast first, and entities are then searched only up to the
 * point where it stopped.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class RidingAim{

	private RidingAim(){}

	/**
	 * Tests for any fluid three blocks above the ship's position.
	 */
	public static boolean throughLiquid(PlayableShipEntity ship){ return !ship.level().getFluidState(BlockPos.containing(ship.getX(), ship.getY()+3D, ship.getZ())).isEmpty(); }

	public static HitResult trace(Player player, PlayableShipEntity ship, double range, boolean throughLiquid, boolean shipView){
		// Only the start point changes with shipView; the direction always comes from the player's
		// look vector.
		Vec3 eye = shipView ? ship.getPosition(1F).add(ship.himeViewOffset(ship.yBodyRot)).add(0,ship.himeViewEyeHeight(),0) : player.getEyePosition();
		Vec3 end = eye.add(player.getViewVector(1F).scale(range));
		// When throughLiquid is true, fluids are ignored entirely; otherwise fluid source blocks
		// stop the ray.
		BlockHitResult block = player.level().clip(new ClipContext(eye,end,ClipContext.Block.OUTLINE,throughLiquid?ClipContext.Fluid.NONE:ClipContext.Fluid.SOURCE_ONLY,player));
		// Shortening the ray to the block hit keeps the entity search from reaching targets behind
		// walls.
		if(block.getType() != HitResult.Type.MISS) end = block.getLocation();
		// The rider, the ship, the ship's own part entities, dead, unpickable and spectator
		// entities are excluded. The search box is grown by 1 block around the ray.
		EntityHitResult entity = ProjectileUtil.getEntityHitResult(player,eye,end,new AABB(eye,end).inflate(1),
				e -> e != ship && e != player && e.isAlive() && e.isPickable() && !e.isSpectator() && !(e instanceof PartEntity<?> part && part.getParent()==ship),
				eye.distanceToSqr(end));
		// Returns the entity hit when one exists, otherwise the block result, which can be a MISS.
		return entity == null ? block : entity;
	}
}
