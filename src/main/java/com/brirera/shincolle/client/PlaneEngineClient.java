package com.brirera.shincolle.client;

import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.init.MachineSounds;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Engine loop for transport planes in flight. From outside it is a positioned NEUTRAL sound with
 * linear attenuation; for the rider it turns head-relative with no attenuation, a little quieter,
 * with occasional radio chatter. Once the plane has stopped flying the sound fades out and the
 * channel is released.
 */
public final class PlaneEngineClient {

	/**
	 * Ids of planes that already have an engine sound. This prevents a second sound on the same
	 * plane. An id is removed when its sound stops; all are cleared when the level changes.
	 */
	private static final Set<Integer> PLAYING = new HashSet<>();

	/** Level the ids in PLAYING belong to. */
	private static net.minecraft.client.multiplayer.ClientLevel lastLevel;

	private PlaneEngineClient() {
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			if (mc.level != lastLevel) {
				lastLevel = mc.level;
				PLAYING.clear();
			}
			if (mc.level == null || mc.player == null) return;
			// Scans for new planes every 10 ticks, not every tick.
			if (mc.level.getGameTime() % 10L != 0) return;
			for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
				if (!(e instanceof EntityTransportPlane plane)) continue;
				if (PLAYING.contains(plane.getId())) continue;
				// Compared squared. A plane must be within 128 blocks for its sound to start.
				if (plane.distanceToSqr(mc.player) > 128 * 128) continue; // too far away to start
				if (!flying(plane)) continue; // not flying: stays silent
				PLAYING.add(plane.getId());
				mc.getSoundManager().play(new Engine(plane));
			}
		});
	}

	/** Airborne, or still moving along the ground. */
	static boolean flying(EntityTransportPlane p) {
		// 0.0004 squared is 0.02 blocks per tick of horizontal speed.
		return !p.onGround() || p.getDeltaMovement().horizontalDistanceSqr() > 0.0004;
	}

	private static final class Engine extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
		private final EntityTransportPlane plane;
		/**
		 * Both are tick counters. quiet counts ticks since the plane stopped flying. The first
		 * chatter comes 80 flying ticks into a ride.
		 */
		private int quiet, chatter = 80;

		Engine(EntityTransportPlane plane) {
			super(MachineSounds.PLANE_ENGINE, net.minecraft.sounds.SoundSource.NEUTRAL,
					net.minecraft.util.RandomSource.create());
			this.plane = plane;
			this.looping = true;
			this.delay = 0;
			this.volume = 0.05f; // starts faint and fades in
			this.x = plane.getX();
			this.y = plane.getY();
			this.z = plane.getZ();
		}

		@Override
		public void tick() {
			net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
			if (plane.isRemoved() || mc.player == null) {
				PLAYING.remove(plane.getId());
				stop();
				return;
			}
			quiet = PlaneEngineClient.flying(plane) ? 0 : quiet + 1;
			boolean inside = mc.player.getVehicle() == plane;
			// While riding a flying plane, radio chatter plays every 15 to 30 seconds.
			if (inside && quiet == 0 && --chatter <= 0) {
				// nextInt(300) gives 0 to 299, so the next chatter is 300 to 599 ticks away.
				chatter = 300 + plane.getRandom().nextInt(300);
				mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance
						.forUI(MachineSounds.RADIO_CHATTER, 1.0f, 0.35f));
			}
			// Silent when not flying, a little quieter from inside.
			float want = quiet > 0 ? 0 : inside ? 0.7f : 1.0f;
			// Each tick closes 8% of the gap, so volume changes smoothly rather than jumping.
			volume += (want - volume) * 0.08f; // eased toward the target
			// Released only after more than 60 silent ticks and once faded below 0.02. If the
			// plane flies again first, the same sound revives.
			if (quiet > 60 && volume < 0.02f) { // faded out: release the channel
				PLAYING.remove(plane.getId());
				stop();
				return;
			}
			// Pitch rises with speed, capped at 1.25.
			double sp = Math.sqrt(plane.getDeltaMovement().lengthSqr());
			// Pitch is 0.9 at rest and reaches the cap at about 0.58 blocks per tick. For example,
			// 0.5 gives 1.2.
			this.pitch = (float) Math.min(1.25, 0.9 + sp * 0.6);
			this.relative = inside;
			// While riding, the sound is placed at the listener with relative set, so it does not
			// pan as the player turns.
			this.x = inside ? 0.0 : plane.getX();
			this.y = inside ? 0.0 : plane.getY();
			this.z = inside ? 0.0 : plane.getZ();
			this.attenuation = inside
					? net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE
					: net.minecraft.client.resources.sounds.SoundInstance.Attenuation.LINEAR;
		}
	}
}
