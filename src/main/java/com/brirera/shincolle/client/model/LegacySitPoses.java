/*
 * Loads a text table of sit and ride pose overrides, keyed first by legacy model name and then by
 * scenario name. `select` picks the scenario matching a ship's current state, and `Scenario.apply`
 * writes its per-part directives onto model parts. The table is parsed once, lazily, under a lock;
 * if the resource is missing, every lookup finds nothing.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

final class LegacySitPoses {
    private static final String RESOURCE =
        "/assets/shincolle/legacy_models/sit-poses.txt";
    private static final String[] CHANNELS = {"x", "y", "z", "rx", "ry", "rz"};
    private static Map<String, Map<String, Scenario>> tables;

    /**
     * For each of the six channels, `mode` 0 leaves it untouched, 1 sets the value and 2 adds to
     * it. A `visibility` of 1 hides the part and 2 shows it.
     */
    static final class Directive {
        final float[] value = new float[6];
        final byte[] mode = new byte[6];
        byte visibility;
    }

    static final class Scenario {
        final float[] translate = new float[3];
        final Map<String, Directive> parts = new LinkedHashMap<>();

        /**
         * Names missing from the index are skipped. "show" only affects parts whose names start
         * with Face, Mouth or Flush, while "hide" affects any part. An additive xRot of 0.5 on a
         * part at 0.2 gives 0.7. The translate array returned is the scenario's own instance.
         */
        float[] apply(Map<String, List<ModelPart>> index) {
            for (var entry : parts.entrySet()) {
                var targets = index.get(entry.getKey());
                if (targets == null) continue;
                var d = entry.getValue();
                boolean face = entry.getKey().startsWith("Face")
                        || entry.getKey().startsWith("Mouth")
                        || entry.getKey().startsWith("Flush");
                for (ModelPart part : targets) {
                    for (int c = 0; c < 6; c++) {
                        if (d.mode[c] == 0) continue;
                        float v = d.mode[c] == 1 ? d.value[c] : get(part, c) + d.value[c];
                        set(part, c, v);
                    }
                    if (d.visibility == 1) part.visible = false;
                    else if (d.visibility == 2 && face) part.visible = true;
                }
            }
            return translate;
        }
    }

    private LegacySitPoses() {}

    /**
     * Returns null for dead ships, Hime mounts, a combined Inazuma, an Akatsuki vehicle, or a ship
     * that is neither riding nor ordered to wait.
     */
    static Scenario select(String legacyName, ShipEntity entity) {
        if (legacyName == null || !(entity instanceof PlayableShipEntity ship)
            || ship.isDeadOrDying()) return null;
        if (ship.seatedOnHimeMount()) return null;
        if (ship instanceof InazumaEntity inazuma && inazuma.isRaidenCombined()) return null;
        if (ship.getVehicle() instanceof AkatsukiEntity) return null;
        boolean ride = ship.isPassenger();
        if (!ride && !ship.isOrderedToWait()) return null;
        var model = table().get(legacyName);
        // The tick count masked to 0..1023 counts as late above 512; for example, tick 1600 masks
        // to 576, which is late.
        return model == null ? null : model.get(name(ride,
            ship.expression() == ShipExpressionState.BORED,
            (ship.tickCount & 0x3ff) > 512, ship.caressPoseTicks() > 0));
    }

    /**
     * Caress overrides the other flags. Riding, not bored and late gives "ride-late"; sitting and
     * bored but early gives "sit-bored-early"; sitting and caressed gives "sit-caress".
     */
    static String name(boolean ride, boolean bored, boolean late, boolean caressed) {
        String base = ride ? "ride" : "sit";
        return caressed ? base + "-caress"
            : base + (bored ? "-bored" : "") + (late ? "-late" : "-early");
    }

    /**
     * An unknown model name yields an empty map.
     */
    static Map<String, Scenario> scenarios(String legacyName) {
        return table().getOrDefault(legacyName, Map.of());
    }

    private static synchronized Map<String, Map<String, Scenario>> table() {
        if (tables == null) tables = load();
        return tables;
    }

    private static Map<String, Map<String, Scenario>> load() {
        Map<String, Map<String, Scenario>> result = new HashMap<>();
        try (InputStream in = LegacySitPoses.class.getResourceAsStream(RESOURCE)) {
            // A missing resource gives an empty table rather than an error.
            if (in == null) return result;
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, Scenario> model = null;
            Scenario scenario = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] t = line.trim().split(" ");
                switch (t[0]) {
                    // Starting a model clears the current scenario, so "tr" and "p" lines must
                    // follow a "scenario" line within the same model.
                    case "model" -> { model = new HashMap<>(); result.put(t[1], model); scenario = null; }
                    // "same a b" maps a to b's Scenario object, shared rather than copied, so b
                    // must appear earlier.
                    case "same" -> model.put(t[1], model.get(t[2]));
                    case "scenario" -> { scenario = new Scenario(); model.put(t[1], scenario); }
                    case "tr" -> { for (int i = 0; i < 3; i++) scenario.translate[i] = Float.parseFloat(t[i + 1]); }
                    // A line such as "p Arm rx=0.5 y+1 hide" sets rx to 0.5, adds 1 to y and hides
                    // the part. A later line for the same part replaces the earlier directive.
                    case "p" -> {
                        Directive d = new Directive();
                        for (int i = 2; i < t.length; i++) {
                            if (t[i].equals("hide")) { d.visibility = 1; continue; }
                            if (t[i].equals("show")) { d.visibility = 2; continue; }
                            int cut = 0;
                            // The channel key ends at the first '=' or '+'; a token with neither
                            // operator, or with an unknown key, throws.
                            while (cut < t[i].length() && t[i].charAt(cut) != '='
                                && t[i].charAt(cut) != '+') cut++;
                            String key = t[i].substring(0, cut);
                            int channel = Arrays.asList(CHANNELS).indexOf(key);
                            if (channel < 0 || cut >= t[i].length())
                                throw new IllegalStateException("bad sit pose token " + t[i]);
                            d.mode[channel] = (byte) (t[i].charAt(cut) == '=' ? 1 : 2);
                            d.value[channel] = Float.parseFloat(t[i].substring(cut + 1));
                        }
                        scenario.parts.put(t[1], d);
                    }
                    // Any other keyword stops loading with an exception.
                    default -> throw new IllegalStateException("unknown sit pose line " + line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read sit poses", e);
        }
        return result;
    }

    /**
     * Channels 0 to 2 are offsets and 3 to 5 are rotations; any index above 4 maps to zRot.
     */
    private static float get(ModelPart part, int channel) {
        return switch (channel) {
            case 0 -> part.x;
            case 1 -> part.y;
            case 2 -> part.z;
            case 3 -> part.xRot;
            case 4 -> part.yRot;
            default -> part.zRot;
        };
    }

    private static void set(ModelPart part, int channel, float value) {
        switch (channel) {
            case 0 -> part.x = value;
            case 1 -> part.y = value;
            case 2 -> part.z = value;
            case 3 -> part.xRot = value;
            case 4 -> part.yRot = value;
            default -> part.zRot = value;
        }
    }
}
