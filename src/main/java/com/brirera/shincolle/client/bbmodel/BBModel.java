/*
 * Parses a JSON bone model from a client resource into bones, per-texture quad arrays and
 * keyframed animations, then draws it through a PoseStack. load reads textures, bakes each bone's
 * cubes into flat float arrays (one per texture) and builds channels, and the constructor links
 * bones to children through their parent indices. Callers get a Pose from newPose, reset it each
 * frame, accumulate one or more animations into it with apply, then call render. render walks the
 * bone tree once per texture and then again for each glow map, with every bone's transform pushed
 * and popped around its children.
 */
package com.brirera.shincolle.client.bbmodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Loader and renderer for JSON bone models with keyframed animations.
 *
 * Bones are built from their cubes, pivot and rotation. Quads are baked per
 * texture, and each texture is drawn in its own buffer pass. Animation channels
 * are sampled and added onto a Pose as rotation, position and scale offsets.
 */
@Environment(EnvType.CLIENT)
public final class BBModel {

    // normal (3) + 4 vertices of position (3) and uv (2)
    private static final int QUAD = 3 + 4 * (3 + 2);

    /**
     * One node of the bone tree; pivot and base rotation (radians) come from load, and parent is
     * an index into the model's bones array or negative for a root.
     */
    public static final class Bone {
        public final String name;
        public final int parent;
        public final float px, py, pz;
        public final float rx, ry, rz;
        /**
         * Indexed by texture pass; each entry is a flat run of QUAD-float quads, empty when the
         * bone has no faces on that texture.
         */
        final float[][] quads;
        /**
         * Filled by the BBModel constructor from the parent indices; stays empty for leaf bones.
         */
        int[] children = new int[0];

        Bone(String name, int parent, float px, float py, float pz, float rx, float ry, float rz, float[][] quads) {
            this.name = name; this.parent = parent;
            this.px = px; this.py = py; this.pz = pz;
            this.rx = rx; this.ry = ry; this.rz = rz;
            this.quads = quads;
        }
    }

    /**
     * Keyframe track of 3-component values; t must be sorted ascending, since sample searches it
     * in order.
     */
    public static final class Channel {
        final float[] t;
        final float[][] v;
        final byte[] mode; // 0 linear, 1 catmullrom, 2 step

        Channel(float[] t, float[][] v, byte[] mode) { this.t = t; this.v = v; this.mode = mode; }

        /**
         * Writes the value at time s into out[0..2]; with no keys it returns without touching out,
         * and before the first or after the last key it clamps to that key.
         */
        void sample(float s, float[] out) {
            int n = t.length; if (n == 0) return;
            if (s <= t[0] || n == 1) { copy(v[0], out); return; }
            if (s >= t[n - 1]) { copy(v[n - 1], out); return; }
            // Finds the segment [t[k], t[k+1]] holding s, capped at the last segment; e.g.
            // t={0,1,2}, s=1.5 stops at k=1.
            int k = 0; while (k < n - 2 && s >= t[k + 1]) k++;
            // Fraction through the segment; the 1e-5 floor stops a division by zero when two keys
            // share a time. For the example above a=(1.5-1)/(2-1)=0.5.
            float a = (s - t[k]) / Math.max(1e-5f, t[k + 1] - t[k]);
            // The mode of the segment's starting key decides step: the value holds at v[k] until
            // t[k+1].
            if (mode[k] == 2) { copy(v[k], out); return; }
            // Catmull-Rom is used if either end of the segment asks for it.
            if (mode[k] == 1 || mode[k + 1] == 1) {
                // Neighbour keys are clamped at the ends, so the first and last segments reuse
                // their own end key as the missing control point.
                float[] p0 = v[Math.max(0, k - 1)], p1 = v[k], p2 = v[k + 1], p3 = v[Math.min(n - 1, k + 2)];
                for (int i = 0; i < 3; i++) {
                    float a2 = a * a, a3 = a2 * a;
                    out[i] = 0.5f * ((2f * p1[i]) + (-p0[i] + p2[i]) * a
                        + (2f * p0[i] - 5f * p1[i] + 4f * p2[i] - p3[i]) * a2
                        + (-p0[i] + 3f * p1[i] - 3f * p2[i] + p3[i]) * a3);
                }
                return;
            }
            // Linear blend; for v[1]=0, v[2]=10 and a=0.5 this gives 5.
            for (int i = 0; i < 3; i++) out[i] = v[k][i] + (v[k + 1][i] - v[k][i]) * a;
        }

        private static void copy(float[] a, float[] out) { out[0] = a[0]; out[1] = a[1]; out[2] = a[2]; }
    }

    /**
     * Parsed animation; bones maps a bone index to up to three channels, any of which may be null.
     */
    public static final class Anim {
        public final float length;
        public final boolean loop, hold;
        final Map<Integer, Channel[]> bones = new HashMap<>(); // rot, pos, scale

        Anim(float length, boolean loop, boolean hold) {
            this.length = length; this.loop = loop; this.hold = hold;
        }
    }

    /** Per-bone transform offsets that animations accumulate into. */
    public static final class Pose {
        /**
         * Each array is indexed by bone index; rotations are radians, positions are model units
         * added to the pivot, scales are factors.
         */
        public final float[] rx, ry, rz, px, py, pz, sx, sy, sz;

        Pose(int n) {
            rx = new float[n]; ry = new float[n]; rz = new float[n];
            px = new float[n]; py = new float[n]; pz = new float[n];
            sx = new float[n]; sy = new float[n]; sz = new float[n];
            // Starts at the identity offset: zero rotation and position, scale 1.
            reset();
        }

        public void reset() {
            Arrays.fill(rx, 0f); Arrays.fill(ry, 0f); Arrays.fill(rz, 0f);
            Arrays.fill(px, 0f); Arrays.fill(py, 0f); Arrays.fill(pz, 0f);
            Arrays.fill(sx, 1f); Arrays.fill(sy, 1f); Arrays.fill(sz, 1f);
        }
    }

    public final String name;
    /** One base texture per render pass. */
    public final Identifier[] textures;
    public final boolean[] emissive;
    /** Glow map per texture pass aligned with textures[] (null when absent). */
    public final Identifier[] glow;
    public final Bone[] bones;
    /**
     * Bone name to index; with duplicate names the later bone wins.
     */
    public final Map<String, Integer> index = new HashMap<>();
    public final Map<String, Anim> animations = new HashMap<>();

    /**
     * Builds the index map and child lists; a parent index outside the bones array throws here.
     */
    private BBModel(String name, Identifier[] textures, boolean[] emissive, Identifier[] glow, Bone[] bones) {
        this.name = name; this.textures = textures; this.emissive = emissive; this.glow = glow; this.bones = bones;
        for (int i = 0; i < bones.length; i++) index.put(bones[i].name, i);
        List<List<Integer>> ch = new ArrayList<>();
        for (int i = 0; i < bones.length; i++) ch.add(new ArrayList<>());
        // Children are listed in bone order, which is also the order renderBone draws them.
        for (int i = 0; i < bones.length; i++) if (bones[i].parent >= 0) ch.get(bones[i].parent).add(i);
        for (int i = 0; i < bones.length; i++)
            bones[i].children = ch.get(i).stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Sized to this model's bone count; a Pose from another model with fewer bones would index out
     * of range.
     */
    public Pose newPose() { return new Pose(bones.length); }

    /**
     * Returns -1 for unknown names, which load uses to skip animation entries.
     */
    public int bone(String name) { Integer i = index.get(name); return i == null ? -1 : i; }

    /**
     * Adds the animation sampled at time s, scaled by weight w, onto the pose.
     * Returns false when the animation is missing, or when a non-looping,
     * non-holding animation has already ended.
     */
    public boolean apply(String anim, float s, float w, Pose pose) {
        Anim a = animations.get(anim);
        if (a == null) return false;
        // Looping wraps time, e.g. s=3.5 with length 1.5 gives 0.5; a zero length pins time to 0.
        // A holding animation keeps sampling, and sample clamps to the last key.
        if (a.loop) s = a.length > 0 ? s % a.length : 0;
        else if (s > a.length && !a.hold) return false;
        // Scratch vector reused by every channel sample.
        float[] v = new float[3];
        for (Map.Entry<Integer, Channel[]> en : a.bones.entrySet()) {
            int b = en.getKey();
            Channel rot = en.getValue()[0], pos = en.getValue()[1];
            Channel scl = en.getValue().length > 2 ? en.getValue()[2] : null;
            if (rot != null && rot.t.length > 0) {
                rot.sample(s, v);
                // Keyframe rotations are in degrees and are added on top of whatever other
                // animations already put in the pose.
                pose.rx[b] += (float) Math.toRadians(v[0]) * w;
                pose.ry[b] += (float) Math.toRadians(v[1]) * w;
                pose.rz[b] += (float) Math.toRadians(v[2]) * w;
            }
            if (pos != null && pos.t.length > 0) {
                pos.sample(s, v);
                pose.px[b] += v[0] * w; pose.py[b] += v[1] * w; pose.pz[b] += v[2] * w;
            }
            if (scl != null && scl.t.length > 0) {
                scl.sample(s, v); // blend from 1 toward the sampled scale
                // Scale multiplies rather than adds, e.g. w=0.5 and sampled 2 gives a factor of
                // 1.5; w=0 leaves the pose unchanged.
                pose.sx[b] *= 1f + (v[0] - 1f) * w;
                pose.sy[b] *= 1f + (v[1] - 1f) * w;
                pose.sz[b] *= 1f + (v[2] - 1f) * w;
            }
        }
        // Any true return means the pose was touched, even if no channel had keys.
        return true;
    }

    public void render(PoseStack ps, MultiBufferSource buffers, int light, int overlay, Pose pose,
                       float r, float g, float b, float a) {
        // Draws with glow enabled.
        render(ps, buffers, light, overlay, pose, r, g, b, a, true);
    }

    /**
     * @param lights when false, emissive textures use the given light and the
     *               glow passes are skipped.
     */
    public void render(PoseStack ps, MultiBufferSource buffers, int light, int overlay, Pose pose,
                       float r, float g, float b, float a, boolean lights) {
        // One cutout pass per texture; bones whose quad array for that texture is empty still push
        // their transforms so children land correctly.
        for (int t = 0; t < textures.length; t++) {
            // Inside this loop the local boolean glow hides the glow field.
            boolean glow = emissive[t] && lights;
            VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(textures[t]));
            // 15728880 = full-bright packed light
            int lt = glow ? 15728880 : light;
            // Only roots start a walk; renderBone reaches the rest through children.
            for (int i = 0; i < bones.length; i++) {
                if (bones[i].parent < 0) renderBone(i, t, ps, vc, lt, overlay, pose, r, g, b, a);
            }
        }
        // Glow passes: eyes layer over the cutout base, skipped when lights is false.
        if (!lights) return;
        for (int t = 0; t < textures.length; t++) {
            // Here glow is the Identifier array field, so passes run only for textures that have a
            // glow map.
            if (glow[t] == null) continue;
            VertexConsumer vc = buffers.getBuffer(RenderTypes.eyes(glow[t]));
            for (int i = 0; i < bones.length; i++) {
                // Glow geometry is the same quads as texture t, drawn full-bright in white.
                if (bones[i].parent < 0)
                    renderBone(i, t, ps, vc, 15728880, overlay, pose, 1, 1, 1, 1);
            }
        }
    }

    /**
     * Draws bone i's quads for texture t and recurses into its children inside the same push/pop,
     * so children inherit this bone's transform.
     */
    private void renderBone(int i, int t, PoseStack ps, VertexConsumer vc, int light, int overlay,
                            Pose pose, float r, float g, float b, float a) {
        Bone bone = bones[i];
        ps.pushPose();
        // Moves to the pivot plus animated offset so rotation and scale happen about the pivot;
        // the translate back by the bare pivot on the later line keeps the animated offset.
        ps.translate(bone.px + pose.px[i], bone.py + pose.py[i], bone.pz + pose.pz[i]);
        float rz = bone.rz + pose.rz[i], ry = bone.ry + pose.ry[i], rx = bone.rx + pose.rx[i];
        // Rotations are applied Z, then Y, then X; zero angles are skipped.
        if (rz != 0f) ps.rotate(Axis.ZP.rotation(rz));
        if (ry != 0f) ps.rotate(Axis.YP.rotation(ry));
        if (rx != 0f) ps.rotate(Axis.XP.rotation(rx));
        if (pose.sx[i] != 1f || pose.sy[i] != 1f || pose.sz[i] != 1f)
            ps.scale(pose.sx[i], pose.sy[i], pose.sz[i]);
        ps.translate(-bone.px, -bone.py, -bone.pz);

        float[] q = bone.quads[t];
        if (q.length > 0) {
            Matrix4f m = ps.last().pose();
            PoseStack.Pose n = ps.last();
            // Each quad is QUAD = 23 floats: a normal, then four vertices of x, y, z, u, v.
            for (int k = 0; k < q.length; k += QUAD) {
                float nx = q[k], ny = q[k + 1], nz = q[k + 2];
                for (int c = 0; c < 4; c++) {
                    // Offset of corner c: after the 3 normal floats, 5 floats per corner.
                    int o = k + 3 + c * 5;
                    vc.addVertex(m, q[o], q[o + 1], q[o + 2]).setColor(r, g, b, a)
                        .setUv(q[o + 3], q[o + 4]).setOverlay(overlay).setLight(light)
                        .setNormal(n, nx, ny, nz);
                }
            }
        }

        for (int c : bone.children) renderBone(c, t, ps, vc, light, overlay, pose, r, g, b, a);
        ps.popPose();
    }

    /**
     * Reads the model JSON; missing required keys or malformed values throw, and BBModels catches
     * that.
     */
    public static BBModel load(ResourceManager rm, Identifier id) throws Exception {
        JsonObject o;
        try (Reader rd = new InputStreamReader(rm.getResourceOrThrow(id).open(), StandardCharsets.UTF_8)) {
            o = JsonParser.parseReader(rd).getAsJsonObject();
        }
        // Texture size in pixels, used to turn face UVs into 0..1 coordinates.
        float resW = o.getAsJsonArray("res").get(0).getAsFloat();
        float resH = o.getAsJsonArray("res").get(1).getAsFloat();

        JsonArray tx = o.getAsJsonArray("textures");
        Identifier[] textures = new Identifier[tx.size()];
        boolean[] emissive = new boolean[tx.size()];
        JsonArray em = o.has("emissive") ? o.getAsJsonArray("emissive") : null;
        JsonArray gl = o.has("glow") ? o.getAsJsonArray("glow") : null;
        Identifier[] glow = new Identifier[tx.size()];
        for (int i = 0; i < tx.size(); i++) {
            textures[i] = Identifier.parse(tx.get(i).getAsString());
            // emissive and glow arrays may be absent or shorter than textures; missing entries
            // mean false or no glow map.
            emissive[i] = em != null && i < em.size() && em.get(i).getAsBoolean();
            if (gl != null && i < gl.size() && !gl.get(i).isJsonNull())
                glow[i] = Identifier.parse(gl.get(i).getAsString());
        }

        JsonArray jb = o.getAsJsonArray("bones");
        Bone[] bones = new Bone[jb.size()];
        for (int i = 0; i < jb.size(); i++) {
            JsonObject b = jb.get(i).getAsJsonObject();
            float[] piv = vec(b.getAsJsonArray("pivot"));
            float[] rot = vec(b.getAsJsonArray("rot"));
            List<List<Float>> quads = new ArrayList<>();
            for (int t = 0; t < textures.length; t++) quads.add(new ArrayList<>());
            for (JsonElement ce : b.getAsJsonArray("cubes")) {
                // bake appends each face to the list of its texture index, so one cube can span
                // several texture passes.
                bake(ce.getAsJsonObject(), quads, resW, resH);
            }
            // Converts the boxed lists to primitive arrays once so rendering does no unboxing.
            float[][] q = new float[textures.length][];
            for (int t = 0; t < textures.length; t++) {
                List<Float> l = quads.get(t);
                q[t] = new float[l.size()];
                for (int k = 0; k < l.size(); k++) q[t][k] = l.get(k);
            }
            // Base rotation is stored in radians; the parent is taken as a raw index into the
            // bones array.
            bones[i] = new Bone(b.get("name").getAsString(), b.get("parent").getAsInt(),
                piv[0], piv[1], piv[2], (float) Math.toRadians(rot[0]), (float) Math.toRadians(rot[1]),
                (float) Math.toRadians(rot[2]), q);
        }

        // The model is built before animations so bone names can be looked up through its index.
        BBModel model = new BBModel(o.get("name").getAsString(), textures, emissive, glow, bones);
        JsonObject anims = o.getAsJsonObject("animations");
        for (Map.Entry<String, JsonElement> en : anims.entrySet()) {
            JsonObject a = en.getValue().getAsJsonObject();
            String loop = a.get("loop").getAsString();
            // The loop string picks the mode: "loop" wraps, "hold" keeps the end pose, anything
            // else makes apply stop after the length.
            Anim an = new Anim(a.get("length").getAsFloat(), "loop".equals(loop), "hold".equals(loop));
            for (Map.Entry<String, JsonElement> be : a.getAsJsonObject("bones").entrySet()) {
                int bi = model.bone(be.getKey());
                // Animation entries for bones the model lacks are dropped.
                if (bi < 0) continue;
                JsonObject chs = be.getValue().getAsJsonObject();
                Channel[] c = new Channel[3];
                if (chs.has("rotation")) c[0] = channel(chs.getAsJsonArray("rotation"));
                if (chs.has("position")) c[1] = channel(chs.getAsJsonArray("position"));
                if (chs.has("scale")) c[2] = channel(chs.getAsJsonArray("scale"));
                an.bones.put(bi, c);
            }
            model.animations.put(en.getKey(), an);
        }
        return model;
    }

    /**
     * Each key is [time, x, y, z] with an optional mode string; unknown modes fall back to linear.
     */
    private static Channel channel(JsonArray ks) {
        float[] t = new float[ks.size()];
        float[][] v = new float[ks.size()][3];
        byte[] mode = new byte[ks.size()];
        for (int i = 0; i < ks.size(); i++) {
            JsonArray k = ks.get(i).getAsJsonArray();
            t[i] = k.get(0).getAsFloat();
            v[i][0] = k.get(1).getAsFloat(); v[i][1] = k.get(2).getAsFloat(); v[i][2] = k.get(3).getAsFloat();
            String m = k.size() > 4 ? k.get(4).getAsString() : "linear";
            mode[i] = (byte) ("catmullrom".equals(m) ? 1 : "step".equals(m) ? 2 : 0);
        }
        return new Channel(t, v, mode);
    }

    private static float[] vec(JsonArray a) {
        return new float[]{ a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    /** Expands one cube (with inflate + cube rotation) into textured quads on quads[texIndex]. */
    private static void bake(JsonObject c, List<List<Float>> quads, float resW, float resH) {
        // Cube corners come from from/to, and rotation is around origin, with angles in degrees.
        float[] f = vec(c.getAsJsonArray("from"));
        float[] t = vec(c.getAsJsonArray("to"));
        float[] o = vec(c.getAsJsonArray("origin"));
        float[] r = vec(c.getAsJsonArray("rot"));
        float inf = c.has("inflate") ? c.get("inflate").getAsFloat() : 0f;
        // Inflate grows the box by the same amount on every side, e.g. inflate 0.5 turns 0..2 into
        // -0.5..2.5.
        for (int i = 0; i < 3; i++) { f[i] -= inf; t[i] += inf; }

        Matrix3f rot = new Matrix3f()
            .rotateZ((float) Math.toRadians(r[2]))
            .rotateY((float) Math.toRadians(r[1]))
            .rotateX((float) Math.toRadians(r[0]));

        JsonObject faces = c.getAsJsonObject("faces");
        for (Map.Entry<String, JsonElement> en : faces.entrySet()) {
            JsonArray fa = en.getValue().getAsJsonArray();
            // Pixel UVs are normalised by the texture size, e.g. u=16 with res 64 gives 0.25. A
            // face array is [u1, v1, u2, v2, texture, optional rotation].
            float u1 = fa.get(0).getAsFloat() / resW, v1 = fa.get(1).getAsFloat() / resH;
            float u2 = fa.get(2).getAsFloat() / resW, v2 = fa.get(3).getAsFloat() / resH;
            int tex = fa.get(4).getAsInt();
            int frot = fa.size() > 5 ? fa.get(5).getAsInt() : 0;
            // Faces pointing at a texture index outside textures are dropped.
            if (tex < 0 || tex >= quads.size()) continue;

            float[][] p;
            float[] nrm;
            // Each case lists the four corners matched to UV corners TL, TR, BR, BL; unknown face
            // names are skipped.
            switch (en.getKey()) {
                case "north" -> { p = new float[][]{{t[0], t[1], f[2]}, {f[0], t[1], f[2]}, {f[0], f[1], f[2]}, {t[0], f[1], f[2]}}; nrm = new float[]{0, 0, -1}; }
                case "south" -> { p = new float[][]{{f[0], t[1], t[2]}, {t[0], t[1], t[2]}, {t[0], f[1], t[2]}, {f[0], f[1], t[2]}}; nrm = new float[]{0, 0, 1}; }
                case "east"  -> { p = new float[][]{{t[0], t[1], t[2]}, {t[0], t[1], f[2]}, {t[0], f[1], f[2]}, {t[0], f[1], t[2]}}; nrm = new float[]{1, 0, 0}; }
                case "west"  -> { p = new float[][]{{f[0], t[1], f[2]}, {f[0], t[1], t[2]}, {f[0], f[1], t[2]}, {f[0], f[1], f[2]}}; nrm = new float[]{-1, 0, 0}; }
                case "up"    -> { p = new float[][]{{f[0], t[1], f[2]}, {t[0], t[1], f[2]}, {t[0], t[1], t[2]}, {f[0], t[1], t[2]}}; nrm = new float[]{0, 1, 0}; }
                case "down"  -> { p = new float[][]{{f[0], f[1], t[2]}, {t[0], f[1], t[2]}, {t[0], f[1], f[2]}, {f[0], f[1], f[2]}}; nrm = new float[]{0, -1, 0}; }
                default -> { continue; }
            }
            float[][] uv = {{u1, v1}, {u2, v1}, {u2, v2}, {u1, v2}}; // TL,TR,BR,BL
            // Only multiples of 90 count: 90 gives 1 turn, -90 gives 3, and 45 rounds down to 0.
            int turns = Math.floorMod(frot / 90, 4);
            float[][] uvr = new float[4][];
            // Shifts UV corners by the turn count; with 1 turn corner 0 gets the BL UV and corner
            // 1 the TL UV.
            for (int k = 0; k < 4; k++) uvr[k] = uv[(k + 4 - turns) % 4];

            // The normal is only rotated, never translated.
            Vector3f n = rot.transform(new Vector3f(nrm[0], nrm[1], nrm[2]));
            List<Float> out = quads.get(tex);
            // normal, then the four corners in order 0, 3, 2, 1
            out.add(n.x); out.add(n.y); out.add(n.z);
            // Corners are written in reverse order from p, which flips the quad's winding.
            for (int k : new int[]{0, 3, 2, 1}) {
                // Rotation is about the cube origin: shift to it, rotate, shift back.
                Vector3f v = rot.transform(new Vector3f(p[k][0] - o[0], p[k][1] - o[1], p[k][2] - o[2]))
                    .add(o[0], o[1], o[2]);
                out.add(v.x); out.add(v.y); out.add(v.z);
                out.add(uvr[k][0]); out.add(uvr[k][1]);
            }
        }
    }
}
