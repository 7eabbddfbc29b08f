/*
 * Maps fixed-function GL-style calls onto the current rendering model. The matrix calls work on
 * whatever PoseStack `LegacyRender.modelPose()` returns at the time of the call. Color, blend,
 * cull, depth-mask and texture flags are written into static fields of `LegacyRender`, and the
 * line width is kept in a field here. Most other calls, including fog, lighting, alpha test,
 * texture binding and polygon offset, do nothing. Because all of this state is static and global,
 * each call affects whatever later reads `LegacyRender`.
 */
package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.FloatBuffer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shim for the standalone {@code GlStateManager} class. Matrix calls go to the
 * legacy model pose stack; flat state is stored in {@link LegacyRender}.
 */
public final class GlStateManager {
    private GlStateManager() {}

    /**
     * Package-private, with no bounds check; `glLineWidth` is its only writer here.
     */
    static float lineWidth = 1.0F;

    /**
     * Only `DestFactor` values are ever looked at, and only through the blend-function methods.
     * The source factor is passed along but ignored.
     */
    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774),
        ONE(1), ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770),
        ONE_MINUS_DST_ALPHA(773), ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771),
        ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770), SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);
        public final int factor;

        SourceFactor(int f) {
            this.factor = f;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774),
        ONE(1), ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770),
        ONE_MINUS_DST_ALPHA(773), ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771),
        ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770), SRC_COLOR(768), ZERO(0);
        public final int factor;

        DestFactor(int f) {
            this.factor = f;
        }
    }

    /**
     * `setFog` discards the mode, so `capabilityId` is never read here.
     */
    public enum FogMode {
        LINEAR(9729), EXP(2048), EXP2(2049);
        public final int capabilityId;

        FogMode(int id) {
            this.capabilityId = id;
        }
    }

    /**
     * Only `TRANSPARENT_MODEL` changes any state; `DEFAULT` and `PLAYER_SKIN` pass through both
     * profile methods untouched.
     */
    public enum Profile {
        DEFAULT, PLAYER_SKIN, TRANSPARENT_MODEL;
    }

    /**
     * The stack is looked up again on every call, so matrix calls always follow the pose that
     * `LegacyRender` holds at that moment.
     */
    private static PoseStack stack() {
        return LegacyRender.modelPose();
    }

    // ---- matrix stack ----
    public static void pushMatrix() {
        stack().pushPose();
    }

    public static void popMatrix() {
        PoseStack s = stack();
        // `isEmpty` is true when only the base pose is left. An unmatched pop is therefore ignored
        // instead of removing that base pose.
        if (!s.isEmpty()) {
            s.popPose();
        }
    }

    public static void translate(float x, float y, float z) {
        stack().translate(x, y, z);
    }

    public static void translate(double x, double y, double z) {
        stack().translate(x, y, z);
    }

    public static void scale(float x, float y, float z) {
        stack().scale(x, y, z);
    }

    public static void scale(double x, double y, double z) {
        // Doubles are narrowed to float here, while the double `translate` overload passes them
        // through unchanged.
        stack().scale((float) x, (float) y, (float) z);
    }

    /** Axis-angle rotation (degrees). */
    public static void rotate(float angle, float x, float y, float z) {
        // A zero angle returns early, so no identity rotation is built or applied.
        if (angle == 0F) {
            return;
        }
        Vector3f axis = new Vector3f(x, y, z);
        // A zero-length axis cannot be normalized (the result would be NaN), so the rotation is
        // skipped.
        if (axis.lengthSquared() == 0F) {
            return;
        }
        axis.normalize();
        // Degrees are converted to radians on the unit axis; for example, 90 becomes about 1.5708.
        stack().rotate(new Quaternionf().rotationAxis(angle * ((float) Math.PI / 180F), axis));
    }

    public static void rotate(Quaternionf q) {
        stack().rotate(q);
    }

    public static void loadIdentity() {
        // This replaces the current top pose only; entries below it on the stack keep their
        // transforms.
        stack().setIdentity();
    }

    // ---- color / flat state ----
    public static void color(float r, float g, float b, float a) {
        // Channels are stored as given, without clamping, for later reads through `LegacyRender`.
        LegacyRender.red = r;
        LegacyRender.green = g;
        LegacyRender.blue = b;
        LegacyRender.alpha = a;
    }

    public static void color(float r, float g, float b) {
        color(r, g, b, 1F);
    }

    /** Reset the color to opaque white. */
    public static void resetColor() {
        color(1F, 1F, 1F, 1F);
    }

    public static void enableBlend() {
        LegacyRender.blend = true;
    }

    public static void disableBlend() {
        LegacyRender.blend = false;
        // Clearing `additive` means that after the next `enableBlend`, blending is not additive
        // until a blend function sets it again.
        LegacyRender.additive = false;
    }

    public static void blendFunc(SourceFactor src, DestFactor dst) {
        blendFunc(src.factor, dst.factor);
    }

    /** Only an additive destination factor (ONE) is tracked. */
    public static void blendFunc(int src, int dst) {
        // Example: `(SRC_ALPHA, ONE)` gives dst 1, so additive is true; `(SRC_ALPHA,
        // ONE_MINUS_SRC_ALPHA)` gives dst 771, so it is false. `src` is ignored.
        LegacyRender.additive = dst == 1;
    }

    public static void tryBlendFuncSeparate(SourceFactor src, DestFactor dst, SourceFactor srcA,
            DestFactor dstA) {
        tryBlendFuncSeparate(src.factor, dst.factor, srcA.factor, dstA.factor);
    }

    public static void tryBlendFuncSeparate(int src, int dst, int srcA, int dstA) {
        // The separate alpha factors `srcA` and `dstA` have no effect; only the color destination
        // factor counts.
        LegacyRender.additive = dst == 1;
    }

    public static void enableBlendProfile(Profile p) {
        if (p == Profile.TRANSPARENT_MODEL) {
            // Sets alpha 0.15 with blending on. The `ONE_MINUS_SRC_ALPHA` destination also leaves
            // `additive` false.
            color(1F, 1F, 1F, 0.15F);
            enableBlend();
            blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);
        }
    }

    public static void disableBlendProfile(Profile p) {
        if (p == Profile.TRANSPARENT_MODEL) {
            disableBlend();
            // Resets to opaque white rather than restoring the color that was active before the
            // profile was enabled.
            color(1F, 1F, 1F, 1F);
        }
    }

    public static void enableCull() {
        LegacyRender.cull = true;
    }

    public static void disableCull() {
        LegacyRender.cull = false;
    }

    public static void depthMask(boolean flag) {
        LegacyRender.depthMask = flag;
    }

    /** No-op; kept for call-site compatibility. */
    public static void enableDepth() {}

    /**
     * Like `enableDepth`, this leaves depth state untouched; only `depthMask` records anything.
     */
    public static void disableDepth() {}

    public static void depthFunc(int func) {}

    public static void enableTexture2D() {
        LegacyRender.texture2D = true;
    }

    public static void disableTexture2D() {
        LegacyRender.texture2D = false;
    }

    /** No-op. */
    public static void bindTexture(int id) {}

    /**
     * Texture-unit and texture-environment calls are dropped, so only the `texture2D` flag
     * reflects texture state.
     */
    public static void setActiveTexture(int unit) {}

    public static void glTexEnvi(int a, int b, int c) {}

    public static void glTexEnv(int a, int b, FloatBuffer buf) {}

    public static void enableLighting() {}

    public static void disableLighting() {}

    public static void enableColorMaterial() {}

    public static void disableColorMaterial() {}

    // rescaleNormal / normalize / alpha-test: no-ops.
    public static void enableRescaleNormal() {}

    public static void disableRescaleNormal() {}

    public static void enableNormalize() {}

    public static void disableNormalize() {}

    public static void enableAlpha() {}

    public static void disableAlpha() {}

    public static void alphaFunc(int func, float ref) {}

    public static void shadeModel(int mode) {}

    public static void pushAttrib() {}

    public static void popAttrib() {}

    /** Outline mode is a no-op in this shim. */
    public static void enableOutlineMode(int color) {}

    public static void disableOutlineMode() {}

    /** No-op. */
    public static void glNormal3f(float x, float y, float z) {}

    // ---- fog (no-ops) ----
    public static void enableFog() {}

    public static void disableFog() {}

    public static void setFog(FogMode mode) {}

    public static void setFogDensity(float d) {}

    public static void setFogStart(float d) {}

    public static void setFogEnd(float d) {}

    public static void glLineWidth(float width) {
        // Stored as given; zero or negative widths are kept too.
        lineWidth = width;
    }

    /**
     * The polygon offset calls record nothing, including the factor and units.
     */
    public static void enablePolygonOffset() {}

    public static void disablePolygonOffset() {}

    public static void doPolygonOffset(float factor, float units) {}
}
