/*
 * Builds a legacy mount model as a chain of pivots, from body to upper part to three tongue
 * segments, and animates it every frame. render sets the angles first and then draws only the
 * root, which carries each child with it, so the pose has to be set before drawing.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.ModelBase;
import com.brirera.shincolle.client.legacy.ModelRenderer;
import com.brirera.shincolle.entity.IShipEmotion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Midway Hime's mount in the legacy model form (the same model as {@link MountMiHModel}). The parts
 * are named pivots; their geometry is art, a blank placeholder.
 */
@Environment(EnvType.CLIENT)
public class ModelMountMiH extends ModelBase {

    /**
     * The constructor links each part under the one before it, so a child's rotation adds to its
     * parent's.
     */
    public ModelRenderer BodyMain, UpperMain, TongueBase1, TongueBase2, TongueBase3;

    public ModelMountMiH() {
        textureWidth = 128;
        textureHeight = 128;
        BodyMain = new ModelRenderer(this, 0, 0);
        BodyMain.setRotationPoint(0F, 8F, 0F);
        UpperMain = new ModelRenderer(this, 0, 0);
        UpperMain.setRotationPoint(0F, -12F, -6F);
        TongueBase1 = new ModelRenderer(this, 0, 0);
        TongueBase2 = new ModelRenderer(this, 0, 0);
        TongueBase2.setRotationPoint(0F, 0F, -6F);
        TongueBase3 = new ModelRenderer(this, 0, 0);
        TongueBase3.setRotationPoint(0F, 0F, -6F);
        BodyMain.addChild(UpperMain);
        UpperMain.addChild(TongueBase1);
        TongueBase1.addChild(TongueBase2);
        TongueBase2.addChild(TongueBase3);
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                       float netHeadYaw, float headPitch, float scale) {
        // Angles are written fresh on each call, so nothing from the previous frame carries over.
        setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);
        BodyMain.render(scale);
    }

    /** The body turns with the look; the tongue sways while attacking. */
    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch, float scale, Entity entity) {
        // Half the look yaw, in radians: a 40 degree look turns the body 20 degrees, about 0.35
        // rad.
        BodyMain.rotateAngleY = netHeadYaw * Mth.DEG_TO_RAD * 0.5F;
        // The tongue sways only while the attack tick is above 30. At ageInTicks 0 the sway is
        // cos(0) * 0.3 = 0.3, which sets the segments to 0.1, 0.9 and 0.9; otherwise they rest at
        // -0.2, 0.6 and 0.6.
        float sway = entity instanceof IShipEmotion e && e.getAttackTick() > 30 ? Mth.cos(ageInTicks * 0.5F) * 0.3F : 0F;
        TongueBase1.rotateAngleX = -0.2F + sway;
        TongueBase2.rotateAngleX = 0.6F + sway;
        TongueBase3.rotateAngleX = 0.6F + sway;
    }
}
