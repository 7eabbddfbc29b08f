/*
 * Builds vertex lists for the cruiser skill effects from plain float state, with no rendering
 * calls. It has three independent simulations: Gradient (rings expanding from a point), Line
 * (streaks along a direction, made by lines()) and Inward (random beams shrinking toward the
 * origin). Each one is advanced by a tick method that increments age and returns true once the
 * pre-increment age passes its limit (80, 50 or 40). Its vertices method then reads the current
 * state. Gradient and Line emit every quad twice with opposite winding, while Inward emits each
 * beam quad once.
 */
package com.brirera.shincolle.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry builders for the cruiser skill effects. Uses no client classes;
 * the renderer consumes the produced vertices.
 */
public final class CruiserSkillVisuals {

    private CruiserSkillVisuals() {}

    /**
     * lines() accepts only the three dash and final constants; CHARGE and AURA make it throw.
     */
    public enum Effect { CHARGE, AURA, TENRYUU_DASH, TATSUTA_DASH, TATSUTA_FINAL }

    /** Textured vertex in local space. */
    public record Vertex(Vec3 position, float u, float v, float alpha) {}

    private static void add(List<Vertex> out, float x, float y, float z, float u, float v, float a) {
        out.add(new Vertex(new Vec3(x, y, z), u, v, a));
    }

    /** 20-slot ring buffer of expanding, fading rings. */
    public static final class Gradient {
        /**
         * Each slot holds the current radius, the previous-tick radius (used for partial-tick
         * interpolation), the alpha and the ticks lived. Unused slots keep alpha 0, so vertices
         * skips them.
         */
        public final float[][] rings = new float[20][4]; // r, r0, alpha, life
        public final float scale, speed, fade, heightFade, slope;
        public final boolean aura;
        /**
         * Next slot to overwrite; it wraps, so a 21st ring replaces the oldest.
         */
        private int cursor;
        public int age;

        /**
         * Aura variants spread wider and faster and fade quicker, and yura only matters when aura
         * is set. Example: length 2 as an aura without yura gives scale 3.0, speed 0.4 and slope
         * 1.6; as a non-aura it gives scale 2.4, speed 0.08 and slope 1.5.
         */
        public Gradient(float length, boolean aura, boolean yura) {
            this.aura = aura;
            scale = length * (aura ? (yura ? 1.3f : 1.5f) : 1.2f);
            speed = aura ? (yura ? 0.3f : 0.4f) : 0.08f;
            fade = aura ? 0.7f : 0.85f;
            heightFade = aura ? 40 : 20;
            slope = aura ? (yura ? 1.5f : 1.6f) : 1.5f;
        }

        public boolean tick() {
            boolean dead = age++ > 80;
            // An aura spawns its single ring on the first tick. Other modes spawn a ring at ages
            // 8, 16, 24, 32 and 40, which makes five rings.
            if (aura ? age == 1 : age <= 40 && age % 8 == 0) {
                rings[cursor] = new float[] { 0, 0, aura ? 0.8f : 0.7f, 0 };
                // For auras the starting alpha is then reset from slope: a yura aura (slope 1.5)
                // starts at 1, and a plain aura (slope 1.6) starts at 0.8.
                if (aura) rings[cursor][2] = slope == 1.5f ? 1 : 0.8f;
                cursor = (cursor + 1) % rings.length;
            }
            // Auras advance only slot 0, which is their one ring; other modes advance all 20
            // slots, and empty ones keep alpha 0.
            for (int i = 0; i < (aura ? 1 : rings.length); i++) {
                float[] s = rings[i];
                s[1] = s[0];
                s[0] += speed;
                s[3]++;
                // Alpha decays only on even ages. A non-aura ring starting at 0.7 therefore needs
                // 17 decays (0.7 × 0.85^17 ≈ 0.046) to fall below the 0.05 draw cutoff.
                if ((age & 1) == 0) s[2] *= fade;
            }
            return dead;
        }

        /**
         * Each visible ring becomes four flared walls: the bottom edge sits at radius r on y=0 and
         * the top edge at r*slope at height h. r interpolates from the previous to the current
         * radius by partial. h shrinks linearly with ring life down to a floor of 10% of scale;
         * for example, life 10 with heightFade 20 gives h = scale*0.5.
         */
        public List<Vertex> vertices(float partial) {
            List<Vertex> out = new ArrayList<>();
            for (float[] s : rings) {
                if (s[2] < 0.05f) continue;
                float r = s[1] + (s[0] - s[1]) * partial;
                float h = scale * Math.max(0.1f, (heightFade - s[3]) / heightFade);
                float[][] p = {{r, r}, {-r, r}, {-r, -r}, {r, -r}};
                for (int i = 0; i < 4; i++) {
                    int j = (i + 1) % 4;
                    float u0 = i % 2, u1 = j % 2;
                    Vertex[] face = {
                        new Vertex(new Vec3(p[i][0], 0, p[i][1]), u0, 1, s[2]),
                        new Vertex(new Vec3(p[i][0] * slope, h, p[i][1] * slope), u0, 0, s[2]),
                        new Vertex(new Vec3(p[j][0] * slope, h, p[j][1] * slope), u1, 0, s[2]),
                        new Vertex(new Vec3(p[j][0], 0, p[j][1]), u1, 1, s[2]),
                    };
                    out.addAll(List.of(face));
                    // The same four vertices are added again in reverse order, giving the wall a
                    // second face with opposite winding.
                    for (int k = 3; k >= 0; k--) out.add(face[k]);
                }
            }
            return out;
        }
    }

    /** Shrinking streak drawn as three crossed quads along the dash direction. */
    public static final class Line {
        /**
         * height, backward and alpha change each tick while forward stays fixed, so the streak's
         * tail pulls in toward its front tip.
         */
        public float height, backward, alpha;
        public final float forward;
        public final Vec3 color, direction;
        public int age;

        public Line(float height, float forward, float backward, Vec3 color, float alpha, Vec3 direction) {
            this.height = height;
            this.forward = forward;
            this.backward = backward;
            this.color = color;
            this.alpha = alpha;
            this.direction = direction;
        }

        /**
         * Each tick keeps 88% of the height, 85% of the tail length and 90% of the alpha; an alpha
         * of 1 falls to about 0.35 after 10 ticks.
         */
        public boolean tick() {
            boolean dead = age++ > 50;
            height *= 0.88f;
            backward *= 0.85f;
            alpha *= 0.9f;
            return dead;
        }

        public List<Vertex> vertices() {
            // The front point f and the back point b lie along direction at +forward and
            // -backward. Each plane offset is the height vector turned 90° within one axis plane,
            // which makes it perpendicular to direction. For a straight-down direction one offset
            // is zero, so that quad collapses.
            Vec3 h = direction.scale(height), f = direction.scale(forward),
                    b = direction.scale(-backward);
            Vec3[] planes = {
                new Vec3(0, -h.z, h.y), new Vec3(-h.z, 0, h.x),
                new Vec3(-h.y, h.x, 0),
            };
            // The capacity of 24 covers three quads with eight vertices each (both windings).
            List<Vertex> out = new ArrayList<>(24);
            for (Vec3 p : planes) {
                Vertex[] quad = {
                    new Vertex(f.add(p), 1, 1, alpha),
                    new Vertex(f.subtract(p), 1, 0, alpha),
                    new Vertex(b.subtract(p), 0, 0, alpha),
                    new Vertex(b.add(p), 0, 1, alpha),
                };
                out.addAll(List.of(quad));
                for (int i = 3; i >= 0; i--) out.add(quad[i]);
            }
            return out;
        }
    }

    /**
     * Returns three nested streaks that share one direction, ordered from the widest and dimmest
     * to a thin white core at alpha 1.
     */
    public static List<Line> lines(Effect e, Vec3 down) {
        return switch (e) {
            case TENRYUU_DASH -> List.of(
                new Line(2.5f, 8, 22, new Vec3(1, 1, 0.4), 0.8f, down),
                new Line(1.0f, 8, 20, new Vec3(1, 1, 0.7), 0.9f, down),
                new Line(0.8f, 7, 18, new Vec3(1, 1, 1), 1, down));
            case TATSUTA_DASH -> List.of(
                new Line(0.6f, 7, 7, new Vec3(1, 0.6, 1), 0.3f, down),
                new Line(0.3f, 4, 4, new Vec3(1, 0.8, 1), 0.8f, down),
                new Line(0.2f, 3, 3, new Vec3(1, 1, 1), 1, down));
            case TATSUTA_FINAL -> List.of(
                new Line(2.4f, 8, 22, new Vec3(1, 0, 0), 0.4f, down),
                new Line(0.24f, 8, 20, new Vec3(1, 0, 1), 0.85f, down),
                new Line(0.2f, 7, 18, new Vec3(1, 1, 1), 1, down));
            default -> throw new IllegalArgumentException("Not a line effect");
        };
    }

    /** Beams seeded at random angles around the centre and shrunk toward it each tick. */
    public static final class Inward {
        public final float[][] beams;
        private final float scale, radius;
        private int cursor;
        public int age;

        public Inward(float radiusScale, int mode) {
            // mode is clamped to 0..2, giving 75, 50 or 25 beam slots.
            beams = new float[(3 - Math.max(0, Math.min(2, mode))) * 25][2];
            scale = radiusScale * 1.2f;
            radius = radiusScale * 0.75f;
        }

        public boolean tick(int mode, RandomSource random) {
            boolean dead = age++ > 40;
            if (age <= 30) {
                // Up to age 30 this writes (3 - clamped mode)*3 beams per tick (9, 6 or 3) into
                // the ring buffer. Each beam is the point (rz, rx), with both values in [radius,
                // 2*radius), rotated by a random angle; the degrees are converted to radians by
                // π/180.
                for (int i = 0; i < (3 - Math.max(0, Math.min(2, mode))) * 3; i++) {
                    float rz = radius * (random.nextFloat() + 1), rx = radius * (random.nextFloat() + 1);
                    float r = random.nextFloat() * 360 * 0.017453292f;
                    float z = Mth.cos(r), x = Mth.sin(r);
                    beams[cursor] = new float[] { rz * z + rx * x, rx * z - rz * x };
                    cursor = (cursor + 1) % beams.length;
                }
            }
            // Every slot shrinks to 80% each tick. Through clamp, spawned beams settle at ±0.001
            // instead of reaching zero, while slots never written stay exactly 0 and are skipped
            // when drawing.
            for (float[] b : beams) {
                b[0] = clamp(b[0] * 0.8f);
                b[1] = clamp(b[1] * 0.8f);
            }
            return dead;
        }

        private static float clamp(float x) {
            if (x > 0 && x < 0.001f) return 0.001f;
            if (x < 0 && x > -0.001f) return -0.001f;
            return x;
        }

        /**
         * Each beam is a single quad from its point b to b scaled by scale, widened by 3% along
         * the perpendicular (-b1, b0). The third coordinate gets a fresh random jitter below 0.1
         * on each call, and alpha is always 1.
         */
        public List<Vertex> vertices(RandomSource random) {
            List<Vertex> out = new ArrayList<>();
            for (float[] b : beams) {
                if (b[0] == 0 && b[1] == 0) continue;
                float y = random.nextFloat() * 0.1f;
                add(out, scale * b[0] - b[1] * 0.03f, scale * b[1] + b[0] * 0.03f, y, 1, 1, 1);
                add(out, scale * b[0], scale * b[1], y, 1, 0, 1);
                add(out, b[0], b[1], y, 0, 0, 1);
                add(out, b[0] - b[1] * 0.03f, b[1] + b[0] * 0.03f, y, 0, 1, 1);
            }
            return out;
        }
    }
}
