/*
 * Server-side marriage ring handling for players. On each post-tick, update finds the first ring
 * in the inventory, sends a RingStateMessage only when the count, presence and active triple
 * differs from the one cached in AdmiralData, and stamps the marriage count onto every ring stack.
 * It then applies breath, liquid flight, fire clearing and owned-ship reactions, each gated by
 * RingAbilities.unlocked against a config threshold. Login, respawn and dimension change clear the
 * cached state first so the next update resends it. Break-speed and incoming-damage handlers read
 * the same first ring and marriage count, and updateFlight stores the player's pre-ring flight
 * flags in AdmiralData so they can be restored.
 */
package com.brirera.shincolle.player;

import com.brirera.shincolle.config.MarriageRingConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.MarriageRingItem;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.network.RingStateMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.particle.ShipEmotion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "shincolle")
public final class MarriageRingEvents {
	private MarriageRingEvents() {
	}

	/**
	 * Scans slots in index order and returns the first ring stack as held in the inventory, or
	 * ItemStack.EMPTY when there is none.
	 */
	public static ItemStack firstRing(final Player player) {
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			final ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(ModItems.MARRIAGE_RING.get())) {
				return stack;
			}
		}
		return ItemStack.EMPTY;
	}

	public static void update(final Player player) {
		if (player.level().isClientSide()) {
			return;
		}
		// A player without the capability gets no ring handling at all this tick.
		final AdmiralData data = AdmiralCapabilities.get(player).orElse(null);
		if (data == null) {
			return;
		}
		final ItemStack ring = firstRing(player);
		final boolean present = !ring.isEmpty();
		final boolean active = present && MarriageRingItem.active(ring);
		final RingStateMessage state = new RingStateMessage(data.marriageCount(), present, active);
		// Comparing by equals against the cached message limits packets to actual changes, and the
		// cache only advances when a packet is really sent.
		if (!state.equals(data.lastRingState) && player instanceof ServerPlayer server) {
			ShinColleNetwork.sendTo(server, state);
			data.lastRingState = state;
		}
		// Every ring in the inventory gets the current count, not just the first one; stacks that
		// already hold the right value are skipped, so their data is not rewritten each tick.
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			final ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(ModItems.MARRIAGE_RING.get()) && (!StackData.has(stack)
					|| StackData.get(stack).getInt("MarriageCount") != data.marriageCount())) {
				StackData.update(stack, tag -> tag.putInt("MarriageCount", data.marriageCount()));
			}
		}
		// refill air every 128 ticks once the breathing ability is unlocked
		if (present && RingAbilities.unlocked(data.marriageCount(), MarriageRingConfig.breath())
				&& (player.tickCount & 127) == 0 && player.getAirSupply() < 300) {
			// Air is topped up to 300, the vanilla maximum; this needs only a ring present, not an
			// active one.
			player.setAirSupply(300);
		}
		// On any tick where the ring is not active, the player is out of liquid, or flight is
		// locked, false is passed, so updateFlight restores the saved abilities.
		final boolean liquid = player.isInWater() || player.isInLava();
		updateFlight(player, data, active && liquid
				&& RingAbilities.unlocked(data.marriageCount(), MarriageRingConfig.flight()));
		if (active && RingAbilities.unlocked(data.marriageCount(), MarriageRingConfig.fire())) {
			player.clearFire();
		}
		// Every 64 ticks while a ring is in either hand, owned ships that are alive and fuelled
		// within 6 blocks horizontally and 5 vertically turn shy. Each also has a 1-in-5 chance to
		// show one of three emotes, picked evenly.
		if ((player.tickCount & 63) == 0 && (player.getMainHandItem().is(ModItems.MARRIAGE_RING.get())
				|| player.getOffhandItem().is(ModItems.MARRIAGE_RING.get()))) {
			for (final PlayableShipEntity ship : player.level().getEntitiesOfClass(PlayableShipEntity.class,
					player.getBoundingBox().inflate(6.0D, 5.0D, 6.0D),
					candidate -> candidate.isAlive() && !candidate.hasNoFuel()
							&& player.getUUID().equals(candidate.getOwnerUUID()))) {
				ship.startExpression(ShipExpressionState.SHY);
				if (ship.getRandom().nextInt(5) == 0) {
					final ShipEmotion emotion = switch (ship.getRandom().nextInt(3)) {
						case 0 -> ShipEmotion.HEART;
						case 1 -> ShipEmotion.BLUSH;
						default -> ShipEmotion.KISS;
					};
					ship.showEmote(emotion);
				}
			}
		}
	}

	/**
	 * Creative and spectator players keep their own flight, and ring flight is dropped without
	 * restoring the saved flags. Prior flags are saved only on the first enabled call. On
	 * disabling, flying comes back only if mayfly was also saved true. onUpdateAbilities runs only
	 * when the flags may have changed.
	 */
	public static void updateFlight(final Player player, final AdmiralData data, final boolean enabled) {
		final Abilities abilities = player.getAbilities();
		boolean changed = false;
		if (player.isCreative() || player.isSpectator()) {
			data.ringFlight = false;
			return;
		}
		if (enabled) {
			// remember the abilities the player had before ring flight took over
			if (!data.ringFlight) {
				data.previousMayfly = abilities.mayfly;
				data.previousFlying = abilities.flying;
				data.ringFlight = true;
			}
			changed = !abilities.mayfly || !abilities.flying;
			abilities.mayfly = true;
			abilities.flying = true;
			// Resetting each flying tick means no fall distance builds up while ring flight is on.
			player.fallDistance = 0.0F;
		} else if (data.ringFlight) {
			abilities.mayfly = data.previousMayfly;
			abilities.flying = data.previousFlying && data.previousMayfly;
			data.ringFlight = false;
			changed = true;
		}
		if (changed) {
			player.onUpdateAbilities();
		}
	}

	@SubscribeEvent
	public static void tick(final PlayerTickEvent.Post event) {
		update(event.getEntity());
	}

	@SubscribeEvent
	public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
		resync(event.getEntity());
	}

	@SubscribeEvent
	public static void respawn(final PlayerEvent.PlayerRespawnEvent event) {
		resync(event.getEntity());
	}

	@SubscribeEvent
	public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
		resync(event.getEntity());
	}

	/**
	 * Clearing the cached state makes the following update see a difference, forcing a fresh
	 * packet even when nothing changed.
	 */
	private static void resync(final Player player) {
		AdmiralCapabilities.get(player).ifPresent(data -> data.lastRingState = null);
		update(player);
	}

	@SubscribeEvent
	public static void mining(final PlayerEvent.BreakSpeed event) {
		final Player player = event.getEntity();
		// The boost applies only in water or lava with an active first ring. Example: 3 marriages
		// and a dig threshold of 5 give 5 × (1 + 3 × 0.2) = 8 times the original speed.
		if ((!player.isInWater() && !player.isInLava()) || !MarriageRingItem.active(firstRing(player))) {
			return;
		}
		AdmiralCapabilities.get(player).ifPresent(data -> event.setNewSpeed(event.getOriginalSpeed()
				* RingAbilities.miningMultiplier(data.marriageCount(), MarriageRingConfig.dig())));
	}

	@SubscribeEvent
	public static void damage(final LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
			return;
		}
		// Fall and in-wall damage are cancelled for a rider of a ship with hime rigging seated on
		// its hime mount. Otherwise, fire-tagged damage is cancelled and flames cleared when the
		// first ring is active and fire is unlocked.
		if (player.getVehicle() instanceof PlayableShipEntity ship && ship.himeRigging() != null
				&& ship.seatedOnHimeMount() && (event.getSource().is(DamageTypes.FALL)
						|| event.getSource().is(DamageTypes.IN_WALL))) {
			event.setCanceled(true);
		} else if (event.getSource().is(DamageTypeTags.IS_FIRE) && MarriageRingItem.active(firstRing(player))) {
			AdmiralCapabilities.get(player).ifPresent(data -> {
				if (RingAbilities.unlocked(data.marriageCount(), MarriageRingConfig.fire())) {
					player.clearFire();
					event.setCanceled(true);
				}
			});
		}
	}
}
