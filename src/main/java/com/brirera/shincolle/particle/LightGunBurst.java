package com.brirera.shincolle.particle;

import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Light-gun muzzle flashes and hit bursts as vanilla particle samples, free of client code. */
public final class LightGunBurst {
	public enum Effect { MUZZLE, SNOW_MUZZLE, CUSTOM_MUZZLE, DOUBLE_MUZZLE, IMPACT, SNOW_IMPACT, MISSILE_IMPACT, MELEE_IMPACT }

	public enum Sprite { LARGE_SMOKE, EXPLOSION, EXPLOSION_EMITTER, LAVA, SNOW_SMOKE, SNOWBALL }

	public record Sample(Sprite sprite, Vec3 position, Vec3 velocity) {
	}

	/** Gun height above the origin for muzzles whose layout gives none. */
	private static final double GUN_HEIGHT = 1.0D;

	/** Unit vector from one point to the other, or zero when they coincide. */
	public static Vec3 direction(Vec3 from, Vec3 to) {
		return to.subtract(from).normalize();
	}

	/**
	 * The point {@code distance} blocks ahead along a yaw in degrees, raised by {@code height}.
	 * Yaw 0 faces +Z and yaw 90 faces -X, as for entities.
	 */
	public static Vec3 rotate(double distance, double height, double yaw) {
		double radians = Math.toRadians(yaw);
		return new Vec3(-Math.sin(radians) * distance, height, Math.cos(radians) * distance);
	}

	/**
	 * Muzzles sit at gun height, pushed along the firing direction. A custom muzzle uses its
	 * dimensions as spread, height and distance ahead of the yaw; a double muzzle puts one flash
	 * on each side, x blocks out. Impacts burst half a block above the origin.
	 */
	public static void emit(Effect effect, Vec3 origin, Vec3 direction, Vec3 dimensions, float yaw,
			RandomSource random, Consumer<Sample> output) {
		Vec3 gun = origin.add(0.0D, GUN_HEIGHT, 0.0D).add(direction.scale(0.8D));
		Vec3 hit = origin.add(0.0D, 0.5D, 0.0D);
		switch (effect) {
			case MUZZLE -> burst(Sprite.LARGE_SMOKE, gun, direction.scale(0.1D), 4, 0.2D, random, output);
			case SNOW_MUZZLE -> {
				burst(Sprite.SNOW_SMOKE, gun, direction.scale(0.1D), 4, 0.2D, random, output);
				burst(Sprite.SNOWBALL, gun, direction.scale(0.2D), 4, 0.2D, random, output);
			}
			case CUSTOM_MUZZLE -> burst(Sprite.LARGE_SMOKE, origin.add(rotate(dimensions.z, dimensions.y, yaw)),
					rotate(0.1D, 0.0D, yaw), 6, dimensions.x * 0.5D, random, output);
			case DOUBLE_MUZZLE -> {
				for (double side : new double[]{-90.0D, 90.0D}) {
					burst(Sprite.LARGE_SMOKE, origin.add(rotate(dimensions.x, GUN_HEIGHT, yaw + side)),
							direction.scale(0.1D), 4, 0.2D, random, output);
				}
			}
			case IMPACT -> {
				burst(Sprite.EXPLOSION, hit, Vec3.ZERO, 1, 0.0D, random, output);
				burst(Sprite.LARGE_SMOKE, hit, new Vec3(0.0D, 0.05D, 0.0D), 3, 0.4D, random, output);
			}
			case SNOW_IMPACT -> {
				burst(Sprite.SNOW_SMOKE, hit, new Vec3(0.0D, 0.05D, 0.0D), 4, 0.4D, random, output);
				burst(Sprite.SNOWBALL, hit, new Vec3(0.0D, 0.1D, 0.0D), 6, 0.4D, random, output);
			}
			case MISSILE_IMPACT -> {
				burst(Sprite.EXPLOSION_EMITTER, hit, Vec3.ZERO, 1, 0.0D, random, output);
				burst(Sprite.LAVA, hit, Vec3.ZERO, 4, 0.6D, random, output);
			}
			case MELEE_IMPACT -> burst(Sprite.EXPLOSION, hit, Vec3.ZERO, 1, 0.2D, random, output);
		}
	}

	/** Count samples around the point, each within spread on every axis, drifting with jitter. */
	private static void burst(Sprite sprite, Vec3 at, Vec3 drift, int count, double spread,
			RandomSource random, Consumer<Sample> output) {
		for (int i = 0; i < count; i++) {
			Vec3 jitter = new Vec3(random.nextDouble() - 0.5D, random.nextDouble() - 0.5D,
					random.nextDouble() - 0.5D);
			output.accept(new Sample(sprite, at.add(jitter.scale(spread * 2.0D)), drift.add(jitter.scale(0.02D))));
		}
	}

	private LightGunBurst() {
	}
}
