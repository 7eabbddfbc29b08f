/*
 * Decides which living entities a player-owned ship may attack on its own, strike back at, or
 * shoot down as aircraft, and ranks autonomous targets for selection. A candidate's layer comes
 * from CombatTarget#combatTargetProfile(), and anything else counts as surface. Per-owner
 * entity-type lists on the server (targets and spared types) are looked up by owner UUID. Player
 * handling follows a config mode, and team standing comes from TeamRelations. autonomousPriority
 * re-runs isAutonomousHostileTarget before ranking, so the two methods agree.
 */
package com.brirera.shincolle.entity.combat;

import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.command.ShipTargetLists;
import com.brirera.shincolle.entity.command.ShipUnattackableLists;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.team.TeamRelations;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/** Target filtering and priority wrapper; slots resolve through {@link ShipTargetLists} and {@link ShipUnattackableLists}. */
public final class ShipTargetPolicy {

	private ShipTargetPolicy() {}

	/**
	 * Checks run in a fixed order and the first matching branch decides. Unowned or waiting ships
	 * reject everything. The owner's spared list comes next, then players through the config mode,
	 * then invisibility. Airborne and submerged targets need the matching weapon toggle plus a
	 * team ban. Enemy mobs are attacked unless the ship counts them as friendly. Other playable
	 * ships need PvP priority and a ban. Anything else must be on the owner's target list.
	 */
	public static boolean isAutonomousHostileTarget(PlayableShipEntity ship, LivingEntity candidate) {
		if (ship.getOwnerUUID() == null || ship.isOrderedToWait()
				|| candidate == ship || !candidate.isAlive()) {
			return false;
		}
		// This runs before the player branch, so a player type on the spared list is never picked
		// autonomously.
		if (isSparedByOwner(ship, candidate)) return false;
		if (candidate instanceof Player player) {
			return attacksPlayer(ship, player);
		}
		if (candidate.isInvisible() && !ship.detectsInvisible()) {
			return false;
		}

		TargetProfile profile = candidate instanceof CombatTarget naval
				? naval.combatTargetProfile() : TargetProfile.SURFACE;
		if (profile.airborne()) {
			return ship.isAntiAirEnabled() && TeamRelations.isBanned(ship, candidate);
		}
		if (profile.submerged()) {
			return ship.isAntiSubEnabled() && TeamRelations.isBanned(ship, candidate);
		}
		if (candidate instanceof Enemy) {
			return !ship.isFriendlyTarget(candidate);
		}
		if (candidate instanceof PlayableShipEntity) {
			return ship.isPvpPriorityEnabled() && TeamRelations.isBanned(ship, candidate);
		}
		return inTargetList(ship, candidate) && !ship.isFriendlyTarget(candidate);
	}

	/**
	 * @return {@code true} when the admiral has opted this type out through the
	 *     {@linkplain ShipUnattackableLists unattackable list}.
	 */
	public static boolean isSparedByOwner(PlayableShipEntity ship, LivingEntity candidate) {
		return ship.getOwnerUUID() != null
				&& ship.level() instanceof ServerLevel server
				&& ShipUnattackableLists.get(server.getServer())
						.contains(ship.getOwnerUUID(), candidate.getType());
	}

	/**
	 * The lists live on the server, so a client-side level always yields false. Playable ships are
	 * excluded because the PvP branch handles them.
	 */
	static boolean inTargetList(PlayableShipEntity ship, LivingEntity candidate) {
		if (candidate instanceof PlayableShipEntity
				|| ship.getOwnerUUID() == null || !(ship.level() instanceof ServerLevel server)) {
			return false;
		}
		// Never fight the owner's own tame.
		if (candidate instanceof OwnableEntity pet
				&& ship.getOwnerUUID().equals(pet.getOwnerUUID())) {
			return false;
		}
		return ShipTargetLists.get(server.getServer()).contains(ship.getOwnerUUID(), candidate.getType());
	}

	/**
	 * Lower numbers rank first, and Integer.MAX_VALUE marks a rejected candidate. For example, an
	 * accepted flying target scores 1, a submerged one 2, a hostile non-Enemy ship 0, and an
	 * accepted Enemy mob 3.
	 */
	public static int autonomousPriority(PlayableShipEntity ship, LivingEntity candidate) {
		if (!isAutonomousHostileTarget(ship, candidate)) return Integer.MAX_VALUE;
		TargetProfile profile = candidate instanceof CombatTarget naval
				? naval.combatTargetProfile() : TargetProfile.SURFACE;
		if (profile.airborne()) return 1;
		if (profile.submerged()) return 2;
		// Layer is checked first, so an airborne playable ship ranks 1, not 0.
		if (candidate instanceof PlayableShipEntity && !(candidate instanceof Enemy)) return 0;
		return 3;
	}

	/**
	 * @return {@code true} iff the ship has anti-air fire enabled
	 *     and {@code candidate} is airborne and team-banned to the owner.
	 */
	public static boolean isHostileAircraftTarget(PlayableShipEntity ship, Entity candidate) {
		if (!ship.isAntiAirEnabled() || candidate == null
				|| !candidate.isAlive() || candidate == ship) {
			return false;
		}
		TargetProfile profile = candidate instanceof CombatTarget naval
				? naval.combatTargetProfile() : TargetProfile.SURFACE;
		return profile.airborne() && TeamRelations.isBanned(ship, candidate);
	}

	/**
	 * The search box extends range sideways and 0.75 × range vertically; for example, range 16
	 * gives ±16 on x/z and ±12 on y. Only ships that would reach the PvP branch of
	 * isAutonomousHostileTarget are counted: no Enemy ships, no air or sub layers.
	 */
	public static boolean hasPriorityPvpTarget(PlayableShipEntity ship, double range) {
		if (!ship.isPvpPriorityEnabled()) return false;
		return !ship.level().getEntitiesOfClass(PlayableShipEntity.class,
						ship.getBoundingBox().inflate(range, range * 0.75D, range),
						candidate -> candidate != ship && candidate.isAlive()
								&& !(candidate instanceof Enemy)
								&& !(candidate instanceof CombatTarget naval
										&& (naval.combatTargetProfile().airborne()
												|| naval.combatTargetProfile().submerged()))
								&& TeamRelations.isBanned(ship, candidate))
				.isEmpty();
	}

	static boolean attacksPlayer(PlayableShipEntity ship, Player player) {
		if (player.isSpectator() || player.getAbilities().invulnerable) return false;
		// The config picks how players are judged: team ban, non-ally, or anyone but the owner.
		return switch (ShipTeamConfig.attackPlayer()) {
			case 1 -> TeamRelations.isBanned(ship, player);
			case 2 -> !TeamRelations.isAlly(ship, player);
			case 3 -> !player.getUUID().equals(ship.getOwnerUUID());
			// Any config value other than 1 to 3 means players are never attacked.
			default -> false;
		};
	}

	public static boolean isHostileShipTarget(LivingEntity candidate) {
		if (!candidate.isAlive() || candidate instanceof Enemy) return false;
		if (candidate instanceof Player player) {
			return !player.isSpectator() && !player.getAbilities().invulnerable;
		}
		// Invisibility is checked only after the player branch, so invisible players still count.
		if (candidate.isInvisible()) return false;
		// Only non-hostile summons count.
		if (candidate instanceof RensouhouEntity summon) return !summon.isHostileVariant();
		// Only player-owned ships count.
		return candidate instanceof PlayableShipEntity ship && ship.getOwnerUUID() != null;
	}

	public static double searchRange(ShipEntity ship) {
		if (ship instanceof PlayableShipEntity playable) {
			// Fall back to the follow distance when the light attack range is too short.
			int range = (int) playable.maximumLightAttackRange();
			// The cast truncates, so a 1.9 range becomes 1 and falls back. For example, followMax
			// 6 gives 8, and the result is never below 2.
			if (range < 2) range = Math.max(2, playable.behaviorSettings().followMax() + 2);
			return range;
		}
		// Ships that are not playable use their follow-range attribute.
		return ship.getAttributeValue(Attributes.FOLLOW_RANGE);
	}

	/**
	 * Retaliation is broader than autonomous targeting: non-player targets not on the spared list
	 * fall through to true. Players skip the spared list but never include the owner. Other ships
	 * are struck only if they have a different owner and are not allied. Pets belonging to the
	 * owner are exempt.
	 */
	public static boolean isRevengeTarget(PlayableShipEntity ship, LivingEntity target) {
		if (ship.getOwnerUUID() == null || target == ship || !target.isAlive()) {
			return false;
		}
		// Two Enemy-typed combatants never retaliate against each other.
		if (target instanceof Enemy && ship instanceof Enemy) return false;
		if (target instanceof Player player) {
			if (player.isSpectator() || player.getAbilities().invulnerable
					|| player.getUUID().equals(ship.getOwnerUUID())) {
				return false;
			}
		} else if (isSparedByOwner(ship, target)) {
			return false;
		}
		if (target.isInvisible() && !ship.detectsInvisible()) return false;
		if (target instanceof PlayableShipEntity other) {
			return !ship.getOwnerUUID().equals(other.getOwnerUUID())
					&& !TeamRelations.isAlly(ship, other);
		}
		if (target instanceof RensouhouEntity summon && !summon.isHostileVariant()) {
			return !ship.isFriendlyTarget(summon)
					&& !TeamRelations.isAlly(ship, summon);
		}
		if (target instanceof OwnableEntity pet) {
			return !ship.getOwnerUUID().equals(pet.getOwnerUUID());
		}
		return true;
	}

	public static boolean isHostileRevengeTarget(LivingEntity target) {
		if (!target.isAlive() || target instanceof Enemy) return false;
		if (target instanceof Player player) {
			return !player.isSpectator() && !player.getAbilities().invulnerable;
		}
		// Non-players are judged by isHostileShipTarget.
		return isHostileShipTarget(target);
	}
}
