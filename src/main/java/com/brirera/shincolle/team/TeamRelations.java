package com.brirera.shincolle.team;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Answers "is B an ally of A / is B banned by A".
 *
 * <p>A "side" is normally a player. Hostile ship entities form their own side,
 * and summons, projectiles and ownable entities resolve to their owner's side.
 */
public final class TeamRelations {
	private TeamRelations() {}

	/** Hops through summon hosts / projectile ownership before giving up. */
	private static final int MAX_OWNER_DEPTH = 4;

	public record Side(Side.Kind kind, UUID player) {
		public enum Kind { PLAYER, HOSTILE, NONE }

		static final Side HOSTILE = new Side(Kind.HOSTILE, null);
		static final Side NONE = new Side(Kind.NONE, null);
	}

	/** Classify an entity. */
	public static Side side(Entity entity) {
		return side(entity, 0);
	}

	/**
	 * Order matters: a hostile ship is classed before the PlayableShipEntity and owner checks, so
	 * its owner field never applies.
	 */
	private static Side side(Entity entity, int depth) {
		if (entity == null || depth > MAX_OWNER_DEPTH)
			return Side.NONE; // missing entities / too long owner chains
		if (entity instanceof Player p)
			return new Side(Side.Kind.PLAYER, p.getUUID());
		// hostile ship entities count as hostile regardless of their owner field
		if (entity instanceof ShipEntity && entity instanceof Enemy)
			return Side.HOSTILE;
		if (entity instanceof PlayableShipEntity ship) {
			UUID owner = ship.getOwnerUUID();
			return owner == null ? Side.NONE : new Side(Side.Kind.PLAYER, owner);
		}
		// On a client level this case falls through to the projectile and owner checks below.
		if (entity instanceof RensouhouEntity r && r.hostId() != null
				&& entity.level() instanceof ServerLevel level)
			return side(level.getEntity(r.hostId()), depth + 1);
		// projectiles take their shooter's side
		if (entity instanceof Projectile p)
			return side(p.getOwner(), depth + 1);
		if (entity instanceof OwnableEntity o && o.getOwnerUUID() != null)
			return new Side(Side.Kind.PLAYER, o.getOwnerUUID());
		return Side.NONE;
	}

	public static boolean isAlly(Entity host, Entity target) {
		return isAlly(host, side(host), side(target));
	}

	/** Hostiles ally each other; players ally themselves and the teams on their ally list. */
	public static boolean isAlly(Entity context, Side host, Side target) {
		// Two NONE sides are never allies. Between players, only the host team's list counts, so
		// alliance can be one-way.
		if (host.kind() == Side.Kind.HOSTILE && target.kind() == Side.Kind.HOSTILE)
			return true;
		if (host.kind() != Side.Kind.PLAYER || target.kind() != Side.Kind.PLAYER)
			return false;
		if (host.player().equals(target.player()))
			return true;
		ShipTeams.Team team = team(context, host.player());
		return team != null && team(context, target.player()) != null
				&& team.isAlly(target.player());
	}

	public static boolean isBanned(Entity host, Entity target) {
		return isBanned(host, side(host), side(target));
	}

	/**
	 * Hostile and player sides are always enemies; between players, the host
	 * team's ban list decides.
	 */
	public static boolean isBanned(Entity context, Side host, Side target) {
		// Hostile against hostile is not banned. A player is never banned by their own side, since
		// addBan refuses SAME_TEAM.
		if (host.kind() == Side.Kind.HOSTILE && target.kind() == Side.Kind.PLAYER)
			return true;
		if (host.kind() == Side.Kind.PLAYER && target.kind() == Side.Kind.HOSTILE)
			return true;
		if (host.kind() != Side.Kind.PLAYER || target.kind() != Side.Kind.PLAYER)
			return false;
		ShipTeams.Team team = team(context, host.player());
		return team != null && team(context, target.player()) != null
				&& team.isBanned(target.player());
	}

	/**
	 * Null on the client or without a context, so player-to-player relations then read as neither
	 * ally nor banned.
	 */
	private static ShipTeams.Team team(Entity context, UUID player) {
		if (context != null && context.level() instanceof ServerLevel level)
			return ShipTeams.get(level.getServer()).team(player);
		return null;
	}
}
