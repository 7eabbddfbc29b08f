/*
 * Loads a legacy model's hierarchy, per-scale dead and mounted poses and per-part render tweaks
 * from a space-separated text resource, caching one result per legacy name. index resolves that
 * hierarchy into native part copies. applyDeadPose and applyMountedPose write absolute poses into
 * those copies, and syncGlowRotations mirrors rotations onto Glow parts. render walks the same
 * hierarchy root by root. Each part draws its own geometry with its children hidden and then
 * recurses into them, so per-part tweaks and Glow lighting can be inserted.
 */
package com.brirera.shincolle.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Hierarchy/pose data for a legacy model, loaded from a text resource.
 * <p>
 * {@code root} records the top-level part names, while {@code children} records the parent-child relation.
 * Rendering walks this hierarchy.
 */
final class LegacyModelData {
    private static final String DIRECTORY = "/assets/shincolle/legacy_models/";

    /** Pose written by a mounted/dead override. */
    record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, boolean hidden) {}

    /**
     * Absence is cached as an empty Optional, so a missing resource is looked up once; a load that
     * throws leaves no mapping, so the next call retries.
     */
    private static final Map<String, Optional<LegacyModelData>> CACHE = new ConcurrentHashMap<>();
    private final List<String> rootOrder = new ArrayList<>();
    private final Map<String, List<String>> children = new HashMap<>();
    /**
     * One slot per scale level 0 to 3, matching clamp; a null slot is what marks a level as having
     * no dead pose.
     */
    private final float[][] deadOffsets = new float[4][];
    private final List<Map<String, PartPose>> deadPoses = new ArrayList<>();
    private final float[][] rideOffsets = new float[4][];
    private final List<Map<String, PartPose>> ridePoses = new ArrayList<>();
    /**
     * Nine floats per part name: scale x y z, rotations in degrees about X, Y and Z, then a
     * translation, applied in that order.
     */
    private final Map<String, float[]> tweaks = new HashMap<>();

    private LegacyModelData() {
        for (int level = 0; level < 4; level++) {
            deadPoses.add(new HashMap<>());
            ridePoses.add(new HashMap<>());
        }
    }

    static LegacyModelData forModel(Class<?> model) {
        String legacy = LegacyModelTransforms.legacyName(model);
        // Models without a legacy name return null before any resource is read.
        return legacy == null ? null : CACHE.computeIfAbsent(legacy, LegacyModelData::load).orElse(null);
    }

    private static Optional<LegacyModelData> load(String legacy) {
        try (InputStream in = LegacyModelData.class.getResourceAsStream(DIRECTORY + legacy + ".txt")) {
            if (in == null) return Optional.empty();
            LegacyModelData data = new LegacyModelData();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // Tokens must be separated by exactly one space, since doubled spaces yield empty
                // tokens that fail number parsing.
                String[] t = line.trim().split(" ");
                switch (t[0]) {
                    // Root lines append, so several accumulate in order, while a later children
                    // line for the same parent replaces the earlier list.
                    case "root" -> data.rootOrder.addAll(List.of(t).subList(1, t.length));
                    case "children" -> data.children.put(t[1], List.of(t).subList(2, t.length));
                    // Format is "dead level x y z"; the level index is not clamped here, so a
                    // value outside 0 to 3 throws an index exception.
                    case "dead" -> data.deadOffsets[Integer.parseInt(t[1])] = new float[] {
                            Float.parseFloat(t[2]), Float.parseFloat(t[3]), Float.parseFloat(t[4]) };
                    // Format is "pose level name x y z xRot yRot zRot hidden"; any hidden token
                    // other than a case-insensitive true reads as false.
                    case "pose" -> data.deadPoses.get(Integer.parseInt(t[1])).put(t[2], new PartPose(
                            Float.parseFloat(t[3]), Float.parseFloat(t[4]), Float.parseFloat(t[5]),
                            Float.parseFloat(t[6]), Float.parseFloat(t[7]), Float.parseFloat(t[8]),
                            Boolean.parseBoolean(t[9])));
                    case "ride" -> data.rideOffsets[Integer.parseInt(t[1])] = new float[] {
                            Float.parseFloat(t[2]), Float.parseFloat(t[3]), Float.parseFloat(t[4]) };
                    case "ridepose" -> data.ridePoses.get(Integer.parseInt(t[1])).put(t[2], new PartPose(
                            Float.parseFloat(t[3]), Float.parseFloat(t[4]), Float.parseFloat(t[5]),
                            Float.parseFloat(t[6]), Float.parseFloat(t[7]), Float.parseFloat(t[8]),
                            Boolean.parseBoolean(t[9])));
                    case "ride-unsupported" -> {
                        // Recognised but ignored.
                    }
                    case "tweak" -> {
                        float[] v = new float[9];
                        for (int i = 0; i < 9; i++) v[i] = Float.parseFloat(t[i + 2]);
                        data.tweaks.put(t[1], v);
                    }
                    // An unknown keyword aborts the whole load, and the exception reaches the
                    // caller of forModel.
                    default -> throw new IllegalStateException(legacy + ": unknown line " + line);
                }
            }
            return Optional.of(data);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read legacy model data for " + legacy, e);
        }
    }

    /** Indexes every part copy by name, so identically named parts in several hierarchies are all found. */
    Map<String, List<ModelPart>> index(ModelPart root) {
        Map<String, List<ModelPart>> index = new HashMap<>();
        // Only listed roots present on the native root are walked, and any declared child the
        // native part lacks is skipped.
        for (String name : rootOrder) if (root.hasChild(name)) indexTree(name, root.getChild(name), index);
        return index;
    }

    private void indexTree(String name, ModelPart part, Map<String, List<ModelPart>> index) {
        // A name met at several places in the hierarchy collects every copy, in walk order.
        index.computeIfAbsent(name, key -> new ArrayList<>()).add(part);
        for (String child : children.getOrDefault(name, List.of()))
            if (part.hasChild(child)) indexTree(child, part.getChild(child), index);
    }

    boolean hasDeadPose(int scaleLevel) { return deadOffsets[clamp(scaleLevel)] != null; }

    void applyDeadPose(Map<String, List<ModelPart>> index, int scaleLevel) {
        // Writes absolute positions and rotations, overwriting whatever the live animation left on
        // those parts.
        apply(index, deadPoses.get(clamp(scaleLevel)));
    }

    boolean hasMountedPose(int scaleLevel) { return rideOffsets[clamp(scaleLevel)] != null; }

    void applyMountedPose(Map<String, List<ModelPart>> index, int scaleLevel) {
        apply(index, ridePoses.get(clamp(scaleLevel)));
    }

    /** Copies the rotations of each part onto its "Glow"-prefixed counterpart. */
    void syncGlowRotations(Map<String, List<ModelPart>> index) {
        if (index == null) return;
        for (Map.Entry<String, List<ModelPart>> entry: index.entrySet()) {
            String glowName = entry.getKey();
            // A bare "Glow" has no source name and is skipped; for example, GlowHead copies from
            // Head.
            if (!glowName.startsWith("Glow") || glowName.length() == 4) continue;
            List<ModelPart> sources = index.get(glowName.substring(4));
            if (sources == null || sources.isEmpty()) continue;
            List<ModelPart> targets = entry.getValue();
            for (int i = 0; i < targets.size(); i++) {
                // Extra targets reuse the last source; with three Glow copies and two sources, the
                // third target copies the second source.
                ModelPart source = sources.get(Math.min(i, sources.size() - 1));
                ModelPart target = targets.get(i);
                target.xRot = source.xRot;
                target.yRot = source.yRot;
                target.zRot = source.zRot;
            }
        }
    }

    /**
     * Returns null when that level has no ride line; the array is the stored one, not a copy.
     */
    float[] mountedOffset(int scaleLevel) { return rideOffsets[clamp(scaleLevel)]; }

    private static void apply(Map<String, List<ModelPart>> index, Map<String, PartPose> poses) {
        for (Map.Entry<String, PartPose> entry : poses.entrySet()) {
            PartPose pose = entry.getValue();
            for (ModelPart part : index.getOrDefault(entry.getKey(), List.of())) {
                part.x = pose.x();
                part.y = pose.y();
                part.z = pose.z();
                part.xRot = pose.xRot();
                part.yRot = pose.yRot();
                part.zRot = pose.zRot();
                part.visible = !pose.hidden();
            }
        }
    }

    /**
     * Same null rule as mountedOffset, for the dead offset.
     */
    float[] deadOffset(int scaleLevel) { return deadOffsets[clamp(scaleLevel)]; }

    /** Renders the root parts in their listed order. */
    void render(ModelPart root, PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!root.visible) return;
        pose.pushPose();
        root.translateAndRotate(pose);
        for (String name : rootOrder) {
            if (!root.hasChild(name)) continue;
            // The chosen light is passed down the whole recursion, so a Glow root lights every
            // descendant.
            int partLight = lightForRoot(name, light);
            renderPart(name, root.getChild(name), pose, consumer, partLight, overlay, color);
        }
        pose.popPose();
    }

    /** Roots named "Glow..." render their whole subtree at full brightness. */
    static int lightForRoot(String name, int ordinaryLight) {
        return name.startsWith("Glow") ? 0xF000F0 : ordinaryLight;
    }

    private void renderPart(String name, ModelPart part, PoseStack pose, VertexConsumer consumer, int light,
            int overlay, int color) {
        if (!part.visible) return;
        float[] tweak = tweaks.get(name);
        // The tweak is applied before the part's own translateAndRotate, so it acts in the
        // parent's space.
        if (tweak != null) {
            pose.pushPose();
            pose.scale(tweak[0], tweak[1], tweak[2]);
            pose.mulPose(Axis.XP.rotationDegrees(tweak[3]));
            pose.mulPose(Axis.YP.rotationDegrees(tweak[4]));
            pose.mulPose(Axis.ZP.rotationDegrees(tweak[5]));
            pose.translate(tweak[6], tweak[7], tweak[8]);
        }
        try {
            renderOwnAndChildren(name, part, pose, consumer, light, overlay, color);
        } finally {
            // Popping in finally keeps the pose stack balanced even when rendering throws.
            if (tweak != null) pose.popPose();
        }
    }

    private void renderOwnAndChildren(String name, ModelPart part, PoseStack pose, VertexConsumer consumer,
            int light, int overlay, int color) {
        List<String> kids = children.getOrDefault(name, List.of());
        ModelPart[] kidParts = new ModelPart[kids.size()];
        boolean[] shown = new boolean[kids.size()];
        // Children are hidden while part.render runs, because ModelPart rendering would otherwise
        // also draw them, bypassing this order, their tweaks and their light.
        for (int i = 0; i < kids.size(); i++) {
            if (!part.hasChild(kids.get(i))) continue;
            kidParts[i] = part.getChild(kids.get(i));
            shown[i] = kidParts[i].visible;
            kidParts[i].visible = false;
        }
        try {
            part.render(pose, consumer, light, overlay, color);
        } finally {
            // Visibility is restored even when rendering throws, so hiding never leaks into the
            // next frame.
            for (int i = 0; i < kidParts.length; i++) if (kidParts[i] != null) kidParts[i].visible = shown[i];
        }
        if (kids.isEmpty()) return;
        pose.pushPose();
        // Children are then drawn in the parent's transformed space, matching native nesting.
        part.translateAndRotate(pose);
        for (int i = 0; i < kidParts.length; i++) {
            if (kidParts[i] != null) renderPart(kids.get(i), kidParts[i], pose, consumer, light, overlay, color);
        }
        pose.popPose();
    }

    /**
     * Pins levels into 0 to 3; for example, -1 becomes 0 and 7 becomes 3.
     */
    private static int clamp(int scaleLevel) { return Math.max(0, Math.min(3, scaleLevel)); }
}
