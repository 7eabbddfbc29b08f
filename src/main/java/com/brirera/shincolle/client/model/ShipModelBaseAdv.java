package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.ModelBase;
import com.brirera.shincolle.client.legacy.ModelRenderer;
import com.brirera.shincolle.entity.IShipEmotion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Legacy ship model base: face, mouth and flush planes, the held-item arm chains, render scale and
 * offset, and the pose dispatcher. Face index: 0 normal, 1 bored, 2 attack, 3 strain, 4 hungry.
 */
@Environment(EnvType.CLIENT)
public abstract class ShipModelBaseAdv extends ModelBase implements IModelEmotion {

    public float scale = 1F;
    public float offsetY;
    public ModelRenderer[] armMain;
    public ModelRenderer[] armOff;
    public ModelRenderer Face0, Face1, Face2, Face3, Face4;
    public ModelRenderer Mouth0, Mouth1, Mouth2;
    public ModelRenderer Flush0, Flush1;

    /** Builds the face, mouth and flush planes; the subclass hangs them on its glow head. */
    protected void setDefaultFaceModel() {
        Face0 = new ModelRenderer(this, 0, 0);
        Face1 = new ModelRenderer(this, 0, 0);
        Face2 = new ModelRenderer(this, 0, 0);
        Face3 = new ModelRenderer(this, 0, 0);
        Face4 = new ModelRenderer(this, 0, 0);
        Mouth0 = new ModelRenderer(this, 0, 0);
        Mouth1 = new ModelRenderer(this, 0, 0);
        Mouth2 = new ModelRenderer(this, 0, 0);
        Flush0 = new ModelRenderer(this, 0, 0);
        Flush1 = new ModelRenderer(this, 0, 0);
    }

    protected void setRotateAngle(ModelRenderer part, float x, float y, float z) {
        part.rotateAngleX = x;
        part.rotateAngleY = y;
        part.rotateAngleZ = z;
    }

    /** Shows face {@code i} and hides the others; mouth 0 goes with faces 0 and 1, 1 with 2, 2 with the rest. */
    @Override
    public void setFace(int i) {
        ModelRenderer[] faces = {Face0, Face1, Face2, Face3, Face4};
        for (int k = 0; k < faces.length; k++) faces[k].isHidden = k != i;
        Mouth0.isHidden = i > 1;
        Mouth1.isHidden = i != 2;
        Mouth2.isHidden = i < 3;
    }

    public void setFlush(boolean b) {
        Flush0.isHidden = !b;
        Flush1.isHidden = !b;
    }

    public void setFaceBored(IShipEmotion ent) {
        setFace(1);
    }

    public void setFaceAttack(IShipEmotion ent) {
        setFace(2);
    }

    public void setFaceHungry(IShipEmotion ent) {
        setFace(4);
    }

    /** Held item offset {x, y, z} for the given arm and hand slot. */
    public float[] getHeldItemOffset(IShipEmotion ent, HumanoidArm side, int handSlot) {
        return new float[] {0F, 0F, 0F};
    }

    /** Normal face and no flush, then equipment and the dead or normal pose. */
    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch, float scale, Entity entity) {
        if (!(entity instanceof IShipEmotion ent)) return;
        setFace(0);
        setFlush(false);
        showEquip(ent);
        if (entity instanceof LivingEntity living && living.deathTime > 0) {
            applyDeadPose(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, ent);
        } else {
            applyNormalPose(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, ent);
        }
    }

    /** Tuning fields: 0 scale, 1 offsetY. */
    @Override
    public int getFieldCount() {
        return 2;
    }

    @Override
    public void setField(int index, float value) {
        if (index == 0) scale = value;
        else if (index == 1) offsetY = value;
    }

    @Override
    public float getField(int index) {
        return index == 0 ? scale : index == 1 ? offsetY : 0F;
    }
}
