package com.brirera.shincolle.client.model;

import com.brirera.shincolle.client.legacy.GlStateManager;
import com.brirera.shincolle.client.legacy.ModelRenderer;
import com.brirera.shincolle.entity.IShipEmotion;
import com.brirera.shincolle.entity.soldier.SoldierLook;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**MALE ORIGINAL MODEL
 *
 * Original male body. The active variant is read from soldier look field 15;
 * it decides which soldier parts are shown, where the turrets sit and which
 * extra animations (tentacles, towers, umbrella, claw) run.
 */
@Environment(EnvType.CLIENT)
public class ModelMaleOriginal extends ModelMaleOriginalParts
{

    /**
     * Matches soldier look field 15. Any other value takes the default branches and skips the
     * look-specific animations.
     */
    private static final int MIKASA = 1;
    private static final int HAYABUSA = 2;
    private static final int RAIJIN = 3;
    private static final int AOTAKA = 4;
    private static final int KAIO = 5;
    private static final int HARBOR = 6;
    private static final int PHANTOM = 7;
    private static final float KAIO_SIZE = 1.38F;   //render scale for the Kaio look
    private static final float SIZE = 1.22F;        //render scale for every other look
    private static final float LEG = 1.16F;         //upper leg Y scale
    private int orig;
    //soldier parts, hidden in applyLook and then revealed per look
    private final ModelRenderer[] soldierParts = {
        HairCap, HairBack, HairSideL, HairSideR, Fringe,
        Spike1, Spike2, Spike3, CapTop, Coat,
        PadL, PadR, Sheath, Blade, HornL, HornR, HornC,
        Gauntlet, Claw1, Claw2, Claw3, Goggles, Headband,
        Scarf, Crown, Hood,
    };
    //per-part animation handles
    private final ModelRenderer[] tentL = {PTentL1, PTentL2, PTentL3, PTentL4, PTentL5};
    private final ModelRenderer[] tentR = {PTentR1, PTentR2, PTentR3, PTentR4, PTentR5};
    private final ModelRenderer[] tBase = {OBarrelL1, OBarrelL2, OBarrelL3};
    private final ModelRenderer[] tRev  = {OBarrelR1, OBarrelR2, OBarrelR3};
    private final ModelRenderer[] towG = {ATower0G0, ATower0G1, ATower1G0, ATower1G1};
    private final ModelRenderer[][] clF = {{YF0a, YF0b, YF0c}, {YF1a, YF1b, YF1c}, {YF2a, YF2b, YF2c}, {YF3a, YF3b, YF3c}};
    private final ModelRenderer[] clC = {
        YCube0, YCube1, YCube2, YCube3, YCube4, YCube5,
        YCube6, YCube7, YCube8, YCube9, YCube10, YCube11,
    };
    private final float[][] clB = new float[clC.length][];   //cube base offsets, for the swirl animation
    //each look's own parts by its letter (Mikasa M, Hayabusa Y, Raijin R, Aotaka A, Kaio K, Harbor H, Phantom P), indexed by look; the O parts are shared
    private final ModelRenderer[][] lookParts = {
        {},
        {MGauntL, MGauntR, MFistL, MFistR},
        {YShoulder, YUpper1, YUpper2, YBoneU, YFore1, YFore2, YFore3, YBoneF1, YBoneF2, YPalm,
            YCube0, YCube1, YCube2, YCube3, YCube4, YCube5, YCube6, YCube7, YCube8, YCube9, YCube10, YCube11},
        {RGuardL, RGuardR},
        {AClawGuardL, AClawGuardR, AClawHandL, AClawHandR, AMaskCollar, APack, AUmbShaft},
        {KCrown, KHornC, KHornL, KHornR, KCollar, KChestChain, KBeltChain, KLoinFront, KLoinBack, KMountL, KMountR,
            KPlateL, KPlateR, KChainArmR, KKneeL, KKneeR, KShinL, KShinR, KAnkleChainL, KAnkleChainR, KBootL, KBootR,
            KClawL0, KClawL1, KClawL2, KClawR0, KClawR1, KClawR2},
        {HMask, HEarCross, HPauldron, HPauldron2, HUpperRing, HFore1, HFore2, HFore3, HPalm, HChainArmL, HChainArmL2},
        {PTentL1, PTentR1},
    };

    public ModelMaleOriginal()
    {
        super();

        // Base positions are captured once, before any animation moves the cubes. animateClaw adds
        // offsets to these bases rather than to the current position, so the cubes never drift.
        for (int k = 0; k < clC.length; k++) clB[k] = new float[] {clC[k].rotationPointX, clC[k].rotationPointY, clC[k].rotationPointZ};
    }

    @Override
    public void render(Entity entity, float f, float f1, float f2, float f3, float f4, float f5)
    {
        //Kaio renders larger than the other looks; translate keeps the feet on the ground
        float scale = SoldierLook.get(lookOf(entity), SoldierLook.ORIGINAL) == KAIO ? KAIO_SIZE : SIZE;

        // Push and pop must stay paired so the scale does not leak into whatever renders next.
        GlStateManager.pushMatrix();
        // A point at y = 1.5 maps to 1.5*(1-s) + 1.5*s = 1.5, so the feet stay put. For s = 1.22
        // the shift is -0.33; for Kaio at 1.38 it is -0.57.
        GlStateManager.translate(0F, 1.5F * (1F - scale), 0F);
        GlStateManager.scale(scale, scale, scale);
        super.render(entity, f, f1, f2, f3, f4, f5);
        GlStateManager.popMatrix();
    }

    //raises the body to make room for the lengthened legs
    private void liftForLegs()
    {
        float liftOffset = -0.24999994F;

        // Adds rather than sets, so a second call in the same pose pass would lift the body twice.
        BodyMain.offsetY += liftOffset;
    }

    @Override
    protected void applyLook(long soldierLook)
    {
        for (ModelRenderer leg : new ModelRenderer[] {LegLeft01, LegRight01}) leg.scaleY = LEG;

        orig = SoldierLook.get(soldierLook, SoldierLook.ORIGINAL);

        //hide soldier-mesh parts by default, then reveal the active look's set
        for (ModelRenderer r : soldierParts) r.isHidden = true;
        // Reset before showPartsFor so a look that does not set these does not inherit the
        // previous look's values.
        gear = 0;
        sword = false;
        showPartsFor(orig);

        //per-look placement
        switch (orig)
        {
        case MIKASA:
            OTurretL.setRotationPoint(11F, -18.5F, 1.5F);
            OTurretR.setRotationPoint(-11F, -18.5F, 1.5F);
            break;
        case RAIJIN:
            OTurretL.setRotationPoint(10F, -16F, 6F);
            OTurretR.setRotationPoint(-10F, -16F, 6F);
            break;
        default:
            OTurretL.setRotationPoint(10.5F, -18F, 2.5F);
            OTurretR.setRotationPoint(-7F, -15F, 10F);
            break;
        }

        //Mikasa has three widely spaced barrels per turret, the other looks two with the middle one hidden
        boolean triple = orig == MIKASA;
        float[] bx = triple ? new float[] {-3F, 0F, 3F} : new float[] {-1.75F, 0F, 1.75F};

        // The chained assignment gives the left and right turrets the same barrel X. Spacing is 3
        // for Mikasa and 1.75 for the rest.
        for (int k = 0; k < 3; k++) tBase[k].rotationPointX = tRev[k].rotationPointX = bx[k];
        OBarrelL2.isHidden = OBarrelR2.isHidden = false;
        if (!triple)
        {
            OBarrelL2.isHidden = true;
            OBarrelR2.isHidden = true;
        }

        //Hayabusa: turrets at 80% scale
        float dedS = orig == HAYABUSA ? 0.80F : 1F;

        for (ModelRenderer w : new ModelRenderer[] {OTurretL, OTurretR})
        {
            w.scaleX = dedS;
            w.scaleY = dedS;
            w.scaleZ = dedS;
        }

        //Hayabusa: right arm at 125% scale and moved outward by 1
        boolean hands = orig == HAYABUSA;
        float handX = hands ? 1.25F : 1F;

        ArmRight01.scaleX = handX;
        ArmRight01.scaleY = handX;
        ArmRight01.scaleZ = handX;
        // Both branches assign the right arm, so switching away from Hayabusa restores the default
        // size and position.
        ArmRight01.rotationPointX = hands ? -12.5F : -11.5F;
        // The left arm is reset every time, so no earlier state survives a look change.
        ArmLeft01.scaleX = 1F;
        ArmLeft01.scaleY = 1F;
        ArmLeft01.scaleZ = 1F;
        ArmLeft01.rotationPointX = 11.5F;
    }

    //shows the active look's own parts and hides the other looks' parts (their glow twins and children follow them)
    private void showPartsFor(int look)
    {
        for (int k = 1; k < lookParts.length; k++) for (ModelRenderer r : lookParts[k]) r.isHidden = k != look;
    }

    @Override
    public void applyNormalPose(float f, float f1, float f2, float f3, float f4, IShipEmotion ent)
    {
        super.applyNormalPose(f, f1, f2, f3, f4, ent);

        // Clamped so walking drag stays at or below 0.30, under the sprint drag of 0.55.
        float swing = Math.min(1F, f1);
        // Fast enough leg swing counts as sprinting even without the sprint flag.
        boolean sprint = ent.getIsSprinting() || f1 > 0.9F;
        boolean strike = ent.getAttackTick() > 30;
        boolean sit = ent.getIsSitting() || ent.getIsRiding() || ent.getRidingState() > 0;
        float ff = Mth.cos(f2 * 0.08F);
        //arms spread slightly outward while neither attacking nor resting
        if (!strike && !sit)
        {
            float heldR = (orig == MIKASA || orig == KAIO || orig == HARBOR || orig == PHANTOM) ? 0.12F : 0F;

            ArmLeft01.rotateAngleZ  -= (orig == HAYABUSA) ? 0.05F : heldR;
            ArmRight01.rotateAngleZ += (orig == HAYABUSA) ? 0.30F : heldR;
        }

        animateCoat(swing, sprint, ff);
        animateTurrets(f2, strike);
        animateMonsterHeads(f2, strike);
        animateTentacles(f2, strike);
        animateTowers(f2, strike);
        // For Aotaka this overwrites the right arm angles, discarding the spread added at line
        // 165.
        animateUmbrella(f2, strike, sit);
        animateClaw(f2, strike);
        // Runs last, after every animation that reads the body pose.
        liftForLegs();

        //Hayabusa: fixed right arm pose while resting
        if (orig == HAYABUSA && sit && !strike)
        {
            ArmRight01.rotateAngleX = -0.35F;
            ArmRight01.rotateAngleY = 0F;
            ArmRight01.rotateAngleZ = 0.55F;
            // This runs after animateClaw, so the -0.3 forearm here overrides the claw's -0.35
            // bend limit while sitting.
            ArmRight02.rotateAngleX = -0.3F;
        }
    }

    @Override
    public void applyDeadPose(float f, float f1, float f2, float f3, float f4, IShipEmotion ent)
    {
        super.applyDeadPose(f, f1, f2, f3, f4, ent);

        liftForLegs();
        // Dead pose is treated as resting and not attacking.
        animateUmbrella(f2, false, true);
        animateClaw(f2, false);
    }

    //coat panels and loincloth follow the legs and fly back with movement speed
    private void animateCoat(float swingAmount, boolean sprint, float flutter)
    {
        float legL = LegLeft01.rotateAngleX;
        float legR = LegRight01.rotateAngleX;
        float drag = sprint ? 0.55F : swingAmount * 0.30F;
        //back panel
        OCoatBack.rotateAngleX     = 0.04F + drag * 0.25F;
        OCoatBackTail.rotateAngleX = 0.06F + drag + flutter * 0.03F;
        //side panels
        OCoatSideL.rotateAngleZ = -0.03F;
        OCoatSideR.rotateAngleZ =  0.03F;
        // Only a forward leg swing (negative X) pulls the side tails; a backward swing is ignored.
        OCoatSideLTail.rotateAngleX = Math.min(0F, legL) * 0.60F + drag * 0.60F;
        OCoatSideRTail.rotateAngleX = Math.min(0F, legR) * 0.60F + drag * 0.60F;
        OCoatSideLTail.rotateAngleZ = -0.08F - drag * 0.10F;
        OCoatSideRTail.rotateAngleZ = 0.08F + drag * 0.10F;
        //front panels, flared when sprinting
        OCoatFrontLTail.rotateAngleX = Math.min(0F, legL) * 1.05F - 0.02F + (sprint ? 0.20F : 0F);
        OCoatFrontRTail.rotateAngleX = Math.min(0F, legR) * 1.05F - 0.02F + (sprint ? 0.20F : 0F);
        OCoatFrontLTail.rotateAngleZ = -0.05F;
        OCoatFrontRTail.rotateAngleZ = 0.05F;
        //loins track the legs
        KLoinFront.rotateAngleX = Math.min(0F, Math.min(legL, legR)) * 1.05F;
        // The back loin follows only the backward swing, the front loin only the forward one.
        KLoinBack.rotateAngleX = Math.max(0F, Math.max(legL, legR)) * 0.9F + drag * 0.5F + 0.05F;
        KBeltChain.rotateAngleX = Math.min(0F, legL) * 0.8F;
    }

    //turrets follow the head yaw; barrels rest raised when idle and level with recoil when attacking
    private void animateTurrets(float ageInTicks, boolean strike)
    {
        float yaw   = Head.rotateAngleY * 0.7F;
        float slant = orig == MIKASA ? -0.85F : orig == RAIJIN ? -1.10F : -1.45F;
        float out   = orig == MIKASA ? 0.3F : orig == RAIJIN ? 0.2F : 0F;  //idle outward yaw per look
        float pitch = strike ? -0.08F : slant + Mth.cos(ageInTicks * 0.05F) * 0.03F;

        OTurretL.rotateAngleY = yaw - (strike ? 0F : out);
        OTurretR.rotateAngleY = yaw + (strike ? 0F : out);

        // Only the positive half of the sine pushes the barrels back, once about every 10.5 ticks
        // (2pi / 0.6).
        float recoil = strike ? Math.max(0F, Mth.sin(ageInTicks * 0.6F)) * 0.07F : 0F;

        for (int k = 0; k < 3; k++)
        {
            for (ModelRenderer r : new ModelRenderer[] {tBase[k], tRev[k]})
            {
                r.rotateAngleX = pitch;
                r.offsetZ = recoil * (k == 1 ? 0.6F : 1F);  //middle barrel recoils less
            }
        }
    }

    //monster head jaw chatter and skull look-around
    private void animateMonsterHeads(float ageInTicks, boolean strike)
    {
        float jaw = strike ? 0.85F + Mth.sin(ageInTicks * 0.5F) * 0.15F : 0.22F + Mth.sin(ageInTicks * 0.1F) * 0.12F;
        KHeadLJaw.rotateAngleX = jaw;
        // Strike range is 0.60 to 0.90; idle range is 0.16 to 0.40.
        KHeadRJaw.rotateAngleX = Mth.clamp(jaw + (strike ? -0.10F : 0.06F), 0F, 1.1F);   //offset beat
        PHeadLJaw.rotateAngleX = jaw;
        PHeadRJaw.rotateAngleX = jaw;

        float look = Head.rotateAngleY * 0.5F;

        KHeadLSkull.rotateAngleY = look + 0.15F;
        KHeadRSkull.rotateAngleY = look - 0.15F;
        KHeadLSkull.rotateAngleX = Mth.sin(ageInTicks * 0.07F) * 0.05F - (strike ? 0.15F : 0F);
        KHeadRSkull.rotateAngleX = Mth.sin(ageInTicks * 0.07F + 1F) * 0.05F - (strike ? 0.15F : 0F);
    }

    //tentacle chains with a rippling sway; the head mount cancels the accumulated pitch and the skull counters the first joint's yaw
    private void animateTentacles(float ageInTicks, boolean strike)
    {
        for (int k = 0; k < 2; k++)
        {
            ModelRenderer[] tArr = k == 0 ? tentL : tentR;
            float side = k == 0 ? 1F : -1F;   //mirrors the yaw for the right side
            float acc = 0F;

            for (int j = 0; j < tArr.length; j++)
            {
                float pitch = j == 0 ? 0.25F : 0.35F;
                if (strike) pitch += j == 0 ? -0.15F : 0.06F;
                float ripple = Mth.sin(ageInTicks * 0.09F + j * 0.8F + k * 1.7F) * 0.09F;
                tArr[j].rotateAngleX = pitch + ripple;
                // Read back after assignment so the sum includes the ripple.
                acc += tArr[j].rotateAngleX;

                if (j == 0)
                {
                    float fold = 1.35F + Mth.sin(ageInTicks * 0.05F + k) * 0.06F - (strike ? 0.35F : 0F);
                    tArr[j].rotateAngleY = fold * side;
                }
            }

            ModelRenderer mount = k == 0 ? PHeadMountL : PHeadMountR;
            ModelRenderer skull = k == 0 ? PHeadLSkull : PHeadRSkull;
            // Cancels the summed chain pitch. At idle the base pitches are 0.25 + 4 * 0.35 = 1.65
            // plus ripple. The first joint's yaw is not undone here, so the mount is only level in
            // pitch.
            mount.rotateAngleX = -acc;
            skull.rotateAngleY = -tArr[0].rotateAngleY;
            skull.rotateAngleX = strike ? 0.20F : Mth.sin(ageInTicks * 0.07F + k) * 0.06F;
        }
    }

    //Aotaka towers: scan when idle, follow the head and fire when attacking; flag sways
    private void animateTowers(float ageInTicks, boolean strike)
    {
        // Other looks return early, leaving the tower parts untouched.
        if (orig != AOTAKA) return;

        float tTurn = strike ? Head.rotateAngleY * 0.8F : Mth.sin(ageInTicks * 0.02F) * 0.15F;

        ATower0Head.rotateAngleY = tTurn;
        ATower1Head.rotateAngleY = tTurn;

        for (int k = 0; k < towG.length; k++)
        {
            ModelRenderer g = towG[k];
            g.rotateAngleX = strike ? 1.15F : 0F;
            // Base height -4. During strike each gun rises up to 1.2, and the k * 0.8 phase
            // staggers them.
            g.rotationPointY = -4F + (strike ? Math.max(0F, Mth.sin(ageInTicks * 0.55F + k * 0.8F)) * 1.2F : 0F);
        }

        AFlag.rotateAngleY = Mth.sin(ageInTicks * 0.12F) * 0.25F;
    }

    //Aotaka umbrella held in the right hand
    private void animateUmbrella(float ageInTicks, boolean strike, boolean sit)
    {
        if (orig != AOTAKA) return;

        // Grows with age, so the hub spins at a constant 0.012 rad per tick.
        AUmbHub.rotateAngleY = ageInTicks * 0.012F;

        ArmRight01.rotateAngleX = (sit ? -0.60F : -0.30F) + Mth.cos(ageInTicks * 0.05F) * 0.02F;
        ArmRight01.rotateAngleY = 0F;
        ArmRight01.rotateAngleZ = 0.25F;
        ArmRight02.rotateAngleX = sit ? -1.90F : -2.00F;

        //the shaft keeps a fixed lean relative to the body: undo the body-arm-hand rotation chain, then apply the lean
        float leanX = strike ? -0.15F : -0.38F;
        float leanZ = 0.18F;
        // Composed parent-first, as the renderer nests them: body, upper arm, forearm, hand. Lines
        // 323-326 must run before this so the matrix uses this frame's arm angles, not last
        // frame's.
        float[] hand = mul(mul(mul(rot(BodyMain), rot(ArmRight01)), rot(ArmRight02)), rot(HandRight));

        // A rotation matrix's inverse is its transpose, so hand * (hand^T * Rz * Rx) = Rz * Rx.
        // The shaft's final lean is then independent of how the arm is posed.
        setRotation(AUmbShaft, mul(transpose(hand), mul(rotZ(leanZ), rotX(leanX))));

        //charms and anchor sway
        AUmbCharm0Chain.rotateAngleX = 0.60F + Mth.sin(ageInTicks * 0.09F) * 0.12F;
        AUmbCharm1Chain.rotateAngleX = 0.60F + Mth.sin(ageInTicks * 0.09F + 1.5F) * 0.12F;
        AUmbAnchor.rotateAngleZ = Mth.sin(ageInTicks * 0.08F) * 0.15F;
    }

    //Hayabusa claw: talons flex and spread when attacking, cubes float and tumble around it
    private void animateClaw(float ageInTicks, boolean strike)
    {
        if (orig != HAYABUSA) return;

        // min keeps the more negative angle, so the forearm is never straighter than -0.35.
        if (!strike) ArmRight02.rotateAngleX = Math.min(ArmRight02.rotateAngleX, -0.35F);   //keep the forearm bent at least this far

        float actuate = Mth.sin(ageInTicks * 0.08F) * 0.08F;

        for (int k = 0; k < 4; k++)
        {
            ModelRenderer[] toe = clF[k];

            // k - 1.5 gives -1.5, -0.5, 0.5, 1.5, a symmetric fan. It spreads to ±0.33 when
            // striking and ±0.075 at idle.
            toe[0].rotateAngleX = strike ? (k - 1.5F) * 0.22F : (k - 1.5F) * 0.05F;
            toe[0].rotateAngleZ = -((strike ? 0.10F : 0.30F) + actuate * (k % 2 == 0 ? 1 : -1));   //alternate talons flex in opposite directions
            toe[1].rotateAngleZ = -(strike ? 0.20F : 0.40F + actuate);
            toe[2].rotateAngleZ = -(strike ? 0.30F : 0.50F);
        }

        //cubes drift around their base positions and tumble
        for (int k = 0; k < clC.length; k++)
        {
            ModelRenderer c = clC[k];
            float[] b = clB[k];

            c.rotationPointX = b[0] + Mth.sin(ageInTicks * 0.045F + k * 1.9F) * 1.3F;
            c.rotationPointY = b[1] + Mth.sin(ageInTicks * 0.06F + k * 0.7F) * 1.8F;
            c.rotationPointZ = b[2] + Mth.cos(ageInTicks * 0.05F + k * 2.3F) * 1.3F;
            // Spin rate multipliers of 1 to 3 keep neighbouring cubes out of step.
            c.rotateAngleX = ageInTicks * 0.025F * (1 + k % 3);
            c.rotateAngleY = ageInTicks * 0.035F * (1 + k % 2);
        }
    }

    @Override
    protected void attackStance(float ticks)
    {
        // Shake swings ±0.03. Kaio and Phantom add it to one arm and subtract it from the other,
        // so the arms move opposite.
        float shake = Mth.cos(ticks * 0.2F) * 0.03F;

        switch (orig)
        {
        case MIKASA:
            BodyMain.rotateAngleY = -0.2F;
            ArmRight01.rotateAngleX = -1.5F + shake;
            ArmRight01.rotateAngleZ = -0.1F;
            ArmRight02.rotateAngleX = 0F;
            ArmLeft01.rotateAngleX = -0.9F;
            ArmLeft01.rotateAngleZ = 0.2F;
            ArmLeft02.rotateAngleX = -1.6F;
            LegLeft01.rotateAngleX = -0.35F;
            LegRight01.rotateAngleX = 0.3F;
            break;
        case AOTAKA:
            ArmLeft01.rotateAngleX = -0.3F;
            LegLeft01.rotateAngleX = -0.2F;
            LegRight01.rotateAngleX = 0.2F;
            break;
        case HAYABUSA:
            BodyMain.rotateAngleY = -0.25F;
            BodyMain.rotateAngleX = 0.12F;
            ArmRight01.rotateAngleX = -1.4F + shake;
            ArmRight01.rotateAngleZ = 0.45F;
            ArmRight02.rotateAngleX = -0.5F;
            ArmLeft01.rotateAngleX = 0.35F;
            ArmLeft01.rotateAngleZ = -0.2F;
            LegRight01.rotateAngleX = -0.45F;
            LegRight02.rotateAngleX = 0.5F;
            LegLeft01.rotateAngleX = 0.35F;
            break;
        case RAIJIN:
            ArmRight01.rotateAngleX = -1.6F + shake;
            ArmRight01.rotateAngleY = -0.15F;
            ArmRight02.rotateAngleX = 0F;
            ArmLeft01.rotateAngleX = 0.2F;
            ArmLeft01.rotateAngleZ = -0.25F;
            LegLeft01.rotateAngleX = -0.25F;
            LegRight01.rotateAngleX = 0.2F;
            break;
        case KAIO:
            BodyMain.rotateAngleX = 0.08F;
            ArmLeft01.rotateAngleX = -1.1F + shake;
            ArmLeft01.rotateAngleZ = -0.6F;
            ArmLeft02.rotateAngleX = -0.6F;
            ArmRight01.rotateAngleX = -1.1F - shake;
            ArmRight01.rotateAngleZ = 0.6F;
            ArmRight02.rotateAngleX = -0.6F;
            LegLeft01.rotateAngleX = -0.2F;
            LegLeft01.rotateAngleZ = -0.15F;
            LegRight01.rotateAngleX = 0.15F;
            LegRight01.rotateAngleZ = 0.15F;
            break;
        case HARBOR:
            BodyMain.rotateAngleY = 0.3F;
            ArmRight01.rotateAngleX = -0.6F;
            ArmRight01.rotateAngleZ = 0.35F;
            ArmRight02.rotateAngleX = -1.7F;
            ArmLeft01.rotateAngleX = -1.2F + shake;
            ArmLeft01.rotateAngleZ = 0.1F;
            LegLeft01.rotateAngleX = -0.4F;
            LegLeft02.rotateAngleX = 0.35F;
            LegRight01.rotateAngleX = 0.3F;
            break;
        case PHANTOM:
            BodyMain.rotateAngleX = 0.3F;
            // Subtracts so the head keeps its existing look pitch while the body leans forward
            // 0.3.
            Head.rotateAngleX -= 0.3F;
            ArmRight01.rotateAngleX = -1.2F + shake;
            ArmRight01.rotateAngleZ = 0.3F;
            ArmRight02.rotateAngleX = -0.3F;
            ArmLeft01.rotateAngleX = -0.5F - shake;
            ArmLeft01.rotateAngleZ = -0.6F;
            LegLeft01.rotateAngleX = -0.5F;
            LegLeft02.rotateAngleX = 0.6F;
            LegRight01.rotateAngleX = 0.4F;
            LegRight02.rotateAngleX = 0.3F;
            break;
        default:
            // Any look not listed above keeps the parent stance.
            super.attackStance(ticks);
            break;
        }
    }

    //3x3 row-major rotation matrices; rot() composes a part's rotation as Z * Y * X
    private static float[] rotX(float a) {float c = Mth.cos(a), s = Mth.sin(a); return new float[] {1, 0, 0, 0, c, -s, 0, s, c};}
    private static float[] rotY(float a) {float c = Mth.cos(a), s = Mth.sin(a); return new float[] {c, 0, s, 0, 1, 0, -s, 0, c};}
    private static float[] rotZ(float a) {float c = Mth.cos(a), s = Mth.sin(a); return new float[] {c, -s, 0, s, c, 0, 0, 0, 1};}

    /**
     * The order must match setRotation; changing it here without changing the extraction gives
     * wrong angles.
     */
    private static float[] rot(ModelRenderer m) {return mul(mul(rotZ(m.rotateAngleZ), rotY(m.rotateAngleY)), rotX(m.rotateAngleX));}

    private static float[] mul(float[] a, float[] b)
    {
        float[] r = new float[9];

        // Standard row-major 3x3 product; argument order matters.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) r[i*3 + j] = a[i*3]*b[j] + a[i*3 + 1]*b[3 + j] + a[i*3 + 2]*b[6 + j];

        return r;
    }

    private static float[] transpose(float[] a) {return new float[] {a[0], a[3], a[6], a[1], a[4], a[7], a[2], a[5], a[8]};}

    //extracts Euler angles from a Z * Y * X rotation matrix
    private static void setRotation(ModelRenderer box, float[] r)
    {
        // For R = Rz*Ry*Rx, r[6] = -sinY, r[7]/r[8] = tanX and r[3]/r[0] = tanZ. The clamp keeps
        // asin defined when rounding pushes |r[6]| slightly above 1. Near Y = ±pi/2, cosY is about
        // 0 and X and Z can no longer be told apart.
        box.rotateAngleY = (float)Math.asin(Mth.clamp(-r[6], -1F, 1F));
        box.rotateAngleX = (float)Math.atan2(r[7], r[8]);
        box.rotateAngleZ = (float)Math.atan2(r[3], r[0]);
    }


}
