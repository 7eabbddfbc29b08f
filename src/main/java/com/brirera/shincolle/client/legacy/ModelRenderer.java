/*
 * Builds a tree of parts in which each part carries its own pose and at most one box, then draws
 * it recursively into the pose stack and vertex buffer that LegacyRender holds open. A part's
 * transform is pushed before its box and children are drawn and popped after, so children inherit
 * every parent transform. Colour, light and overlay for each vertex come from LegacyRender's
 * shared state at draw time, so a caller must set that state before calling render.
 */
package com.brirera.shincolle.client.legacy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One legacy model part: a pivot, angles, one box and child parts, drawn into the open
 * {@link LegacyRender} session. {@link #renderPass} 1 skips glow parts, 2 draws only glow parts,
 * 0 draws every part.
 */
@Environment(EnvType.CLIENT)
public class ModelRenderer {

    /**
     * Static, so one value filters every part in every model until it is changed.
     */
    public static int renderPass;

    public float rotationPointX, rotationPointY, rotationPointZ;
    public float rotateAngleX, rotateAngleY, rotateAngleZ;
    public float offsetX, offsetY, offsetZ;
    public float scaleX = 1F, scaleY = 1F, scaleZ = 1F;
    public boolean isHidden, mirror, glow;

    private final ModelBase base;
    /**
     * Top-left texel of the box's unfolded texture area.
     */
    private final int u, v;
    /** x, y, z, w, h, d, inflate of the part's box, or null for a pivot only. */
    private float[] box;
    private boolean boxMirror;
    private final List<ModelRenderer> children = new ArrayList<>();

    public ModelRenderer(ModelBase base, int u, int v) {
        this.base = base;
        this.u = u;
        this.v = v;
    }

    public void setRotationPoint(float x, float y, float z) {
        rotationPointX = x;
        rotationPointY = y;
        rotationPointZ = z;
    }

    /**
     * Replaces any earlier box, so a part keeps only the last box added. The mirror flag is copied
     * now, so setting mirror after this call does not affect this box.
     */
    public void addBox(float x, float y, float z, int w, int h, int d, float inflate) {
        box = new float[] {x, y, z, w, h, d, inflate};
        boxMirror = mirror;
    }

    public void addChild(ModelRenderer child) {
        children.add(child);
    }

    /**
     * The steps run in a fixed order: offset, pivot scaled by scale, rotations about Z, then Y,
     * then X, then scale. Changing that order changes where rotated parts end up.
     */
    public void render(float scale) {
        if (isHidden) return;
        PoseStack pose = LegacyRender.modelPose();
        pose.pushPose();
        pose.translate(offsetX, offsetY, offsetZ);
        pose.translate(rotationPointX * scale, rotationPointY * scale, rotationPointZ * scale);
        if (rotateAngleZ != 0F) pose.mulPose(Axis.ZP.rotation(rotateAngleZ));
        if (rotateAngleY != 0F) pose.mulPose(Axis.YP.rotation(rotateAngleY));
        if (rotateAngleX != 0F) pose.mulPose(Axis.XP.rotation(rotateAngleX));
        pose.scale(scaleX, scaleY, scaleZ);
        // With pass 1 the test is false == glow, so only non-glow boxes draw; with pass 2 it is
        // true == glow, so only glow boxes draw.
        if (box != null && (renderPass == 0 || (renderPass == 2) == glow)) drawBox(pose.last(), scale);
        for (ModelRenderer child : children) child.render(scale);
        pose.popPose();
    }

    /** The box's six faces, textured from (u, v) in the 1.12 box layout. */
    private void drawBox(PoseStack.Pose last, float scale) {
        float g = box[6];
        float x0 = (box[0] - g) * scale, y0 = (box[1] - g) * scale, z0 = (box[2] - g) * scale;
        float x1 = (box[0] + box[3] + g) * scale, y1 = (box[1] + box[4] + g) * scale, z1 = (box[2] + box[5] + g) * scale;
        // Mirroring swaps the x extents, which flips the box left to right.
        if (boxMirror) { float t = x0; x0 = x1; x1 = t; }
        int w = (int) box[3], h = (int) box[4], d = (int) box[5];
        VertexConsumer vc = LegacyRender.modelBuffer();
        // Each row holds four corners, then the texture origin, width and height in texels, then
        // the normal. For w=4, h=6, d=2 at (0, 0), the +x face starts at (6, 2) and is 2 by 6.
        float[][] faces = {
            {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u + d + w, v + d, d, h, 1, 0, 0},
            {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u, v + d, d, h, -1, 0, 0},
            {x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0, u + d, v, w, d, 0, -1, 0},
            {x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1, u + d + w, v + d, w, -d, 0, 1, 0},
            {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u + d, v + d, w, h, 0, 0, -1},
            {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u + d + w + d, v + d, w, h, 0, 0, 1}};
        float tw = base.textureWidth, th = base.textureHeight;
        // Packs ARGB from 0..1 floats: alpha 1, red 1, green 0.5 and blue 0 give 0xFFFF7F00,
        // because 0.5 * 255 truncates to 127.
        int color = ((int) (LegacyRender.alpha * 255) << 24) | ((int) (LegacyRender.red * 255) << 16)
                | ((int) (LegacyRender.green * 255) << 8) | (int) (LegacyRender.blue * 255);
        for (float[] f : faces) {
            float[][] uv = {{f[12] + f[14], f[13]}, {f[12], f[13]}, {f[12], f[13] + f[15]}, {f[12] + f[14], f[13] + f[15]}};
            for (int i = 0; i < 4; i++) {
                // Mirroring reverses the vertex order to keep the face winding after the x swap,
                // and it negates the x of the normal to match.
                int j = boxMirror ? 3 - i : i;
                vc.addVertex(last, f[j * 3], f[j * 3 + 1], f[j * 3 + 2]).setColor(color)
                        .setUv(uv[j][0] / tw, uv[j][1] / th).setOverlay(LegacyRender.overlay())
                        .setLight(LegacyRender.light()).setNormal(last, boxMirror ? -f[16] : f[16], f[17], f[18]);
            }
        }
    }
}
