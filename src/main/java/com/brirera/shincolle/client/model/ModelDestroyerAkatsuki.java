/*
 * Builds box-less legacy pivots for Akatsuki: a body tree and a separate glow tree whose head
 * carries the face parts. Each render sets the rotation angles and then draws both roots. The pose
 * methods write head, arm and leg angles and finish by copying the body and head rotations onto
 * their glow twins, which sit at the same pivots, so the face follows the head.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.ModelRenderer;
import com.brirera.shincolle.entity.IShipEmotion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Akatsuki in the legacy model form (the same model as {@link AkatsukiModel}). The parts are the
 * named pivots of legacy_models/ModelDestroyerAkatsuki.txt; their geometry is art, a blank
 * placeholder.
 */
@Environment(EnvType.CLIENT)
public class ModelDestroyerAkatsuki extends ShipModelBaseAdv {

    public ModelRenderer BodyMain, Head, HairMain, Hair, Hair01, Hair02a1, Hair02b1, Hair02c1,
            Hair02d1, Hair02e1, HairL01, HairL02, HairR01, HairR02, HairU01, Ahoke, HatBase,
            ArmLeft01, ArmRight01, ArmRight02, ArmRight03, LegLeft01, LegRight01, Skirt01,
            GlowBodyMain, GlowHead;

    public ModelDestroyerAkatsuki(int textureWidth, int textureHeight) {
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        BodyMain = part(null, 0F, -11F, 0F);
        Head = part(BodyMain, 0F, -11F, 0F);
        HairMain = part(Head, 0F, 0F, 0F);
        Hair = part(HairMain, 0F, 0F, 0F);
        Hair01 = part(Hair, 0F, 0F, 0F);
        HairU01 = part(Hair, 0F, 0F, 0F);
        Ahoke = part(Hair, 0F, -12F, 0F);
        HatBase = part(Head, 0F, -12F, 0F);
        Hair02a1 = part(Hair01, 0F, 0F, 0F);
        Hair02b1 = part(Hair01, 0F, 0F, 0F);
        Hair02c1 = part(Hair01, 0F, 0F, 0F);
        Hair02d1 = part(Hair01, 0F, 0F, 0F);
        Hair02e1 = part(Hair01, 0F, 0F, 0F);
        HairL01 = part(Hair, 5F, 0F, 0F);
        HairL02 = part(HairL01, 0F, 5F, 0F);
        HairR01 = part(Hair, -5F, 0F, 0F);
        HairR02 = part(HairR01, 0F, 5F, 0F);
        ArmLeft01 = part(BodyMain, 5F, -9F, 0F);
        ArmRight01 = part(BodyMain, -5F, -9F, 0F);
        ArmRight02 = part(ArmRight01, 0F, 6F, 0F);
        ArmRight03 = part(ArmRight02, 0F, 6F, 0F);
        Skirt01 = part(BodyMain, 0F, 0F, 0F);
        LegLeft01 = part(BodyMain, 2.5F, 0F, 0F);
        LegRight01 = part(BodyMain, -2.5F, 0F, 0F);
        // GlowBodyMain and GlowHead repeat the BodyMain and Head pivots but are not attached to
        // them, so render draws them separately and syncRotationGlowPart must copy their
        // rotations.
        GlowBodyMain = part(null, 0F, -11F, 0F);
        GlowHead = part(GlowBodyMain, 0F, -11F, 0F);
        // The loop below reads the Face, Mouth and Flush fields, so it must run after
        // setDefaultFaceModel.
        setDefaultFaceModel();
        for (ModelRenderer f : new ModelRenderer[] {Face0, Face1, Face2, Face3, Face4, Mouth0, Mouth1, Mouth2,
                Flush0, Flush1}) GlowHead.addChild(f);
        // Each array runs from the body root down to an arm in parent-to-child order, matching the
        // attachments made above.
        armMain = new ModelRenderer[] {BodyMain, ArmRight01, ArmRight02};
        armOff = new ModelRenderer[] {BodyMain, ArmLeft01};
    }

    /**
     * Creates a pivot at texture offset 0,0 with the given rotation point and attaches it when a
     * parent is given; with a null parent it becomes a root that render must draw itself.
     */
    private ModelRenderer part(ModelRenderer parent, float x, float y, float z) {
        ModelRenderer p = new ModelRenderer(this, 0, 0);
        p.setRotationPoint(x, y, z);
        if (parent != null) parent.addChild(p);
        return p;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                       float netHeadYaw, float headPitch, float scale) {
        // The angles are set first, so both trees are drawn in this frame's pose.
        setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        BodyMain.render(scale);
        GlowBodyMain.render(scale);
    }

    @Override
    public void showEquip(IShipEmotion ent) {
    }

    @Override
    public void syncRotationGlowPart() {
        GlowBodyMain.rotateAngleX = BodyMain.rotateAngleX;
        GlowBodyMain.rotateAngleY = BodyMain.rotateAngleY;
        GlowBodyMain.rotateAngleZ = BodyMain.rotateAngleZ;
        GlowHead.rotateAngleX = Head.rotateAngleX;
        GlowHead.rotateAngleY = Head.rotateAngleY;
        GlowHead.rotateAngleZ = Head.rotateAngleZ;
    }

    /** Lying still: body and limbs at rest, head level. */
    @Override
    public void applyDeadPose(float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch, IShipEmotion entity) {
        // All zeros give swing = cos(0) * 1.4 * 0 = 0 and head angles of 0, so every part that the
        // normal pose sets ends up at rest.
        applyNormalPose(0F, 0F, 0F, 0F, 0F, entity);
    }

    /** Head follows the look; arms and legs swing with the walk. */
    @Override
    public void applyNormalPose(float limbSwing, float limbSwingAmount, float ageInTicks,
                                float netHeadYaw, float headPitch, IShipEmotion entity) {
        // For example, limbSwing 0 with amount 1 gives cos(0) * 1.4 = 1.4 radians, and amount 0.5
        // gives 0.7. The legs take opposite signs, and each arm swings at half strength opposite
        // the leg on its side.
        float swing = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        // Look angles arrive in degrees; a headPitch of 30 becomes about 0.524 radians.
        Head.rotateAngleX = headPitch * Mth.DEG_TO_RAD;
        Head.rotateAngleY = netHeadYaw * Mth.DEG_TO_RAD;
        LegLeft01.rotateAngleX = swing;
        LegRight01.rotateAngleX = -swing;
        ArmLeft01.rotateAngleX = -swing * 0.5F;
        ArmRight01.rotateAngleX = swing * 0.5F;
        syncRotationGlowPart();
    }
}
