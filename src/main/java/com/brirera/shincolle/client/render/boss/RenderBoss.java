package com.brirera.shincolle.client.render.boss;

import com.brirera.shincolle.client.bbmodel.BBModel;
import com.brirera.shincolle.client.bbmodel.BBModels;
import com.brirera.shincolle.client.legacy.LegacyEntityRenderer;
import com.brirera.shincolle.client.legacy.LegacyRenderState;
import com.brirera.shincolle.client.legacy.MultiBufferSource;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.utility.FactionHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders every {@link EntityBoss} from a Blockbench model under
 * {@code shincolle/bbmodel/...}, animated by the data-driven system:
 *
 * <ul>
 *   <li>locomotion is driven by the entity's {@code walkAnimation}: keyframed
 *       {@code walk} clips ({@code Gait.ANIM}) or procedural
 *       biped/quad gaits keyed on the leg bones</li>
 *   <li>{@code idle} and {@code blink} always play; the shared attack/hurt
 *       overlays and the look-at come from the existing entity clocks</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class RenderBoss<T extends EntityBoss> extends LegacyEntityRenderer<T> {

    public enum Gait { ANIM, BIPED, QUAD }

    /**
     * Everything a boss needs to render, as one value.
     */
    public record Look(Identifier model, float shadow, Gait gait,
                       /** [fl,fr,rl,rr, foreArmL,foreArmR, lowLegL,lowLegR] for quads */
                       String[] legs, String head, String special, String extraLoop, String death) {

        /**
         * @param legs BIPED {thighL,thighR, kneeL,kneeR, footL,footR}; QUAD 8 bones as above
         * @param head head bone pitched on look-at, or null
         * @param special clip played on the special event channel, or null
         * @param extraLoop extra always-on loop (e.g. background motion), or null
         * @param death death clip name override, or null for the procedural topple
         */
        public static Look of(String model, float shadow, Gait gait,
                              String head, String... legs) {
            return new Look(Identifier.fromNamespaceAndPath("shincolle", "bbmodel/" + model + ".json"),
                    shadow, gait, legs, head, null, null, null);
        }

        public Look special(String anim) {
            return new Look(model, shadow, gait, legs, head, anim, extraLoop, death);
        }

        public Look extraLoop(String anim) {
            return new Look(model, shadow, gait, legs, head, special, anim, death);
        }

        public Look death(String anim) {
            return new Look(model, shadow, gait, legs, head, special, extraLoop, anim);
        }
    }

    private final Look look;
    private BBModel.Pose pose;

    public RenderBoss(EntityRendererProvider.Context ctx, Look look) {
        super(ctx);
        this.look = look;
    }

    @Override
    protected float getShadowRadius(LegacyRenderState state) {
        return look.shadow;
    }

    @Override
    public void render(T e, float yaw, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        BBModel m = BBModels.get(look.model);
        if (m != null) {
            // The pose is cached per renderer and rebuilt only when the model's bone count
            // changes, for example after the model is reloaded.
            if (pose == null || pose.rx.length != m.bones.length) pose = m.newPose();
            BBModel.Pose p = pose;
            // Every later step adds onto the pose, so without this reset the previous frame's
            // offsets would pile up.
            p.reset();
            float age = e.tickCount + partial;
            boolean dormant = e.isDormant();

            // always-on ambience; dormant hides emotes so the boss stays a sleepy statue
            if (!dormant) {
                m.apply("idle", age / 20f, 1, p);
                if (look.extraLoop != null) m.apply(look.extraLoop, age / 20f, 1, p);
                // Event slots are 0 attack, 1 special, 2 summon emerge and 3 hurt; a slot plays
                // only once its clock has started.
                moment(m, p, "attack", age - e.eventStart[0]);
                if (look.special != null)
                    moment(m, p, look.special, age - e.eventStart[1]);
                moment(m, p, "hurt", age - e.eventStart[3]);

                // sporadic blink; phase-shuffled per id so not in unison
                float blink = (age + e.getId() * 37) % 90f;
                m.apply("blink", blink / 20f, 1, p);
            }

            walk(m, p, e, partial);
            look(m, p, e, partial, dormant);

            // summon emerge: rise out of the floor over the first half second of the clock
            float st = (age - e.eventStart[2]) / 20f;
            // Falls back to bone 1 when there is no "body" bone, or bone 0 for a one-bone model.
            int body = m.index.getOrDefault("body", m.bones.length > 1 ? 1 : 0);
            // This is a sine dip over 10 ticks: at st = 0.25 s the body sits 4 units low, and at 0
            // and 0.5 s it is at rest.
            if (st >= 0 && st < 0.5f) p.py[body] -= Mth.sin(st / 0.5f * (float) Math.PI) * 4f;

            // death: override clip by registered name, else the procedural topple
            if (e.deathTime > 0 && look.death != null)
                m.apply(look.death, (e.deathTime + partial) / 20f, 1, p);

            ps.pushPose();
            float body0 = state != null ? state.bodyRot : Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
            // The sign of front() picks which way the model faces; the topple and head pitch use
            // the same sign.
            ps.rotate(Axis.YP.rotationDegrees(e.front() > 0 ? -body0 : 180.0F - body0));
            if (e.deathTime > 0 && look.death == null) {
                // topple over and sink, ~2s
                float d = Math.min(1.0F, (e.deathTime + partial) / 40.0F);
                ps.rotate(Axis.XP.rotationDegrees(d * 18.0F * e.front()));
                ps.translate(0.0F, -d * 0.4F, 0.0F);
            }
            float s = e.modelScale();
            ps.scale(s, s, s);
            // dormant tint: faction 1 dozes grey, the others doze violet
            float r = 1f, g = 1f, b = 1f;
            if (dormant) {
                if (e.faction() == FactionHelper.KANMUSU) {
                    r = 0.90f; g = 0.90f; b = 0.90f;
                } else {
                    r = 0.84f; g = 0.74f; b = 0.92f;
                }
            }
            // The overlay flag tints the model red while the boss is hurt or dying.
            m.render(ps, buffers, light, OverlayTexture.pack(0.0F,
                    e.hurtTime > 0 || e.deathTime > 0), p, r, g, b, 1f, !dormant);
            ps.popPose();
        }

        // Beams are drawn after popPose, so their vectors are relative to the entity, unrotated
        // and unscaled.
        if (e.beamState() > 0) rays(e, ps, buffers, partial);
    }

    // beam colours per style
    private static final float[][] RAY = {
            {1.00f, 0.22f, 0.12f}, {0.35f, 0.90f, 1.00f},
            {0.78f, 0.42f, 1.00f}, {0.45f, 1.00f, 0.30f}};
    private static final float SWING = 0.42F;
    private static final float KNEE = 0.8F;
    private static final float BOB = 2.6F;
    private static final float ROLL = 0.035F;
    private static final float ARMS = 0.16F;

    /** Beam attack: an additive glowing prism from each muzzle to the lock-on endpoint. */
    private void rays(T e, PoseStack ps, MultiBufferSource buffers, float partial) {
        VertexConsumer vc = buffers.getBuffer(RenderTypes.lightning());
        Vec3 at = new Vec3(Mth.lerp(partial, e.xo, e.getX()),
                Mth.lerp(partial, e.yo, e.getY()), Mth.lerp(partial, e.zo, e.getZ()));
        Vec3 end = e.beamEnd().subtract(at);
        // Out-of-range styles are clamped to the nearest colour, so -1 gives red and 9 gives
        // green.
        float[] c = RAY[Math.max(0, Math.min(RAY.length - 1, e.beamStyle()))];
        float time = e.tickCount + partial;
        Matrix4f m = ps.last().pose();
        for (double[] src : e.beamSources()) {
            Vec3 from = e.modelPoint(src[0], src[1], src[2]).subtract(e.position());
            if (e.beamState() == 1) {
                // charge-up: a faint, flickering build laser so the shot is telegraphed
                float flick = 0.45f + 0.25f * Mth.sin(time * 1.7f);
                prism(vc, m, from, end, 0.035f, c[0], c[1], c[2], flick);
            } else {
                float pulse = 1f + 0.15f * Mth.sin(time * 2.3f);
                prism(vc, m, from, end, 0.42f * pulse, c[0], c[1], c[2], 0.32f);
                // The core is each channel moved halfway to white: red (1.00, 0.22, 0.12) becomes
                // (1.00, 0.61, 0.56).
                prism(vc, m, from, end, 0.20f * pulse,
                        c[0] * 0.5f + 0.5f, c[1] * 0.5f + 0.5f, c[2] * 0.5f + 0.5f, 0.85f);
            }
        }
    }

    /** Four-sided prism from a to b, with faces wound both ways. */
    private static void prism(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b,
                              float w, float r, float g, float bl, float alpha) {
        Vec3 d = b.subtract(a);
        // Beams shorter than 0.01 are skipped, since a zero vector cannot be normalised.
        if (d.lengthSqr() < 1e-4) return;
        d = d.normalize();
        // The helper axis must not be near-parallel to d, or the cross product collapses.
        Vec3 up = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = d.cross(up).normalize().scale(w);
        // u and v are perpendicular to d and to each other, so the corners ±u±v form a square
        // cross-section.
        Vec3 v = d.cross(u).normalize().scale(w);
        Vec3[] k = {u.add(v), u.subtract(v), u.scale(-1).subtract(v), v.subtract(u)};
        for (int i = 0; i < 4; i++) {
            Vec3 p0 = k[i], p1 = k[(i + 1) % 4];
            quad(vc, m, a.add(p0), a.add(p1), b.add(p1), b.add(p0), r, g, bl, alpha);
            // The reverse winding keeps every face visible from both sides.
            quad(vc, m, a.add(p0), b.add(p0), b.add(p1), a.add(p1), r, g, bl, alpha);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             float r, float g, float b, float alpha) {
        vc.addVertex(m, (float) p0.x, (float) p0.y, (float) p0.z).setColor(r, g, b, alpha);
        vc.addVertex(m, (float) p1.x, (float) p1.y, (float) p1.z).setColor(r, g, b, alpha);
        vc.addVertex(m, (float) p2.x, (float) p2.y, (float) p2.z).setColor(r, g, b, alpha);
        vc.addVertex(m, (float) p3.x, (float) p3.y, (float) p3.z).setColor(r, g, b, alpha);
    }

    @Override
    public boolean shouldRender(T e, Frustum f, double x, double y, double z) {
        if (super.shouldRender(e, f, x, y, z)) return true;
        // beams can reach far outside the hitbox
        return e.beamState() > 0
                && f.isVisible(new AABB(e.position(), e.beamEnd()).inflate(1.0));
    }

    private void moment(BBModel m, BBModel.Pose p, String anim, float ticks) {
        if (ticks >= 0) m.apply(anim, ticks / 20f, 1, p);
    }

    private void walk(BBModel m, BBModel.Pose p, T e, float partial) {
        float pos = e.walkAnimation.position(partial);
        // Speed is amplified by 1.6 and capped at 1, which is reached from speed 0.625.
        float sp = Math.min(1.0F, e.walkAnimation.speed(partial) * 1.6F);
        // dormant bosses stay statues
        if (e.isDormant()) return;
        String[] l = look.legs;

        // Biped runs before the speed cutoff so that turning in place can still step.
        if (look.gait == Gait.BIPED) {
            biped(m, p, e, partial, pos, sp, l);
            return;
        }

        if (sp < 0.01F) return;
        switch (look.gait) {
            case ANIM -> m.apply("walk", pos * 0.09F, sp, p);
            case QUAD -> {
                // quadruped stride: leg pairs in opposite phase, lower joints follow
                float a = Mth.cos(pos * 0.5F) * 0.45F * sp;
                rx(m, p, l[0], a); rx(m, p, l[1], a);
                rx(m, p, l[2], -a); rx(m, p, l[3], -a);
                // Forearms bend only while the front legs swing back (a < 0), and lower legs only
                // while the rear legs do, at 0.8 of the swing.
                rx(m, p, l[4], Math.max(0, -a) * 0.8F); rx(m, p, l[5], Math.max(0, -a) * 0.8F);
                rx(m, p, l[6], Math.max(0, a) * 0.8F); rx(m, p, l[7], Math.max(0, a) * 0.8F);
                int body = m.bone("body");
                // abs(sin) bobs twice per stride cycle.
                if (body >= 0) p.py[body] += Math.abs(Mth.sin(pos * 0.5F)) * 1.0F * sp;
            }
            default -> {}
        }
    }

    /**
     * Bipedal locomotion whose stride frequency is derived from the thigh
     * length and model scale, so one formula serves small and huge bosses.
     */
    private void biped(BBModel m, BBModel.Pose p, T e, float partial,
                       float pos, float sp, String[] l) {
        int thigh = m.bone(l[0]);
        float scale = e.modelScale();
        // Leg length is the thigh pivot height times the scale, with a floor of 0.5, or 1.5 when
        // there is no thigh bone.
        float leg = thigh >= 0 ? Math.max(0.5f, m.bones[thigh].py * scale) : 1.5f;
        // Longer legs give a slower phase: leg 1.5 gives π / (8 · 1.5 · 0.408) ≈ 0.64 rad per unit
        // of walk position.
        float f = (float) Math.PI / (8.0f * leg * Mth.sin(0.42f));
        // The amplitude saturates once sp reaches 0.5.
        float amp = Math.min(1.0F, sp * 2.0F);
        float phase = pos * f;

        // turn-in-place: step the feet while the body swerves, even without walking speed
        float turn = Math.abs(Mth.wrapDegrees(e.yBodyRot - e.yBodyRotO));
        // A turn of 6° per tick gives amp 0.5, capped to 0.45, and phase then runs on time at 0.32
        // rad per tick.
        if (amp < 0.30F && turn > 1.5F) {
            amp = Math.max(amp, Math.min(0.45F, turn / 12.0F));
            phase = (e.tickCount + partial) * 0.32F;
        }
        if (amp < 0.01F) return;

        int body = m.bone("body");
        for (int k = 0; k < 2; k++) {
            // The second leg is offset by π so the legs alternate.
            float ph = phase + k * (float) Math.PI;
            float th = 0.42f * Mth.cos(ph) * amp;
            // The knee bends only in the lifted half of the cycle (sin > 0), on top of a constant
            // 0.06 flex.
            float kn = (0.8f * (float) Math.pow(Math.max(0, Mth.sin(ph)), 1.2) + 0.06f) * amp;
            // The foot cancels the thigh and knee so the sole stays level, and tips further down
            // while lifted.
            float ft = -(th + kn) - (Mth.sin(ph) > 0 ? 0.18f * Mth.sin(ph) * amp : 0);
            rx(m, p, l[k], th);
            rx(m, p, l[2 + k], kn);
            rx(m, p, l[4 + k], ft);
        }
        if (body >= 0) {
            // cos(2 · phase) bobs once per step, twice per cycle.
            p.py[body] += -1.3f * Mth.cos(2 * phase) * amp;              // bob
            p.rz[body] += -0.035f * Mth.sin(phase) * amp;                // roll
        }
        // arms counter-swing the legs
        int ua = m.bone("upper_arm_left"), ub = m.bone("upper_arm_right");
        if (ua >= 0) p.rx[ua] += -0.16f * Mth.cos(phase) * amp;
        if (ub >= 0) p.rx[ub] += 0.16f * Mth.cos(phase) * amp;
    }

    private void rx(BBModel m, BBModel.Pose p, String bone, float a) {
        int i = m.bone(bone);
        // Bone names missing from the model are skipped silently.
        if (i >= 0) p.rx[i] += a;
    }

    private void look(BBModel m, BBModel.Pose p, T e, float partial, boolean dormant) {
        if (look.head == null) return;
        int head = m.bone(look.head);
        if (head < 0) return;
        if (dormant) {
            // asleep: drop the chin onto the chest instead of staring ahead
            p.rx[head] += 0.3f * e.front();
            return;
        }
        // head yaw relative to the body: from the render state when available,
        // else lerped from the entity
        float rel = state != null ? state.yRot
                : Mth.wrapDegrees(Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot)
                - Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot));
        // Head yaw is limited to ±35° from the body.
        rel = Mth.clamp(rel, -35, 35);      // neck goes no further
        p.ry[head] -= rel * Mth.DEG_TO_RAD;
        // look up/down: clamped pitch, partly applied to the head
        float pitch = state != null ? state.xRot : Mth.lerp(partial, e.xRotO, e.getXRot());
        // Pitch is clamped to ±25°, then scaled by 60%, so the head tilts at most 15°.
        p.rx[head] += Mth.clamp(pitch, -25, 25) * Mth.DEG_TO_RAD * 0.6f * e.front();
    }

    @Override
    public Identifier getTextureLocation(T e) {
        BBModel m = BBModels.get(look.model);
        // textures[0] requires the model to declare at least one texture; the white texture is
        // used only while the model is absent.
        return m != null ? m.textures[0]
                : Identifier.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    }
}
