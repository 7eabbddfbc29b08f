/*
 * Listens for incoming living damage on the server and rallies ships around it. Owned, non-hostile
 * ships near a player retaliate against whoever that player attacks or is attacked by. When a
 * hostile ship is hit by a living attacker that is not itself an Enemy, every hostile ship nearby
 * targets that attacker.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.entity.PlayableShipEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid="shincolle", bus=EventBusSubscriber.Bus.GAME)
public final class OwnerDefenseEvents{

	private static final double OWNER_DEFENSE_RADIUS = 32D;
	private static final double HOSTILE_CALL_RADIUS = 64D;

	private OwnerDefenseEvents(){}

	/**
	 * Receives cancelled events too, so defenders react even when another listener cancelled the
	 * damage.
	 */
	@SubscribeEvent(receiveCanceled=true)
	public static void onAttack(LivingIncomingDamageEvent event){
		LivingEntity target = event.getEntity();
		if(target.level().isClientSide()) return;
		var source = event.getSource();
		Entity attacker = source.getEntity();
		// Damage with no attacking entity is ignored.
		if(attacker == null) return;

		// The three checks are independent. When one player hits another, the first two checks can
		// both fire, so ships owned by either player may respond.
		if(attacker instanceof Player owner) defendAround(owner, target);
		if(target instanceof Player owner && attacker instanceof LivingEntity enemy) defendAround(owner, enemy);
		if(target instanceof PlayableShipEntity ship && ship instanceof Enemy && attacker instanceof LivingEntity enemy && !(attacker instanceof Enemy)) callEnemyShips(ship, enemy);
	}

	/**
	 * Only ships inside a box grown by 32 blocks around the owner that report this owner's UUID
	 * and are not Enemy ships retaliate. A player never rallies ships against themselves.
	 */
	public static void defendAround(Player owner, LivingEntity enemy){
		if(owner == null || enemy == null || owner == enemy) return;
		for(PlayableShipEntity ship : owner.level().getEntitiesOfClass(PlayableShipEntity.class,
				owner.getBoundingBox().inflate(OWNER_DEFENSE_RADIUS),
				p -> !(p instanceof Enemy) && owner.getUUID().equals(p.getOwnerUUID()))){
			ship.retaliateAgainst(enemy);
		}
	}

	/**
	 * The policy check runs first, so a rejected attacker causes no area search.
	 */
	public static void callEnemyShips(PlayableShipEntity wounded, LivingEntity enemy){
		if(!ShipTargetPolicy.isHostileRevengeTarget(enemy)) return;
		for(PlayableShipEntity ship : wounded.level().getEntitiesOfClass(PlayableShipEntity.class,
				wounded.getBoundingBox().inflate(HOSTILE_CALL_RADIUS),
				p -> p instanceof Enemy && p.isAlive())){
			// The search includes the wounded ship itself. This guard stops a ship from targeting
			// itself when the attacker is one of the found ships.
			if(ship != enemy) ship.setTarget(enemy);
		}
	}
}
