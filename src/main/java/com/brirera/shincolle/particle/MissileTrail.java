/*
 * Static helpers for a missile exhaust particle that share no state. They provide a visibility
 * gate, a speed-based tint, four exhaust samples spawned along the motion axis, a velocity turned
 * into yaw and pitch, and a sprite frame and size chosen by age.
 */
package com.brirera.shincolle.particle;

import java.util.function.Consumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class MissileTrail {
	public record Sample(Vec3 position, Vec3 velocity) {
	}

	public record Colour(float red, float green, float blue) {
	}

	public record Rotation(float yaw, float pitch) {
	}

	/**
	 * Hides the trail until its age passes 2 ticks.
	 */
	public static boolean visible(boolean missile, boolean removed, boolean invisible, int age) {
		return missile && !removed && !invisible && age > 2;
	}

	/**
	 * Speeds above 0.55 fade red toward cyan, so 0.9 gives red 0.5. Speeds below 0.45 fade green
	 * and blue together, so 0.35 gives 0.5, and 0.2 or less gives pure red.
	 */
	public static Colour colour(float speed) {
		if (speed > 0.55D) {
			return new Colour(Mth.clamp(1.4F - speed, 0.0F, 1.0F), 1.0F, 1.0F);
		}
		if (speed < 0.45D) {
			float blue = Mth.clamp((speed - 0.2F) * 3.333F, 0.0F, 1.0F);
			return new Colour(1.0F, blue, blue);
		}
		return new Colour(0.7F, 1.0F, 1.0F);
	}

	public static void emit(Vec3 position, Vec3 velocityAxis, float speed, Consumer<Sample> output) {
		// Drift opposes the motion; mid-range launch speeds get a tighter clamp.
		double maximumVelocity = speed > 0.55D ? 2.0D : speed < 0.45D ? 2.0D : 0.3D;
		Vec3 velocity = velocityAxis.scale(-0.1D);
		if (velocity.lengthSqr() > maximumVelocity * maximumVelocity) {
			velocity = velocity.normalize().scale(maximumVelocity);
		}
		// Samples sit at 2.0, 0.5, -1.0 and -2.5 times the axis, each lifted 0.5 upward, and all
		// four share one drift velocity.
		for (int index = 0; index < 4; ++index) {
			Vec3 samplePosition = position.add(velocityAxis.scale(2.0D - 1.5D * index)).add(0.0D, 0.5D, 0.0D);
			output.accept(new Sample(samplePosition, velocity));
		}
	}

	public static Rotation rotation(Vec3 velocity) {
		float horizontal = (float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
		float pitch = (float) Math.atan2(velocity.y, horizontal);
		float yaw = (float) Math.atan2(velocity.x, velocity.z);
		yaw = velocity.x > 0.0D ? (float) (yaw - Math.PI) : (float) (yaw + Math.PI);
		return new Rotation(yaw, pitch);
	}

	/**
	 * Integer division advances one frame every five ticks, so age 12 gives 96/40 = 2; the frame
	 * holds at 7 from age 35.
	 */
	public static int sprite(int age) {
		return Mth.clamp(age * 8 / 40, 0, 7);
	}

	/**
	 * Reaches full scale once age plus partial tick reaches 1.25, so 0.5 gives 0.4 of scale.
	 */
	public static float size(float scale, int age, float partialTick) {
		return scale * Mth.clamp((age + partialTick) / 40.0F * 32.0F, 0.0F, 1.0F);
	}

	private MissileTrail() {
	}
}
