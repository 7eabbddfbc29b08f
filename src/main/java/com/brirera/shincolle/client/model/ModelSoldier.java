/*
 * Adds extra hair, horn, claw, outfit and gear parts to the inherited ship model and chooses which
 * of them appear from a packed per-entity look value. The look is read from the entity and decoded
 * one field at a time with SoldierLook.get. Each frame, setRotationAngles first applies the look
 * (visibility, limb scale, shoulder spacing, cheek width), then runs the parent's pose, then sets
 * the angles of the added parts from one shared sway value. render then scales the whole model by
 * height and build inside a pushed matrix that is popped after the parent draws.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.GlStateManager;
import com.brirera.shincolle.client.legacy.ModelRenderer;
import com.brirera.shincolle.entity.IShipEmotion;
import com.brirera.shincolle.entity.soldier.ISoldier;
import com.brirera.shincolle.entity.soldier.SoldierLook;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Client-only model that builds on the parent's bones and changes their visibility, scale and arm
 * placement from the look each time it is posed or rendered.
 */
@Environment(EnvType.CLIENT)
public class ModelSoldier extends ModelDestroyerAkatsuki {

    //ponytail and twintails
    public ModelRenderer PonyKnot;
    public ModelRenderer PonyTail1;
    public ModelRenderer PonyTail2;
    public ModelRenderer TwinKnotL;
    public ModelRenderer TwinTailL1;
    public ModelRenderer TwinTailL2;
    public ModelRenderer TwinKnotR;
    public ModelRenderer TwinTailR1;
    public ModelRenderer TwinTailR2;
    //braid
    public ModelRenderer Braid1;
    public ModelRenderer Braid2;
    public ModelRenderer Braid3;
    //horns
    public ModelRenderer HornL;
    public ModelRenderer HornLTip;
    public ModelRenderer HornR;
    public ModelRenderer HornRTip;
    public ModelRenderer HornC;
    public ModelRenderer HornCTip;
    //gauntlet and claws on the right arm
    public ModelRenderer Gauntlet;
    public ModelRenderer Claw1;
    public ModelRenderer Claw2;
    public ModelRenderer Claw3;
    //outfit pieces
    public ModelRenderer CapTop;
    public ModelRenderer CapBrim;
    public ModelRenderer Coat;
    public ModelRenderer Goggles;
    public ModelRenderer LensL;
    public ModelRenderer LensR;
    public ModelRenderer Headband;
    public ModelRenderer Scarf;
    public ModelRenderer Crown;
    public ModelRenderer Spike1;
    public ModelRenderer Spike2;
    public ModelRenderer Spike3;
    public ModelRenderer Hood;
    //chest plate (male)
    public ModelRenderer Chest;
    //shoulder pads and katana sheath (male gear)
    public ModelRenderer PadL;
    public ModelRenderer PadR;
    public ModelRenderer PadSpikeL;
    public ModelRenderer PadSpikeR;
    public ModelRenderer Sheath;
    public ModelRenderer Hilt;
    public ModelRenderer Tsuba;

    //height 0..3 -> short..tall
    private static final float[] HEIGHT = { 1.00F, 1.05F, 1.10F, 1.16F };
    //build 0..2 -> slim..stout (applied to X/Z scale)
    private static final float[] BUILD = { 0.92F, 1.00F, 1.10F };
    //cheek width factor
    private static final float[] CHEEKS = { 1.00F, 1.04F, 1.08F };

    /**
     * Creates every added part and attaches it as a child of an existing bone (HairMain, Hair,
     * Head, the arm segments or BodyMain), so each part follows that bone's position and rotation.
     */
    public ModelSoldier() {
        super(256, 256);

        //ponytail
        PonyKnot = new ModelRenderer(this, 128, 0);
        PonyKnot.setRotationPoint(0.0F, 2.0F, 9.5F);
        PonyKnot.addBox(-2F, -2F, 0F, 4, 4, 3, 0F);
        PonyTail1 = new ModelRenderer(this, 128, 8);
        PonyTail1.setRotationPoint(0.0F, 1.0F, 2.0F);
        PonyTail1.addBox(-2.5F, 0F, -2F, 5, 9, 4, 0F);
        PonyTail2 = new ModelRenderer(this, 128, 22);
        PonyTail2.setRotationPoint(0.0F, 8.5F, 0.0F);
        PonyTail2.addBox(-2F, 0F, -1.5F, 4, 9, 3, 0F);
        // The knot, upper tail and lower tail form a chain, so the knot's fixed tilt carries both
        // tail segments. PonyTail2's pivot at y 8.5 sits just above the end of PonyTail1's 9-tall
        // box, giving a small overlap at the joint.
        PonyKnot.addChild(PonyTail1);
        PonyTail1.addChild(PonyTail2);
        HairMain.addChild(PonyKnot);

        //left twintail
        TwinKnotL = new ModelRenderer(this, 148, 0);
        TwinKnotL.setRotationPoint(8F, -5F, -1F);
        TwinKnotL.addBox(-1.5F, -1.5F, -1.5F, 3, 3, 3, 0F);
        TwinTailL1 = new ModelRenderer(this, 148, 8);
        TwinTailL1.setRotationPoint(1F, 0.5F, 0F);
        TwinTailL1.addBox(-2F, 0F, -2F, 4, 10, 4, 0F);
        TwinTailL2 = new ModelRenderer(this, 148, 24);
        TwinTailL2.setRotationPoint(0.0F, 9.5F, 0.0F);
        TwinTailL2.addBox(-1.5F, 0F, -1.5F, 3, 10, 3, 0F);
        TwinKnotL.addChild(TwinTailL1);
        TwinTailL1.addChild(TwinTailL2);
        // The twintails hang from Hair, while the ponytail and braid hang from HairMain.
        Hair.addChild(TwinKnotL);

        //right twintail (mirrored)
        TwinKnotR = new ModelRenderer(this, 148, 0);
        // The right side reuses the left side's texture offsets and sets mirror to flip them, with
        // pivots negated on X (-8 against 8, -1 against 1).
        TwinKnotR.mirror = true;
        TwinKnotR.setRotationPoint(-8F, -5F, -1F);
        TwinKnotR.addBox(-1.5F, -1.5F, -1.5F, 3, 3, 3, 0F);
        TwinTailR1 = new ModelRenderer(this, 148, 8);
        TwinTailR1.mirror = true;
        TwinTailR1.setRotationPoint(-1F, 0.5F, 0F);
        TwinTailR1.addBox(-2F, 0F, -2F, 4, 10, 4, 0F);
        TwinTailR2 = new ModelRenderer(this, 148, 24);
        TwinTailR2.mirror = true;
        TwinTailR2.setRotationPoint(0.0F, 9.5F, 0.0F);
        TwinTailR2.addBox(-1.5F, 0F, -1.5F, 3, 10, 3, 0F);
        TwinKnotR.addChild(TwinTailR1);
        TwinTailR1.addChild(TwinTailR2);
        Hair.addChild(TwinKnotR);

        //braid
        Braid1 = new ModelRenderer(this, 172, 0);
        // Each braid segment's pivot is 5.5 below the previous one, while the boxes are 6 tall, so
        // consecutive segments overlap by 0.5 and leave no gap when they bend.
        Braid1.setRotationPoint(0.0F, 9.5F, 8.5F);
        Braid1.addBox(-1.5F, 0F, -1.5F, 3, 6, 3, 0F);
        Braid2 = new ModelRenderer(this, 172, 10);
        Braid2.setRotationPoint(0.0F, 5.5F, 0.0F);
        Braid2.addBox(-1.5F, 0F, -1.5F, 3, 6, 3, 0F);
        Braid3 = new ModelRenderer(this, 172, 20);
        Braid3.setRotationPoint(0.0F, 5.5F, 0.0F);
        Braid3.addBox(-1F, 0F, -1F, 2, 4, 2, 0F);
        Braid1.addChild(Braid2);
        Braid2.addChild(Braid3);
        HairMain.addChild(Braid1);

        //side horns
        HornL = new ModelRenderer(this, 192, 0);
        HornL.setRotationPoint(4.5F, -14F, -1.5F);
        HornL.addBox(-1F, -4F, -1F, 2, 4, 2, 0F);
        HornLTip = new ModelRenderer(this, 192, 7);
        HornLTip.setRotationPoint(0.0F, -4.0F, 0.0F);
        HornLTip.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0F);
        HornL.addChild(HornLTip);
        // The horns are children of Head, so they turn and pitch with the head.
        Head.addChild(HornL);
        HornR = new ModelRenderer(this, 192, 0);
        HornR.mirror = true;
        HornR.setRotationPoint(-4.5F, -14F, -1.5F);
        HornR.addBox(-1F, -4F, -1F, 2, 4, 2, 0F);
        HornRTip = new ModelRenderer(this, 192, 7);
        HornRTip.mirror = true;
        HornRTip.setRotationPoint(0.0F, -4.0F, 0.0F);
        HornRTip.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0F);
        HornR.addChild(HornRTip);
        Head.addChild(HornR);
        //central horn
        HornC = new ModelRenderer(this, 202, 0);
        HornC.setRotationPoint(0.0F, -14F, -4F);
        HornC.addBox(-1F, -5F, -1F, 2, 5, 2, 0F);
        HornCTip = new ModelRenderer(this, 202, 8);
        HornCTip.setRotationPoint(0.0F, -5F, 0F);
        HornCTip.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0F);
        HornC.addChild(HornCTip);
        Head.addChild(HornC);

        //gauntlet on the right arm
        Gauntlet = new ModelRenderer(this, 128, 40);
        Gauntlet.setRotationPoint(0.0F, 0.0F, 0.0F);
        Gauntlet.addBox(-0.5F, -0.5F, -6.5F, 7, 9, 7, 0F);
        // The gauntlet sits on the second right-arm segment and the claws on the third; applyLook
        // shows or hides all four together.
        ArmRight02.addChild(Gauntlet);
        //claws
        Claw1 = new ModelRenderer(this, 160, 40);
        Claw1.setRotationPoint(-1.6F, 4.5F, -2.0F);
        Claw1.addBox(-0.5F, 0F, -0.5F, 1, 4, 1, 0F);
        Claw2 = new ModelRenderer(this, 160, 40);
        Claw2.setRotationPoint(0.0F, 4.5F, -2.2F);
        Claw2.addBox(-0.5F, 0F, -0.5F, 1, 4, 1, 0F);
        Claw3 = new ModelRenderer(this, 160, 40);
        Claw3.setRotationPoint(1.6F, 4.5F, -2.0F);
        Claw3.addBox(-0.5F, 0F, -0.5F, 1, 4, 1, 0F);
        ArmRight03.addChild(Claw1);
        ArmRight03.addChild(Claw2);
        ArmRight03.addChild(Claw3);

        //peaked cap
        CapTop = new ModelRenderer(this, 128, 64);
        CapTop.setRotationPoint(0.0F, -14.8F, 0.0F);
        CapTop.addBox(-8F, -3F, -7.5F, 16, 3, 15, 0F);
        CapBrim = new ModelRenderer(this, 192, 64);
        CapBrim.setRotationPoint(0.0F, 0.0F, 0.0F);
        CapBrim.addBox(-8F, -0.5F, -11.5F, 16, 1, 4, 0F);
        // The brim is a child of the cap, and applyLook only switches CapTop, as it does with the
        // top part of each other chain (PonyKnot, TwinKnotL/R, Braid1, HornL/R/C, Goggles, Crown,
        // Sheath, PadL/R).
        CapTop.addChild(CapBrim);
        Head.addChild(CapTop);

        //coat
        Coat = new ModelRenderer(this, 128, 84);
        Coat.setRotationPoint(0.0F, 0.0F, 3.2F);
        Coat.addBox(-6.5F, 0F, 0F, 13, 11, 1, 0F);
        BodyMain.addChild(Coat);

        //goggles
        Goggles = new ModelRenderer(this, 128, 100);
        Goggles.setRotationPoint(0.0F, 0.0F, 0.0F);
        Goggles.addBox(-8F, -12.5F, -7.6F, 16, 2, 15, 0F);
        LensL = new ModelRenderer(this, 192, 72);
        LensL.setRotationPoint(3.0F, -12.5F, -8.6F);
        LensL.addBox(0F, 0F, 0F, 3, 2, 1, 0F);
        LensR = new ModelRenderer(this, 192, 72);
        LensR.setRotationPoint(-6.0F, -12.5F, -8.6F);
        LensR.addBox(0F, 0F, 0F, 3, 2, 1, 0F);
        Goggles.addChild(LensL);
        Goggles.addChild(LensR);
        Head.addChild(Goggles);

        //headband
        Headband = new ModelRenderer(this, 128, 118);
        Headband.setRotationPoint(0.0F, 0.0F, 0.0F);
        Headband.addBox(-8F, -11.5F, -7.6F, 16, 2, 15, 0F);
        Head.addChild(Headband);

        //scarf
        Scarf = new ModelRenderer(this, 192, 80);
        Scarf.setRotationPoint(2.5F, -10.5F, 3.6F);
        Scarf.addBox(-1.5F, 0F, 0F, 3, 10, 1, 0F);
        BodyMain.addChild(Scarf);

        //crown
        Crown = new ModelRenderer(this, 128, 136);
        Crown.setRotationPoint(0.0F, -15.5F, -1.0F);
        Crown.addBox(-4.5F, -2F, -4.5F, 9, 2, 9, 0F);
        Spike1 = new ModelRenderer(this, 168, 136);
        Spike1.setRotationPoint(0.0F, -2.0F, -4.0F);
        Spike1.addBox(-0.5F, -3F, -0.5F, 1, 3, 1, 0F);
        Spike2 = new ModelRenderer(this, 168, 136);
        Spike2.setRotationPoint(-3.5F, -2.0F, -3.5F);
        Spike2.addBox(-0.5F, -2F, -0.5F, 1, 2, 1, 0F);
        Spike3 = new ModelRenderer(this, 168, 136);
        Spike3.setRotationPoint(3.5F, -2.0F, -3.5F);
        Spike3.addBox(-0.5F, -2F, -0.5F, 1, 2, 1, 0F);
        Crown.addChild(Spike1);
        Crown.addChild(Spike2);
        Crown.addChild(Spike3);
        Head.addChild(Crown);

        //hood
        Hood = new ModelRenderer(this, 128, 150);
        Hood.setRotationPoint(0.0F, 0.0F, 0.0F);
        Hood.addBox(-8.5F, -16F, -7.2F, 17, 15, 15, 0F);
        Head.addChild(Hood);

        //chest plate
        Chest = new ModelRenderer(this, 0, 136);
        Chest.setRotationPoint(0.0F, 0.0F, 0.0F);
        Chest.addBox(-7.5F, -11.4F, -4.6F, 15, 10, 8, 0F);
        BodyMain.addChild(Chest);

        //shoulder pads with spikes
        PadL = new ModelRenderer(this, 0, 156);
        PadL.setRotationPoint(0.0F, 0.0F, 0.0F);
        PadL.addBox(-2.5F, -2.5F, -3.5F, 7, 4, 7, 0F);
        // PadR is built from a box offset by -4.5 on X where PadL uses -2.5, so the two 7-wide
        // pads sit symmetrically around their arm pivots.
        ArmLeft01.addChild(PadL);
        PadR = new ModelRenderer(this, 0, 156);
        PadR.mirror = true;
        PadR.setRotationPoint(0.0F, 0.0F, 0.0F);
        PadR.addBox(-4.5F, -2.5F, -3.5F, 7, 4, 7, 0F);
        ArmRight01.addChild(PadR);
        PadSpikeL = new ModelRenderer(this, 30, 156);
        PadSpikeL.setRotationPoint(1.0F, -2.5F, 0.0F);
        PadSpikeL.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0F);
        PadL.addChild(PadSpikeL);
        PadSpikeR = new ModelRenderer(this, 30, 156);
        PadSpikeR.setRotationPoint(-1.0F, -2.5F, 0.0F);
        PadSpikeR.addBox(-0.5F, -4F, -0.5F, 1, 4, 1, 0F);
        PadR.addChild(PadSpikeR);

        //katana sheath
        Sheath = new ModelRenderer(this, 0, 170);
        Sheath.setRotationPoint(-1.5F, -10.0F, 4.2F);
        Sheath.addBox(-1.0F, 0F, -1.0F, 2, 17, 2, 0F);
        Hilt = new ModelRenderer(this, 36, 170);
        Hilt.setRotationPoint(0.0F, -1.0F, 0.0F);
        Hilt.addBox(-1.0F, -7F, -1.0F, 2, 7, 2, 0F);
        Tsuba = new ModelRenderer(this, 54, 170);
        Tsuba.setRotationPoint(0.0F, 0.0F, 0.0F);
        Tsuba.addBox(-2.0F, -1.0F, -2.0F, 4, 1, 4, 0F);
        // Hilt and guard are children of the sheath, so the sheath's slant set in
        // setRotationAngles tilts the whole sword.
        Sheath.addChild(Hilt);
        Sheath.addChild(Tsuba);
        BodyMain.addChild(Sheath);
    }

    /**
     * Any entity that is not an ISoldier gets look 0, so all fields are decoded from that value.
     */
    private static long lookOf(Entity entity) {
        return entity instanceof ISoldier ? ((ISoldier) entity).getLook() : 0L;
    }

    @Override
    public void render(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        // Example with height index 3, build index 1, male: height = 1.16 × 1.08 = 1.2528 and
        // build = 1.00 × 1.1 = 1.1. The build index is capped at 2 by Math.min, while the height
        // index is used as decoded.
        long look = lookOf(entity);
        boolean male = SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE;
        //males are scaled up slightly
        float height = HEIGHT[SoldierLook.get(look, SoldierLook.HEIGHT)] * (male ? 1.08F : 1.0F);
        float build = BUILD[Math.min(2, SoldierLook.get(look, SoldierLook.BUILD))] * (male ? 1.1F : 1.0F);
        //shift down so the feet stay on the ground after scaling
        GlStateManager.pushMatrix();
        GlStateManager.translate(0F, 1.5F * (1F - height), 0F);
        // Height scales all three axes, while build widens only X and Z. In the example above that
        // gives 1.378 on X and Z and 1.2528 on Y.
        GlStateManager.scale(height * build, height, height * build);
        super.render(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale);
        GlStateManager.popMatrix();
    }

    @Override
    public void setRotationAngles(float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, float scale, Entity entity) {
        // The look is applied before the parent's pose, so the parent works with this frame's arm
        // pivots and scales. It is also applied on every call, and every flag and scale it touches
        // is assigned before any conditional override, so nothing from the previously posed entity
        // lingers.
        applyLook(lookOf(entity));

        super.setRotationAngles(limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, scale, entity);

        //hair sway
        float sway = Mth.cos(ageInTicks * 0.08F + 0.3F + limbSwing * 0.5F);
        // The knots and first segments get fixed tilts, and the later segments add sway on top.
        // The left and right twintails use opposite Z signs so they splay symmetrically.
        PonyKnot.rotateAngleX = 0.35F;
        PonyTail1.rotateAngleX = -sway * 0.08F + 0.15F;
        PonyTail2.rotateAngleX = -sway * 0.12F + 0.1F;
        TwinKnotL.rotateAngleZ = -0.25F;
        TwinTailL1.rotateAngleZ = sway * 0.06F + 0.15F;
        TwinTailL1.rotateAngleX = 0.25F;
        TwinTailL2.rotateAngleX = -sway * 0.1F + 0.1F;
        TwinKnotR.rotateAngleZ = 0.25F;
        TwinTailR1.rotateAngleZ = -sway * 0.06F - 0.15F;
        TwinTailR1.rotateAngleX = 0.25F;
        TwinTailR2.rotateAngleX = -sway * 0.1F + 0.1F;
        Braid1.rotateAngleX = 0.12F;
        Braid2.rotateAngleX = -sway * 0.08F + 0.05F;
        Braid3.rotateAngleX = -sway * 0.1F + 0.05F;

        //horns
        HornL.rotateAngleZ = 0.45F;
        HornL.rotateAngleX = -0.35F;
        HornLTip.rotateAngleX = -0.4F;
        HornR.rotateAngleZ = -0.45F;
        HornR.rotateAngleX = -0.35F;
        HornRTip.rotateAngleX = -0.4F;
        HornC.rotateAngleX = -0.25F;
        HornCTip.rotateAngleX = -0.35F;
        //claws curl forward; coat and scarf follow the movement
        Claw1.rotateAngleX = -0.35F;
        // The coat lifts further the faster the legs swing. At limbSwingAmount 1 it reaches 0.12 +
        // 0.25 = 0.37 radians.
        Coat.rotateAngleX = 0.12F + Math.abs(limbSwingAmount) * 0.25F;
        Scarf.rotateAngleX = 0.35F + sway * 0.1F;
        Scarf.rotateAngleZ = -0.15F;
        Claw2.rotateAngleX = -0.35F;
        Claw3.rotateAngleX = -0.35F;
        //katana slung at an angle
        Sheath.rotateAngleZ = 0.7F;
        Sheath.rotateAngleX = 0F;
        //spikes splay outward from the pads
        PadSpikeL.rotateAngleZ = -0.3F;
        PadSpikeR.rotateAngleZ = 0.3F;

        //males hold both arms slightly away from the body
        if (SoldierLook.get(lookOf(entity), SoldierLook.GENDER) == SoldierLook.MALE && !isSittingPose(entity)) {
            ArmLeft01.rotateAngleZ += 0.24F;
            ArmRight01.rotateAngleZ -= 0.24F;
        }
    }

    /**
     * Returns false for entities that are not IShipEmotion, so such males always get the arm
     * offset.
     */
    private boolean isSittingPose(Entity entity) {
        return entity instanceof IShipEmotion &&
                (((IShipEmotion) entity).getIsSitting() || ((IShipEmotion) entity).getIsRiding());
    }

    @Override
    public void showEquip(IShipEmotion ent) {
        super.showEquip(ent);
        HatBase.isHidden = true;
    }

    //piece visibility per soldier look
    private void applyLook(long look) {
        // Turns the look into visibility flags and scales. Hair, horns, outfit and gear are
        // decided in that order, and later steps may override earlier ones: the gear and role
        // steps can force the cap back on.
        boolean male = SoldierLook.get(look, SoldierLook.GENDER) == SoldierLook.MALE;
        int hairStyle = SoldierLook.get(look, SoldierLook.HAIR_STYLE);

        //hair style
        boolean longHair = true, fringeL = true, sideLocks = true, sideShort = true, fringeU = true, ahoke = false;
        boolean pony = false, twinL = false, twinR = false, braid = false;
        // Female style 0, and any style above 7, keep all the defaults: long hair, long fringe,
        // side locks, short sides and upper fringe, with no ahoge or tails.
        if (!male) {
            //female styles: long hair by default
            switch (hairStyle) {
                case 1:
                    fringeL = false;
                    break;
                case 2:
                    longHair = false;
                    sideShort = false;
                    break;
                case 3:
                    longHair = false;
                    pony = true;
                    break;
                case 4:
                    longHair = false;
                    twinL = true;
                    twinR = true;
                    break;
                case 5:
                    longHair = false;
                    twinR = true;
                    break;
                case 6:
                    longHair = false;
                    braid = true;
                    break;
                case 7:
                    ahoke = true;
                    break;
                default:
                    break;
            }
        } else {
            //male styles: short hair by default
            longHair = false;
            sideShort = false;
            // Male style 1 keeps the short default. Any style outside 0 to 6 falls to the default
            // branch, which also drops the long fringe and side locks.
            switch (hairStyle) {
                case 0:
                    sideLocks = false;
                    fringeU = false;
                    break;
                case 1:
                    break;
                case 2:
                    sideLocks = false;
                    break;
                case 3:
                    fringeL = false;
                    break;
                case 4:
                    sideLocks = false;
                    fringeL = false;
                    ahoke = true;
                    break;
                case 5:
                    ahoke = true;
                    break;
                case 6:
                    sideLocks = false;
                    ahoke = true;
                    break;
                default:
                    fringeL = false;
                    sideLocks = false;
                    break;
            }
        }
        // The five fringe pieces share one flag, as do each left/right pair of side pieces.
        Hair01.isHidden = !longHair;
        Hair02a1.isHidden = !fringeL;
        Hair02b1.isHidden = !fringeL;
        Hair02c1.isHidden = !fringeL;
        Hair02d1.isHidden = !fringeL;
        Hair02e1.isHidden = !fringeL;
        HairL01.isHidden = !sideLocks;
        HairR01.isHidden = !sideLocks;
        HairL02.isHidden = !sideShort;
        HairR02.isHidden = !sideShort;
        HairU01.isHidden = !fringeU;
        Ahoke.isHidden = !ahoke;
        PonyKnot.isHidden = !pony;
        TwinKnotL.isHidden = !twinL;
        TwinKnotR.isHidden = !twinR;
        Braid1.isHidden = !braid;

        //horns and gauntlet, abyssal look only
        int horn = SoldierLook.get(look, SoldierLook.FACTION) == SoldierLook.ABYSSAL ? SoldierLook.get(look, SoldierLook.MARK) : 0;
        HornL.isHidden = !(horn == 1 || horn == 6);
        HornR.isHidden = !(horn == 1 || horn == 6);
        HornC.isHidden = horn != 2;
        Gauntlet.isHidden = horn != 7;
        Claw1.isHidden = horn != 7;
        Claw2.isHidden = horn != 7;
        Claw3.isHidden = horn != 7;

        //outfit pieces
        int orig = SoldierLook.get(look, SoldierLook.ORIGINAL);
        CapTop.isHidden = !(orig == 1 || orig == 6);
        Coat.isHidden = !(orig == 1 || orig == 4 || orig == 5 || orig == 6);
        Goggles.isHidden = !(orig == 2 || orig == 4);
        Headband.isHidden = orig != 3;
        Scarf.isHidden = orig != 2;
        Crown.isHidden = orig != 5;
        Hood.isHidden = orig != 7;
        //cap or hood hides the ahoge
        if (orig == 1 || orig == 6 || orig == 7) Ahoke.isHidden = true;

        //males swap the skirt for the chest plate
        Skirt01.isHidden = male;
        Chest.isHidden = !male;

        //males get thicker limbs and wider shoulders
        float limbScale = male ? 1.14F : 1.0F;
        // Only X and Z are scaled, so arm and leg length stay the same. The arm pivots move out
        // from ±7.3 to ±8.2 to fit the thicker arms.
        ArmLeft01.scaleX = limbScale;
        ArmLeft01.scaleZ = limbScale;
        ArmRight01.scaleX = limbScale;
        ArmRight01.scaleZ = limbScale;
        ArmLeft01.rotationPointX = male ? 8.2F : 7.3F;
        ArmRight01.rotationPointX = male ? -8.2F : -7.3F;
        LegLeft01.scaleX = limbScale;
        LegLeft01.scaleZ = limbScale;
        LegRight01.scaleX = limbScale;
        LegRight01.scaleZ = limbScale;

        //male gear, only without an outfit
        int gear = male && orig == 0 ? SoldierLook.get(look, SoldierLook.GEAR) : 0;
        // Gear is read only for males with outfit 0; otherwise it is 0, which matches none of the
        // gear constants tested here. The officer gear counts as both pads and sword, and also
        // brings the cap and coat below.
        boolean pads = gear == SoldierLook.GEAR_HEAVY || gear == SoldierLook.GEAR_OFFICER;
        boolean sword = gear == SoldierLook.GEAR_SWORD || gear == SoldierLook.GEAR_OFFICER;
        PadL.isHidden = !pads;
        PadR.isHidden = !pads;
        //spikes only on abyssal pads
        boolean abyssal = SoldierLook.get(look, SoldierLook.FACTION) == SoldierLook.ABYSSAL;
        // The spike flags follow faction alone and are set separately from the pads they are
        // attached to.
        PadSpikeL.isHidden = !abyssal;
        PadSpikeR.isHidden = !abyssal;
        Sheath.isHidden = !sword;

        //gear can add the cap and the coat
        if (gear == SoldierLook.GEAR_MARINE || gear == SoldierLook.GEAR_OFFICER) CapTop.isHidden = false;
        if (gear == SoldierLook.GEAR_OFFICER) Coat.isHidden = false;
        //hat option
        int hat = SoldierLook.get(look, SoldierLook.ROLE);
        // The architect role forces the cap on for any gender or outfit. Because this is the last
        // place the cap can be switched on, the ahoge check that follows sees the final cap state.
        if (hat == SoldierLook.ROLE_ARCHITECT) CapTop.isHidden = false;
        //no ahoge under a cap
        if (!CapTop.isHidden) Ahoke.isHidden = true;

        //cheek width
        float cheek = CHEEKS[Math.min(2, SoldierLook.get(look, SoldierLook.CHEEKS))];
        // The cheek index is capped at 2 like build. Head and GlowHead get the same X scale so the
        // glow layer keeps the head's width.
        Head.scaleX = cheek;
        GlowHead.scaleX = cheek;
    }
}
