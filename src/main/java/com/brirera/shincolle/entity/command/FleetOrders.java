package com.brirera.shincolle.entity.command;

import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.network.MarkerMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.team.TeamRelations;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.entity.PartEntity;

/** Builds and dispatches shared attack/move fleet orders. */
public final class FleetOrders {

	/** Command reach for fleet orders. */
	public static final double ORDER_RANGE = 64.0D;

	private FleetOrders() {
	}

	public static Result order(ServerPlayer admiral, Entity target, List<PlayableShipEntity> ships) {
		Kind kind = kindFor(admiral, target);
		if (kind == Kind.NONE) return Result.NONE;
		for (PlayableShipEntity ship : ships) {
			if (kind == Kind.ATTACK) {
				// The cast holds because kindFor returns ATTACK only for a LivingEntity.
				ship.orderAttack((LivingEntity) target);
			} else {
				// The target is cleared before moving, so a move does not keep an earlier attack
				// running.
				ship.setTarget(null);
				ship.startPositionCommand(target.blockPosition(), true);
			}
			ship.reactToCommand();
		}
		// The result holds a copy of the list, so later changes to the caller's list do not alter
		// it.
		return new Result(kind, List.copyOf(ships));
	}

	/** Orders the ships and reports the outcome to the admiral. */
	public static Result orderAndReport(ServerPlayer admiral, Entity target,
			List<PlayableShipEntity> ships) {
		// A part is swapped for its parent before judging, so the whole entity is ordered and
		// named.
		if (target instanceof PartEntity<?> part) target = part.getParent();
		Result result = order(admiral, target, ships);
		// Report the outcome to the admiral.
		String key = switch (result.kind()) {
			case ATTACK -> result.ships().isEmpty() ? "no_ships" : "attack_ordered";
			case MOVE -> result.ships().isEmpty() ? "no_ships" : "move_ordered";
			case NONE -> "cannot_order";
		};
		admiral.displayClientMessage(Component.translatable("message.shincolle.pointer." + key,
				result.ships().size(), target.getDisplayName()), true);
		// Mark the accepted target for the admiral.
		if (result.kind() != Kind.NONE && !result.ships().isEmpty()) {
			// Attack and move orders use different marker values. NONE, or an order with no ships,
			// sends no marker.
			ShinColleNetwork.sendTo(admiral, MarkerMessage.onEntity(target.getId(),
					result.kind() == Kind.ATTACK ? 5 : 4));
		}
		return result;
	}

	public static Kind kindFor(ServerPlayer admiral, Entity target) {
		// The operator && binds tighter than ||, so only ships owned by this admiral are rejected
		// here. Ships owned by allies fall to the ally check.
		if (!(target instanceof LivingEntity living) || !living.isAlive()
				|| target == admiral || isInvulnerable(target)
				|| target instanceof PlayableShipEntity ship
				&& admiral.getUUID().equals(ship.getOwnerUUID())
				|| TeamRelations.isAlly(admiral, target)) {
			return Kind.NONE;
		}
		// Players and owned ships belong to someone else.
		boolean protectedTarget =
				target instanceof Player
						|| target instanceof PlayableShipEntity owned
						&& owned.getOwnerUUID() != null;
		// A ship with no owner is not protected and is handled as plain combat.
		if (protectedTarget) {
			// Another admiral's side is attacked only with friendly fire on and when visible;
			// otherwise the fleet moves there.
			return ShipTeamConfig.friendlyFire() && !target.isInvisible()
					? Kind.ATTACK : Kind.MOVE;
		}
		// Everything else is direct combat; invisibility denies aiming outright.
		return target.isInvisible() ? Kind.NONE : Kind.ATTACK;
	}

	private static boolean isInvulnerable(Entity target) {
		if (target.isInvulnerable()) return true;
		return target instanceof Player player
				&& (player.isSpectator() || player.getAbilities().invulnerable);
	}

	public enum Kind { ATTACK, MOVE, NONE }

	/** @param ships the ships that actually received the order, whichever the kind. */
	public record Result(Kind kind, List<PlayableShipEntity> ships) {

		static final Result NONE = new Result(Kind.NONE, List.of());
	}
}
