/*
 * Moves a pose stack from a legacy ship model into its hand so a held item lines up, using
 * per-model offsets, rotations, arm chains and per-level scales read from two JSON resources when
 * the class loads. The entity overloads gather flags from the ship, the stack and the visual
 * config, then pass them to the name-based overload, which can also take plain values. That
 * overload applies a base offset, then each visible arm part's pivot and rotation in chain order,
 * then a fixed reorientation and the item scale. It returns false and leaves the stack untouched
 * when the parts or the model's data are missing.
 */
package com.brirera.shincolle.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.item.DismantleHammerItem;
import com.brirera.shincolle.item.OpToolItem;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.item.TargetWrenchItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

import org.joml.Quaternionf;

final class LegacyHeldItems {
	/**
	 * Both resources are parsed when the class loads, so a missing file fails class
	 * initialisation.
	 */
	private static final JsonObject DATA = load("held_items.json");
	private static final JsonObject SCALES = load("held_scales.json");

	private static JsonObject load(final String filename) {
		final InputStream in = LegacyHeldItems.class.getResourceAsStream(
				"/assets/shincolle/legacy_models/" + filename);
		if (in == null) throw new IllegalStateException("Missing held-item model data");
		try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, JsonObject.class);
		} catch (final IOException e) { throw new UncheckedIOException(e); }
	}

	private static float[] vector(final JsonObject data, final String key) {
		final var v = data.getAsJsonArray(key);
		// Reads the first three entries of the array; extra entries are ignored, and fewer than
		// three throw.
		return new float[] { v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat() };
	}

	static boolean pose(final Class<?> model, final Map<String, List<ModelPart>> parts,
			final PoseStack pose, final PlayableShipEntity ship, final ItemStack stack,
			final boolean left) {
		// Passing no animation means arm pivots are used without any part offsets.
		return pose(model, parts, pose, ship, stack, left, null);
	}

	static boolean pose(final Class<?> model, final Map<String, List<ModelPart>> parts,
			final PoseStack pose, final PlayableShipEntity ship, final ItemStack stack,
			final boolean left, final LegacyLivingPose animation) {
		final var name = LegacyModelTransforms.legacyName(model);
		if (parts == null || name == null || !DATA.has(name)) return false;
		// The config array holds the item scale, then extra X, Y and Z offsets, with defaults 2.5,
		// 0, 0 and 0; riding covers both vehicles and the hime mount.
		return pose(name, parts, pose, scale(name, ship.scaleLevel()),
				stack.getItem() instanceof BlockItem, left,
				ship.isPassenger() || ship.seatedOnHimeMount(),
				sprinting(ship.isSprinting(), ship.walkAnimation.speed()),
				full3D(stack), new double[] {
						ShipVisualConfig.value(ShipVisualConfig.HELD_SCALE, 2.5),
						ShipVisualConfig.value(ShipVisualConfig.HELD_X, 0.0),
						ShipVisualConfig.value(ShipVisualConfig.HELD_Y, 0.0),
						ShipVisualConfig.value(ShipVisualConfig.HELD_Z, 0.0)},
				animation);
	}

	static boolean sprinting(final boolean authoritative, final float renderedSpeed) {
		// A rendered walk speed above 0.9 counts as sprinting even when the authoritative flag is
		// false.
		return authoritative || renderedSpeed > 0.9F;
	}

	static float scale(final String name, final int level) {
		// The level is clamped to 0–3, so level 5 reads index 3 and -1 reads index 0; the model
		// must have a scale array.
		return SCALES.getAsJsonArray(name).get(Math.max(0, Math.min(3, level))).getAsFloat();
	}

	private static boolean full3D(final ItemStack stack) {
		return full3D(stack.getItem().getClass());
	}

	/**
	 * Items of any listed type render as full 3D, which later halves their X scale.
	 */
	static boolean full3D(final Class<?> item) {
		return SwordItem.class.isAssignableFrom(item) || DiggerItem.class.isAssignableFrom(item)
				|| TridentItem.class.isAssignableFrom(item) || HoeItem.class.isAssignableFrom(item)
				|| PointerStaffItem.class.isAssignableFrom(item) || TargetWrenchItem.class.isAssignableFrom(item)
				|| DismantleHammerItem.class.isAssignableFrom(item) || OpToolItem.class.isAssignableFrom(item);
	}

	static boolean pose(final String name, final Map<String, List<ModelPart>> parts,
			final PoseStack pose, final float scale, final boolean block, final boolean left,
			final boolean riding, final boolean sprinting, final boolean full3D, final double[] config) {
		return pose(name, parts, pose, scale, block, left, riding, sprinting, full3D, config, null);
	}

	static boolean pose(final String name, final Map<String, List<ModelPart>> parts,
			final PoseStack pose, final float scale, final boolean block, final boolean left,
			final boolean riding, final boolean sprinting, final boolean full3D, final double[] config,
			final LegacyLivingPose animation) {
		if (parts == null || !DATA.has(name)) return false;
		final var data = DATA.getAsJsonObject(name);
		// Blocks and items use separate offset and rotation pairs, and the model cases below may
		// replace them.
		var offset = vector(data, block ? "offsetBlock" : "offsetItem");
		var rotate = vector(data, block ? "rotateBlock" : "rotateItem");
		// For these two models the riding or sprinting choice replaces the offset even for blocks.
		if (name.equals("ModelDestroyerIkazuchi")) {
			offset = vector(data, riding ? "offsetItem2" : "offsetItem");
		}
		if (name.equals("ModelSubmRo500")) {
			offset = vector(data, sprinting ? "offsetItem2" : "offsetItem");
		}
		// Applies to the main hand only, and sprinting wins over riding: sprinting sets the item
		// to y 0.9, z -0.3, while riding alone sets y 1.1, z -0.2.
		if (name.equals("ModelNorthernHime") && !left && (sprinting || riding)) {
			offset = vector(data, block ? "offsetBlock2" : "offsetItem2");
			if (!block) {
				offset[1] = sprinting ? 0.9F : 1.1F;
				offset[2] = sprinting ? -0.3F : -0.2F;
				rotate = vector(data, "rotateItem2");
			}
		}
		// The config X offset is added before mirroring, so the left hand flips it along with the
		// model offset.
		pose.translate((offset[0] + config[1]) * (left ? -1 : 1),
				offset[1] + config[2], offset[2] + config[3]);
		// Walk down the arm chain, applying each visible part's pivot and rotation.
		for (final var element : data.getAsJsonArray(left ? "armOff" : "armMain")) {
			final var chain = parts.get(element.getAsString());
			// Every part named in the chain must exist; otherwise the exception names the model
			// and the part.
			if (chain == null || chain.isEmpty()) {
				throw new IllegalStateException(name + " missing hand part " + element);
			}
			final var p = chain.get(0);
			// A hidden part is skipped entirely, so neither its pivot nor its rotation is applied.
			if (!p.visible) continue;
			// Animation offsets are in block units and are multiplied by 16 to match pixel pivots,
			// then the result is divided by 16 and scaled. Example: pivot x 5, offset 0.125, scale
			// 1 gives (5 − 2) / 16 = 0.1875.
			final var offsetXYZ = animation == null ? new float[3] : animation.partOffset(element.getAsString());
			pose.translate(
					(p.x - offsetXYZ[0] * 16) * scale / 16,
					(p.y - offsetXYZ[1] * 16) * scale / 16,
					(p.z - offsetXYZ[2] * 16) * scale / 16);
			// Converts radians to degrees.
			final var degrees = 57.295776F;
			// Rotations are applied in z, y, x order, and zero angles are skipped.
			if (p.zRot != 0) rotate(pose, p.zRot * degrees, 0, 0, 1);
			if (p.yRot != 0) rotate(pose, p.yRot * degrees, 0, 1, 0);
			if (p.xRot != 0) rotate(pose, p.xRot * degrees, 1, 0, 0);
		}
		// Scaling after the chain means the fixed translation below is also in model-scaled units.
		pose.scale(scale, scale, scale);
		pose.mulPose(Axis.XP.rotationDegrees(-90 + rotate[0]));
		pose.mulPose(Axis.YP.rotationDegrees(180 + rotate[1]));
		pose.mulPose(Axis.ZP.rotationDegrees(rotate[2]));
		pose.translate((left ? -1 : 1) / 16F, 0.125F, -0.625F);
		final var itemScale = config[0];
		// Example with item scale 2.5: a full 3D item gets (1.25, 2.5, 2.5), a plain block gets
		// 1.875 on every axis, and other items get 2.5 on every axis.
		final var factor = !full3D && block ? 0.75 : 1;
		pose.scale((float) (itemScale * (full3D ? 0.5 : factor)),
				(float) (itemScale * factor), (float) (itemScale * factor));
		return true;
	}

	private static void rotate(final PoseStack pose, final float degrees,
			final int x, final int y, final int z) {
		// Builds an axis-angle quaternion (axis·sin(θ/2), cos(θ/2)); for example 90 degrees about
		// z gives (0, 0, 0.7071, 0.7071).
		final var half = Math.toRadians(degrees) * 0.5;
		final var sin = (float) Math.sin(half);
		pose.mulPose(new Quaternionf(x * sin, y * sin, z * sin, (float) Math.cos(half)));
	}

	private LegacyHeldItems() {
	}
}
