/*
 * Beam geometry for two laser kinds. A State is built from the host and target positions, then
 * tick is called once per game tick. tick re-aims from the previous start and target before it
 * moves them, so the orientation lags one tick; it also animates widths and alphas and reports
 * when the beam has expired. vertices interpolates only the start point and emits two boxes, a
 * white core and a tinted glow, using rotate to turn local corner offsets into world offsets.
 */
package com.brirera.shincolle.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Laser beam geometry and animation. */
public final class ShipLaser {
	public enum Kind { TWIN_RED, PURPLE }

	public static final class State {
		public final Kind kind;
		public final double height;
		public final float side;
		public Vec3 start;
		public Vec3 previousStart;
		public Vec3 target;
		public float yaw;
		public float pitch;
		public float outerWidth;
		public float innerWidth;
		public float outerAlpha;
		public float innerAlpha;
		public int age;

		public State(Kind kind, double height, float side, Vec3 host, Vec3 targetPosition, float targetHeight) {
			this.kind = kind;
			this.height = height;
			this.side = side;
			// Aims at half the target's height for purple beams and three quarters for twin red.
			this.target = targetPosition.add(0.0D, targetHeight * (kind == Kind.PURPLE ? 0.5D : 0.75D), 0.0D);
			this.start = host;
			// For purple, the start is still the unraised host, so moving the aim point down by
			// height gives the same direction as aiming from the raised start.
			this.aim(kind == Kind.PURPLE ? this.target.add(0.0D, -height, 0.0D).subtract(this.start) : this.target.subtract(this.start));
			if (kind == Kind.TWIN_RED) {
				// Twin red starts offset by side across the beam and 0.78 forward, then lifted by
				// height.
				this.start = host.add(rotate(side, 0.0F, 0.78F, this.yaw, this.pitch, 1.0F)).add(0.0D, height, 0.0D);
				this.outerWidth = 0.025F;
				this.innerWidth = 0.00625F;
				this.outerAlpha = 0.1F;
				this.innerAlpha = 0.2F;
			} else {
				// Purple alphas stay 0, leaving the beam invisible until the first tick sets them.
				this.outerWidth = 0.08F;
				this.innerWidth = 0.02F;
			}
			// Matching previousStart keeps the first frame from interpolating from a zero or stale
			// point.
			this.previousStart = this.start;
		}

		public boolean tick(Vec3 host, Vec3 targetPosition, float targetHeight) {
			this.previousStart = this.start;
			if (this.kind == Kind.PURPLE) {
				// On the first tick the start is still the unraised host, so the same downward
				// correction used in the constructor applies once.
				this.aim(this.target.add(0.0D, this.age == 0 ? -height : 0.0D, 0.0D).subtract(this.start));
				this.start = host.add(0.0D, height, 0.0D);
				this.target = targetPosition.add(0.0D, targetHeight * 0.5F, 0.0D);
				// The core widens while it brightens, so age 5 gives width 0.08 and alpha 0.7. It
				// holds at alpha 1 for ages 8 to 10. After that the width shrinks by a quarter
				// each tick and alpha drops 0.15 per tick, reaching 0.1 at age 16.
				if (this.age < 8) {
					this.innerWidth = 0.02F * (1.0F + 0.6F * this.age);
					this.innerAlpha = 0.2F + 0.1F * this.age;
				} else if (this.age > 10) {
					this.innerWidth *= 0.75F;
					this.innerAlpha = 1.0F + (10 - this.age) * 0.15F;
				} else {
					this.innerAlpha = 1.0F;
				}
				this.outerAlpha = this.innerAlpha * 0.25F;
			} else {
				this.aim(this.target.subtract(this.start));
				this.start = host.add(rotate(this.side, 0.0F, 0.78F, this.yaw, this.pitch, 1.0F)).add(0.0D, this.height, 0.0D);
				this.target = targetPosition.add(0.0D, targetHeight * 0.75D, 0.0D);
				// Alpha ramps by 0.2 per tick to 1.0 at age 4, then falls back, reaching 0.2 at
				// age 8.
				this.innerAlpha = this.age > 4 ? 1.0F + (4 - this.age) * 0.2F : 0.2F + this.age * 0.2F;
				this.outerAlpha = this.innerAlpha * 0.5F;
			}
			// Post-increment compares the old age, so purple returns false for ages 0 to 16 and
			// expires on the 18th call; twin red expires on the 10th.
			return this.age++ > (this.kind == Kind.PURPLE ? 16 : 8);
		}

		/**
		 * Yaw comes from the horizontal x and z, and pitch from y over the horizontal length. Both
		 * are negated before rotate and cube use them.
		 */
		private void aim(Vec3 vector) {
			double length = (float) Math.sqrt(vector.lengthSqr());
			if (length > 0.0001D) {
				vector = vector.scale(1.0D / length);
			}
			this.yaw = -(float) Math.atan2(vector.x, vector.z);
			this.pitch = -(float) Math.atan2(vector.y, (float) Math.sqrt(vector.x * vector.x + vector.z * vector.z));
		}

		/**
		 * Two boxes of six four-vertex faces give the 48 vertices the list is sized for. Only the
		 * start is interpolated; the target is used as it stands.
		 */
		public List<Vertex> vertices(float partialTick) {
			List<Vertex> output = new ArrayList<>(48);
			Vec3 renderedStart = this.previousStart.lerp(this.start, partialTick);
			cube(output, renderedStart, this.target, this.yaw, this.pitch, this.innerWidth, 0.0F,
					new Vec3(1.0D, 1.0D, 1.0D), this.innerAlpha);
			// backward -1 moves both ends of the outer box back by its width along the beam.
			cube(output, renderedStart, this.target, this.yaw, this.pitch, this.outerWidth, -1.0F,
					this.kind == Kind.PURPLE ? new Vec3(0.5D, 0.0D, 1.0D) : new Vec3(1.0D, 0.0D, 0.0D), this.outerAlpha);
			return output;
		}
	}

	public record Vertex(Vec3 position, Vec3 color, float alpha) {
	}

	/**
	 * Turns the local y and z by pitch, then swings x and z around the vertical axis by yaw, then
	 * scales the result. With yaw and pitch 0, rotate(0, 0, 1, 0, 0, s) gives (0, 0, s).
	 */
	public static Vec3 rotate(float x, float y, float z, float yaw, float pitch, float scale) {
		float pitchCosine = Mth.cos(-pitch);
		float pitchSine = Mth.sin(-pitch);
		float py = y * pitchCosine + z * pitchSine;
		float pz = z * pitchCosine - y * pitchSine;
		float cosine = Mth.cos(yaw);
		float sine = Mth.sin(yaw);
		return new Vec3((x * cosine - pz * sine) * scale, py * scale, (pz * cosine + x * sine) * scale);
	}

	private static void cube(List<Vertex> output, Vec3 start, Vec3 target, float yaw, float pitch,
	                         float width, float backward, Vec3 color, float alpha) {
		// The four corners of a square across the beam, each a distance of width from the axis.
		Vec3[] offsets = {
				rotate(1.0F, -1.0F, backward, yaw, pitch, width),
				rotate(1.0F, 1.0F, backward, yaw, pitch, width),
				rotate(-1.0F, 1.0F, backward, yaw, pitch, width),
				rotate(-1.0F, -1.0F, backward, yaw, pitch, width)
		};
		for (int[] face : FACES) {
			for (int index : face) {
				// Indices 0 to 3 sit at the start and 4 to 7 at the target; index % 4 picks the
				// shared corner offset.
				output.add(new Vertex((index < 4 ? start : target).add(offsets[index % 4]), color, alpha));
			}
		}
	}

	/**
	 * The two end caps are {3,2,1,0} at the start and {4,5,6,7} at the target; the other four
	 * faces join the two ends.
	 */
	private static final int[][] FACES = {
			{3, 2, 1, 0}, {0, 1, 5, 4}, {4, 5, 6, 7},
			{7, 6, 2, 3}, {1, 2, 6, 5}, {3, 0, 4, 7}
	};

	private ShipLaser() {
	}
}
