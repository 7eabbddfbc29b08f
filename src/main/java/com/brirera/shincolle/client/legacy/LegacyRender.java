package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Unified render session for the legacy GL-call shim. {@link #mode()} tells the
 * shim which session is open:
 *
 * <ul>
 *   <li>{@link Mode#SUBMIT} — 3D world / entity draw. Vertices append to the
 *       recording {@link MultiBufferSource}, which is flushed into the
 *       {@link SubmitNodeCollector} when the session ends.</li>
 *   <li>{@link Mode#GUI} — GUI draws. Entity draws are captured with their pose
 *       and submitted in order when the session ends.</li>
 * </ul>
 *
 * Sessions save/restore their state so they nest.
 */
@Environment(EnvType.CLIENT)
public final class LegacyRender {

    /**
     * Packed light of 0xF000F0, the maximum block and sky light.
     */
    public static final int FULL_BRIGHT = 15728880;

    // ===== mode + session handles =====

    public enum Mode { NONE, SUBMIT, GUI }

    private static Mode mode = Mode.NONE;
    private static PoseStack pose;
    private static SubmitNodeCollector collector;
    private static RecordingBuffers recorder;       // recording buffers of the SUBMIT session
    private static GuiGraphics gui;
    /** GUI entity draws collected in call order; {@link #endGui} submits them in that order. */
    private static List<GuiEntityDraw> guiEntities;
    /** Packed light of the session. */
    private static int packedLight = FULL_BRIGHT;
    /** Packed overlay coords of the session. */
    private static int packedOverlay = OverlayTexture.NO_OVERLAY;
    /** Texture bound for model draws. */
    private static Identifier texture;

    // ──── legacy GL-state shadow ────
    // Mirrors the GL state that maps onto the RenderType choice in modelRenderType.
    // Reset to the session defaults at every begin.
    /** glEnable(GL_BLEND) shadow. */
    static boolean blend;
    /** Additive blend shadow. */
    static boolean additive;
    /** glEnable(GL_CULL_FACE) shadow. */
    static boolean cull;
    /** glDepthMask shadow. */
    static boolean depthMask = true;
    /** glEnable(GL_TEXTURE_2D) shadow. */
    static boolean texture2D = true;
    /** glColor shadow; an alpha below 1 selects a translucent type. */
    static float red = 1f;
    static float green = 1f;
    static float blue = 1f;
    static float alpha = 1f;
    /** Lightmap override; negative == use the packed light. */
    static int lightOverride = -1;

    private LegacyRender() {}

    // ===== sessions (nesting-safe) =====

    private static final ArrayDeque<Object[]> STACK = new ArrayDeque<>();

    private static void save() {
        // Index order must match restore. endBuffered also reads index 3 as the parent's recorder.
        STACK.push(new Object[]{mode, pose, collector, recorder, gui, guiEntities,
                packedLight, packedOverlay, texture,
                blend, additive, cull, depthMask, texture2D, red, green, blue, alpha,
                lightOverride});
    }

    private static void restore() {
        Object[] o = STACK.pop();
        mode = (Mode) o[0];
        pose = (PoseStack) o[1];
        collector = (SubmitNodeCollector) o[2];
        recorder = (RecordingBuffers) o[3];
        gui = (GuiGraphics) o[4];
        guiEntities = (List<GuiEntityDraw>) o[5];
        packedLight = (int) o[6];
        packedOverlay = (int) o[7];
        texture = (Identifier) o[8];
        blend = (boolean) o[9];
        additive = (boolean) o[10];
        cull = (boolean) o[11];
        depthMask = (boolean) o[12];
        texture2D = (boolean) o[13];
        red = (float) o[14];
        green = (float) o[15];
        blue = (float) o[16];
        alpha = (float) o[17];
        lightOverride = (int) o[18];
    }

    /** Session-default GL shadow, set at every begin so no state carries past its session. */
    private static void resetState() {
        blend = false;
        additive = false;
        cull = false;
        depthMask = true;
        texture2D = true;
        alpha = 1f;
        blue = 1f;
        green = 1f;
        red = 1f;
        lightOverride = -1;
    }

    /** Open a 3D SUBMIT session (entity/world draw); returns its recording buffers. */
    public static MultiBufferSource beginSubmit(PoseStack poseStack, SubmitNodeCollector nodes,
                                                int light, int overlay, Identifier tex) {
        // Save comes first, before anything is overwritten. resetState runs last so the GL shadow
        // starts from the defaults.
        save();
        mode = Mode.SUBMIT;
        pose = poseStack;
        collector = nodes;
        // Each SUBMIT session gets a fresh recorder, and endSubmit flushes it into this session's
        // collector.
        recorder = new RecordingBuffers();
        gui = null;
        guiEntities = null;
        packedLight = light;
        packedOverlay = overlay;
        texture = tex;
        resetState();
        return recorder;
    }

    /** Set the outline color on the session's recorded geometry. */
    public static void outline(int color) {
        // Ignored when no session recorder is open.
        if (recorder != null) recorder.outlineColor = color;
    }

    /** The older pipeline's buffers as a collector: each flushed mesh is replayed into its type's buffer. */
    public static SubmitNodeCollector collector(net.minecraft.client.renderer.MultiBufferSource buffers) {
        return new SubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack p, RenderType type, CustomGeometryRenderer r) {
                r.render(p.last(), buffers.getBuffer(type));
            }
        };
    }

    /** Flush the session's recording into the collector and close the session. */
    public static void endSubmit() {
        // restore runs in finally, so a failing flush still closes the session.
        try {
            if (recorder != null) recorder.flush(collector);
        } finally {
            restore();
        }
    }

    /**
     * Open a nested SUBMIT session that records into the given buffers when they are
     * {@link RecordingBuffers}, else into the enclosing session's recorder, else a new one.
     */
    public static void beginBuffered(PoseStack poseStack, MultiBufferSource source,
                                     int light, int overlay, Identifier tex) {
        // Read before save, because the new session keeps the outer collector and may reuse the
        // outer recorder.
        RecordingBuffers outer = recorder;
        SubmitNodeCollector nodes = collector;
        save();
        mode = Mode.SUBMIT;
        pose = poseStack;
        collector = nodes;
        recorder = source instanceof RecordingBuffers r ? r : outer != null ? outer : new RecordingBuffers();
        gui = null;
        guiEntities = null;
        packedLight = light;
        packedOverlay = overlay;
        texture = tex;
        resetState();
    }

    /** Close a buffered session; its recorder is flushed only if the parent session does not share it. */
    public static void endBuffered() {
        RecordingBuffers own = recorder;
        Object[] parent = STACK.peek();
        // When the parent holds the same recorder, the parent's end flushes it instead.
        boolean shared = parent != null && parent[3] == own;
        // Without a collector, nothing is flushed.
        if (!shared && own != null && collector != null) {
            own.flush(collector);
        }
        restore();
    }

    /** Packed light, or the override when one is set. */
    public static int light() { return lightOverride >= 0 ? lightOverride : packedLight; }

    /** Packed overlay coords. */
    public static int overlay() { return packedOverlay; }

    /** The session's packed light, ignoring the override. */
    public static int baseLight() { return packedLight; }

    /** Set the packed light and clear the override. */
    public static void setLight(int light) {
        packedLight = light;
        // Setting light clears any override, so light() returns this value.
        lightOverride = -1;
    }

    /** Set the packed overlay coords. */
    public static void setOverlay(int overlay) {
        packedOverlay = overlay;
    }

    /** Set the texture for subsequent model draws. */
    public static void bindTexture(Identifier tex) {
        texture = tex;
    }

    // ──── GUI sessions ────

    /** A GUI entity draw captured with the pose matrix at call time. */
    public record GuiEntityDraw(EntityRenderState state, Matrix4f matrix) {}

    /** Open a GUI session on the given graphics. */
    public static void beginGui(GuiGraphics graphics) {
        save();
        mode = Mode.GUI;
        gui = graphics;
        // A GUI session has no collector or recorder, so model draws in it go to DROP and
        // submitItem does nothing. The texture stays as the enclosing session left it.
        pose = new PoseStack();
        collector = null;
        recorder = null;
        guiEntities = new ArrayList<>();
        packedLight = FULL_BRIGHT;
        packedOverlay = OverlayTexture.NO_OVERLAY;
        resetState();
    }

    /** Submit the captured GUI entity draws in order, then close the session. */
    public static void endGui() {
        try {
            // Nothing is submitted when no entity was captured.
            if (gui != null && guiEntities != null && !guiEntities.isEmpty()) {
                LegacyGuiEntityRenderer.submit(gui, new ArrayList<>(guiEntities));
            }
        } finally {
            restore();
        }
    }

    // ===== accessors =====

    public static Mode mode() { return mode; }

    public static PoseStack pose() { return pose; }

    public static SubmitNodeCollector collector() { return collector; }

    /** The recording buffer source for the current instance (SUBMIT). */
    public static MultiBufferSource buffers() { return recorder; }

    public static GuiGraphics gui() { return gui; }

    /** Capture an entity draw into the current GUI session at the pose-stack's CURRENT matrices. */
    public static void addGuiEntity(EntityRenderState state) {
        if (guiEntities != null && pose != null) {
            // The matrix is copied, so later push or pop on the shared pose does not move the
            // captured draw. Outside a GUI session the call is ignored.
            guiEntities.add(new GuiEntityDraw(state, new Matrix4f(pose.last().pose())));
        }
    }

    /** The texture bound for model draws. */
    public static Identifier texture() { return texture; }

    // ===== item path =====

    /**
     * Submit an {@link ItemStack} through the vanilla item model pipeline.
     * Does nothing without a collector or for an empty stack.
     */
    public static void submitItem(LivingEntity owner, ItemStack stack,
                                  ItemDisplayContext context, PoseStack pose, int light) {
        // A null or empty stack, or a session without a collector, draws nothing.
        if (collector == null || stack == null || stack.isEmpty()) return;
        ItemStackRenderState state = new ItemStackRenderState();
        ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
        if (owner != null) {
            resolver.updateForLiving(state, stack, context, owner);
        } else {
            // Without an owner, the item is resolved with no level, no entity and seed 0.
            resolver.updateForTopItem(state, stack, context, null, null, 0);
        }
        state.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
    }

    /**
     * RenderType for model draws, chosen from the GL-state shadow: additive blending
     * uses {@code eyes}, blending or an alpha below 1 uses a translucent type, anything
     * else a cutout type; {@code cull} picks the culling variants.
     */
    public static RenderType modelRenderType() {
        Identifier tex = texture != null ? texture : MissingTextureAtlasSprite.getLocation();
        // Additive is checked first and takes precedence over blend and alpha.
        if (additive) return RenderTypes.eyes(tex);
        if (blend || alpha < 1.0f) return cull ? RenderTypes.entityTranslucentCull(tex) : RenderTypes.entityTranslucent(tex);
        return cull ? RenderTypes.entityCutoutCull(tex) : RenderTypes.entityCutout(tex);
    }

    /** Throwaway recorder used when no session is open. */
    private static final RecordingBuffers DROP = new RecordingBuffers();

    public static VertexConsumer modelBuffer() {
        if (recorder == null) {
            // Outside a session, vertices go to DROP, which is flushed with a null collector
            // before each hand-out.
            DROP.flush(null);
            return DROP.getBuffer(modelRenderType());
        }
        return recorder.getBuffer(modelRenderType());
    }

    /** The current pose, or a fresh one when none is set. */
    public static PoseStack modelPose() {
        // The created stack becomes the current pose, so later calls share it until a session
        // restore replaces it.
        if (pose == null) pose = new PoseStack();
        return pose;
    }
}
