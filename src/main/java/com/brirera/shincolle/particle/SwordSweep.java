/*
 * Static helpers for a sword sweep effect with no shared state: an animation frame from age, an
 * alpha that fades each tick, a tint chosen by orientation and melee, and the vertices of the arc.
 * The vertices are laid out around an axis returned by LightGunBurst.rotate from the camera and
 * swing angles. Horizontal sweeps come out flat and wide; vertical ones are narrow and tall.
 */
package com.brirera.shincolle.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Sword sweep arc geometry and its {@code 0.6^age} fade. */
public final class SwordSweep {
	public record Vertex(Vec3 position, float u, float v, float red, float green, float blue) {
	}

	public static int frame(int age, float partialTick) {
		// Advances two frames per tick with no upper clamp, so age 3 with partial tick 0.5 gives
		// frame 7.
		return (int) ((age + partialTick) * 2.0F);
	}

	public static float alpha(int age) {
		// Fades by a factor of 0.6 per whole tick of age.
		float alpha = 1.0F;
		// Age 0 gives 1 and age 3 gives 0.216; a negative age skips the loop and stays at 1.
		for (int index = 0; index < age; ++index) {
			alpha *= 0.6F;
		}
		return alpha;
	}

	public static Vec3 color(boolean horizontal, boolean melee) {
		// Horizontal sweeps lower green, more so when not melee. Vertical sweeps lower red for
		// melee and blue otherwise.
		return horizontal
				? new Vec3(1.0D, melee ? 0.95D : 0.85D, 1.0D)
				: new Vec3(melee ? 0.9D : 1.0D, 1.0D, melee ? 1.0D : 0.9D);
	}

	/**
	 * Builds two layers of a double-sided quad; the second layer is slightly
	 * offset, wider at the top, and tinted at half strength.
	 */
	public static List<Vertex> vertices(float scale, float cameraAngle, float swingAngle,
	                                    boolean horizontal, boolean melee) {
		// Horizontal sweeps are one tenth as tall and three times as wide as vertical ones.
		double verticalScale = scale * (horizontal ? 0.1D : 1.0D);
		double z = scale * 5.6D;
		double sideways = scale * (horizontal ? 6 : 2);
		Vec3 colour = color(horizontal, melee);
		List<Vertex> output = new ArrayList<>(16);
		for (int layer = 0; layer < 2; ++layer) {
			// The second layer uses a smaller camera factor and a slightly smaller swing angle,
			// which offsets it from the first.
			Vec3 axis = LightGunBurst.rotate(cameraAngle * (layer == 0 ? 0.35D : 0.3D), 0.0D,
					swingAngle - (layer == 0 ? 0.0F : 0.05729578F));
			double sideScale = layer == 0 ? sideways : sideways * 1.25D;
			// Corners 0 and 3 form the inner edge one unit along the axis. Corners 1 and 2 form
			// the outer edge, with corner 2 reaching 1.25 times as far. The bottom corners lie on
			// one side of the axis and the top corners on the other, and the top side is widened
			// by sideScale.
			Vec3[] corners = {
					new Vec3(axis.x - sideways * axis.z, -verticalScale * 0.5D, axis.z + sideways * axis.x),
					new Vec3(axis.x * z - sideways * axis.z, -verticalScale * 0.5D, axis.z * z + sideways * axis.x),
					new Vec3(axis.x * z * 1.25D + sideScale * axis.z, verticalScale * 0.8D,
							axis.z * z * 1.25D - sideScale * axis.x),
					new Vec3(axis.x + sideScale * axis.z, verticalScale * 0.8D, axis.z - sideScale * axis.x)
			};
			for (int face = 0; face < 2; ++face) {
				for (int index = 0; index < 4; ++index) {
					// The second face lists the corners in reverse so the quad shows from both
					// sides.
					int corner = face == 0 ? index : 3 - index;
					// On layer 1, every colour is halved except red at face 1 corner 2. On layer
					// 0, only blue is halved, and only at face 1 corner 2.
					float redFactor = layer != 0 && !(face == 1 && corner == 2) ? 0.5F : 1.0F;
					float red = (float) colour.x * redFactor;
					float green = (float) colour.y * (layer == 1 ? 0.5F : 1.0F);
					float blue = (float) colour.z * (layer == 1 || face == 1 && corner == 2 ? 0.5F : 1.0F);
					// Corner 0 maps to UV (0.999, 0.999), corner 1 to (0.999, 0), corner 2 to (0,
					// 0) and corner 3 to (0, 0.999).
					output.add(new Vertex(corners[corner], corner < 2 ? 0.999F : 0.0F,
							corner == 0 || corner == 3 ? 0.999F : 0.0F, red, green, blue));
				}
			}
		}
		// Two layers of two faces of four vertices each give the 16 vertices the list is sized
		// for.
		return output;
	}

	private SwordSweep() {
	}
}
