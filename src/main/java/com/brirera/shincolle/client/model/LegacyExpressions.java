/*
 * Drives the face, mouth and blush parts of legacy ship models from 512-tick expression cycles
 * that two text resources supply when the class loads. `load` expands each line's start:value runs
 * into a 512-entry array keyed by model and state. `pose` decodes an entry into a
 * PlayableShipExpressionPose, while `apply` and `applyHungry` look up action cycles and toggle
 * named ModelParts through `set`. An entry packs a face index in its low four bits, a mouth index
 * in bits 4–6 and a blush flag in bit 7, and action codes add bits 8–10 to gate which groups
 * change. A face index of 5 or more, or a mouth index of 3 or more, selects the same part turned
 * half around.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipFaceState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

final class LegacyExpressions {
	/**
	 * Both maps are built when the class first loads, so a missing resource or a malformed line
	 * fails class initialisation.
	 */
	private static final Map<String, Map<String, int[]>> TABLES = load("expressions.txt");
	private static final Map<String, Map<String, int[]>> ACTIONS = load("expression-actions.txt");

	private static Map<String, Map<String, int[]>> load(final String resource) {
		final var tables = new HashMap<String, Map<String, int[]>>();
		final InputStream in = LegacyExpressions.class.getResourceAsStream(
				"/assets/shincolle/legacy_models/" + resource);
		if (in == null) throw new IllegalStateException("Missing legacy expressions");
		try (var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (var line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.isBlank() || line.startsWith("#")) continue;
				final var fields = line.split(" ");
				// A line reads "model key start:value start:value ..."; each value fills from its
				// start up to the next start, and the last one fills to 512. For example "M IDLE
				// 0:3 100:19" sets entries 0–99 to 3 and 100–511 to 19, and any entries before the
				// first start stay 0.
				final var cycle = new int[512];
				for (var i = 2; i < fields.length; i++) {
					final var value = fields[i].split(":");
					final var start = Integer.parseInt(value[0]);
					final var end = i + 1 < fields.length ? Integer.parseInt(fields[i + 1].split(":")[0]) : cycle.length;
					Arrays.fill(cycle, start, end, Integer.parseInt(value[1]));
				}
				// A later line with the same model and key replaces the earlier array.
				tables.computeIfAbsent(fields[0], key -> new HashMap<>()).put(fields[1], cycle);
			}
		} catch (final IOException e) { throw new UncheckedIOException(e); }
		return tables;
	}

	static PlayableShipExpressionPose pose(final String model, final ShipExpressionState state,
			final int tick, final int identity) {
		final var table = TABLES.get(model);
		if (table == null) return null;
		// STARE alternates within a 2048-tick period: tick & 0x7ff in 1025–2047 picks the damaged
		// stare, and 0–1024 picks the scornful one.
		final var key = state == ShipExpressionState.STARE
				? ((tick & 0x7ff) > 1024 ? "STARE_DAMAGED" : "STARE_SCORN")
				: state.name();
		// Adding identity << 7 offsets the cycle in steps of 128 ticks, so with 512 entries only
		// the low two bits of identity matter. For example identity 5 at tick 10 reads entry 138.
		final var code = table.get(key)[Math.floorMod(tick + (identity << 7), table.get(key).length)];
		final var face = code & 15;
		final var mouth = code >> 4 & 7;
		// Example: code 147 (128+16+3) gives face 3 unflipped, mouth 1 unflipped and blush on;
		// code 7 would give face 2 flipped.
		return new PlayableShipExpressionPose(face % 5, face >= 5, mouth % 3, mouth >= 3, (code & 128) != 0);
	}

	static void apply(final Class<?> model, final Map<String, List<ModelPart>> parts,
			final PlayableShipEntity ship) {
		if (parts == null) return;
		final var name = LegacyModelTransforms.legacyName(model);
		// Models with an action table get the full face/mouth/blush handling; the others only
		// switch among three basic faces.
		final var advanced = ACTIONS.containsKey(name);
		if (advanced) {
			set(parts, "Flush0", ship.getMorale() > 3900, false);
			set(parts, "Flush1", ship.getMorale() > 3900, false);
		}
		ship.renderExpression(advanced, action -> {
			if (advanced) applyAction(parts, actionCode(name, action, ship.tickCount,
					ship.getUUID().hashCode(), ship.secondaryEmotion()));
			else applyBasic(parts, basicFace(action));
		});
	}

	static int actionCode(final String model, final ShipFaceState.Action action, final int tick,
			final int identity, final int secondary) {
		// The key joins the action, identity & 3 and the secondary emotion, e.g. "HUNGRY:2:1" for
		// identity 6 and secondary 1. It must exist in the model's table, and the tick is masked
		// into the 512 entries.
		return ACTIONS.get(model).get(action.name() + ":" + (identity & 3) + ":" + secondary)[tick & 511];
	}

	static boolean advanced(final Class<?> model) {
		return ACTIONS.containsKey(LegacyModelTransforms.legacyName(model));
	}

	static void applyHungry(final Class<?> model, final Map<String, List<ModelPart>> parts,
			final PlayableShipEntity ship) {
		// Shows the HUNGRY cycle whatever the current expression is; the model must have an action
		// table.
		applyAction(parts, actionCode(LegacyModelTransforms.legacyName(model), ShipFaceState.Action.HUNGRY,
				ship.tickCount, ship.getUUID().hashCode(), ship.secondaryEmotion()));
	}

	static boolean outOfFuel(final ShipEntity ship) {
		// A null ship counts as fuelled, and a dead or dying ship counts as out of fuel regardless
		// of its fuel.
		return ship != null && (ship.isDeadOrDying()
				|| ship instanceof PlayableShipEntity playable && playable.hasNoFuel());
	}

	static void resetBodyPose(final ModelPart root, final Map<String, List<ModelPart>> parts) {
		// The set compares by reference, so membership does not depend on how ModelPart defines
		// equality.
		final var facial = Collections.newSetFromMap(new IdentityHashMap<ModelPart, Boolean>());
		if (parts != null) {
			for (var i = 0; i < 5; i++) {
				facial.addAll(parts.getOrDefault("Face" + i, List.of()));
			}
			for (var i = 0; i < 3; i++) {
				facial.addAll(parts.getOrDefault("Mouth" + i, List.of()));
			}
		}
		// Face and mouth parts keep their visibility and half-turn flip across the reset, while
		// every other part under root returns to its initial pose.
		root.getAllParts().filter(part -> !facial.contains(part)).forEach(ModelPart::resetPose);
	}

	static void applyAction(final Map<String, List<ModelPart>> parts, final int code) {
		final var face = code & 15;
		final var mouth = code >> 4 & 7;
		// Bits 256, 512 and 1024 gate the face, mouth and blush groups, and a group whose bit is
		// clear keeps its state. Example: code 791 (512+256+23) decodes to face 7 and mouth 1, so
		// Face2 shows flipped, Mouth1 shows unflipped and the blush is untouched.
		if ((code & 256) != 0) {
			for (var i = 0; i < 5; i++) {
				set(parts, "Face" + i, i == face % 5, face >= 5);
			}
		}
		if ((code & 512) != 0) {
			for (var i = 0; i < 3; i++) {
				set(parts, "Mouth" + i, i == mouth % 3, mouth >= 3);
			}
		}
		if ((code & 1024) != 0) {
			set(parts, "Flush0", (code & 128) != 0, false);
			set(parts, "Flush1", (code & 128) != 0, false);
		}
	}

	private static void applyBasic(final Map<String, List<ModelPart>> parts, final int face) {
		for (var i = 0; i < 3; i++) {
			// Basic faces use the part names Face00–Face02 and their FaceL/FaceR variants; only
			// index face is shown, and rotation is left alone.
			for (final var prefix : List.of("Face0", "FaceL0", "FaceR0")) {
				for (final var part : parts.getOrDefault(prefix + i, List.of())) {
					part.visible = i == face;
				}
			}
		}
	}

	static void applyDamaged(final Map<String, List<ModelPart>> parts, final int tick,
			final int identity) {
		// Uses a fixed timeline rather than a table. For example t = 300 gives face 3 (Face3
		// unflipped) and mouth 4 (Mouth1 flipped).
		final var t = Math.floorMod(tick + (identity << 7), 512);
		final var face = t < 200 ? 6 : t < 400 ? 3 : 9;
		final var mouth = t < 60 ? 5 : t < 200 ? 2 : t < 250 ? 0 : t < 400 ? 4 : t < 450 ? 0 : 1;
		for (int i = 0; i < 5; i++) {
			set(parts, "Face" + i, i == face % 5, face >= 5);
		}
		for (int i = 0; i < 3; i++) {
			set(parts, "Mouth" + i, i == mouth % 3, mouth >= 3);
		}
	}

	static int basicFace(final ShipFaceState.Action action) {
		return switch (action) {
			case BASIC_NORMAL -> 0;
			case BASIC_CLOSED -> 1;
			case BASIC_DAMAGED -> 2;
			default -> throw new IllegalArgumentException("Not a basic face action: " + action);
		};
	}

	private static void set(final Map<String, List<ModelPart>> parts, final String name,
			final boolean visible, final boolean flipped) {
		for (final var part : parts.getOrDefault(name, List.of())) {
			part.visible = visible;
			// Rotation is set only on parts being shown, so hidden parts keep their yRot and blush
			// parts are never turned; 3.14159 turns a part half around y.
			if (visible && !name.startsWith("Flush")) part.yRot = flipped ? 3.14159F : 0;
		}
	}

	private LegacyExpressions() {
	}
}
