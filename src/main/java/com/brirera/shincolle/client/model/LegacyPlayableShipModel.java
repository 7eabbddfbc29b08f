/*
 * Builds a ship entity model from a baked ModelPart tree, resolving named parts by slash-separated
 * paths once in the constructor. Each frame setupAnim picks one posing route: an out-of-fuel pose,
 * the legacy dead pose, a legacy living pose, or procedural walk, sprint, combat, hair and rigging
 * motion with an optional sit scenario. Each route leaves its results in shared fields: the scale
 * transform, modelY and the living, sit and dead offsets. renderToBuffer reads those fields to
 * move the pose stack before drawing, so a posing call (setupAnim, poseDead or poseLiving) must
 * run before rendering the frame.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.state.ShipModelVisibilityTable;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.item.ItemStack;

/** Shared playable ship model geometry; subclasses supply the skeleton paths. */
abstract class LegacyPlayableShipModel<T extends ShipEntity> extends EntityModel<T>
        implements LegacyDeadPoseModel, ShipHeldItemModel {
    private final ModelPart root;
    /**
     * Set on every setupAnim call. It is null when the entity is not a PlayableShipEntity, and
     * expressions and the fuel pose are then skipped.
     */
    private PlayableShipEntity displayedShip;
    /**
     * Scale-dependent root transform. It is rebuilt whenever a scale level is applied and is the
     * first thing renderToBuffer applies.
     */
    private LegacyModelTransforms.Transform transform;
    private int scaleLevel;
    private final LegacyModelData legacy;
    /**
     * Parts of the legacy data keyed by name. This is null when the model class has no legacy
     * data.
     */
    private final Map<String, List<ModelPart>> legacyParts;
    private final LegacyLivingPose livingPose;
    private final LegacyFuelPose fuelPose;
    /**
     * The three offsets are extra translations that renderToBuffer applies only when non-null.
     * Each posing route clears the ones it does not use, so a stale offset from a previous route
     * is not added.
     */
    private float[] livingOffset;
    private float[] deadOffset;
    private float[] sitOffset;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart body;
    private final ModelPart butt;
    private final ModelPart skirt01;
    private final ModelPart skirt02;
    private final ModelPart leftLowerArm;
    private final ModelPart rightLowerArm;
    private final ModelPart glowBody;
    private final ModelPart glowHead;
    private final ModelPart ahoge;
    private final ModelPart hairL01;
    private final ModelPart hairL02;
    private final ModelPart hairR01;
    private final ModelPart hairR02;
    /**
     * Hibiki rear hair chain. Entry 0 is Hair01 itself and entries 1 to 5 are the Hair02a1 to
     * Hair02e1 roots; the tip array holds the five matching a2 to e2 children in the same letter
     * order.
     */
    private final ModelPart[] hibikiRearFirst;
    private final ModelPart[] hibikiRearTip;
    private final ModelPart rearRig;
    private final ModelPart centerTurret;
    private final ModelPart leftSideCannon;
    private final ModelPart rightSideCannon;
    private final ModelPart equipmentBase;
    private final ModelPart hibikiHatBase;
    private final ModelPart hibikiHair01;
    private final ModelPart hibikiHair02f1;
    private final ModelPart hibikiAltHatBase;
    private final ModelPart hibikiArmor;
    private final PlayableShipWalkPose.Variant walkVariant;
    /**
     * Vertical bob produced by the procedural secondary motion. The out-of-fuel, dead and living
     * routes zero it so those poses are not lifted.
     */
    private float modelY;

    protected LegacyPlayableShipModel(
            ModelPart root,
            String headPath,
            String leftArmPath,
            String rightArmPath,
            String leftLegPath,
            String rightLegPath,
            PlayableShipWalkPose.Variant walkVariant) {
        // Starts at scale level 0 until setupAnim or poseDead supplies the entity's real level.
        this.transform = LegacyModelTransforms.forModel(getClass(), 0);
        this.legacy = LegacyModelData.forModel(getClass());
        this.root = root;
        // Without legacy data the parts map stays null, and the living pose, fuel pose and sit
        // lookups are handed null.
        this.legacyParts = legacy == null ? null : legacy.index(root);
        this.livingPose = LegacyLivingPose.forModel(getClass(), legacyParts);
        // A fuel pose is only created for model classes flagged for advanced expressions;
        // otherwise the out-of-fuel route falls back to the dead pose.
        this.fuelPose = LegacyExpressions.advanced(getClass())
                ? new LegacyFuelPose(LegacyModelTransforms.legacyName(getClass()), legacyParts) : null;
        // Every path here must exist in the baked tree, because ModelPart.getChild throws for an
        // unknown child name.
        this.head = part(root, headPath);
        this.leftArm = part(root, leftArmPath);
        this.rightArm = part(root, rightArmPath);
        this.leftLeg = part(root, leftLegPath);
        this.rightLeg = part(root, rightLegPath);
        this.body = part(root, "BodyMain");
        this.butt = part(root, "BodyMain/Butt");
        this.skirt01 = part(root, "BodyMain/Butt/Skirt01");
        this.skirt02 = part(root, "BodyMain/Butt/Skirt01/Skirt02");
        // Lower arms hang under the subclass-supplied arm paths, but their child names are fixed
        // as ArmLeft02 and ArmRight02.
        this.leftLowerArm = part(root, leftArmPath + "/ArmLeft02");
        this.rightLowerArm = part(root, rightArmPath + "/ArmRight02");
        this.glowBody = part(root, "GlowBodyMain");
        this.glowHead = part(root, "GlowBodyMain/GlowHead");
        this.ahoge = part(root, headPath + "/Hair/Ahoke");
        this.hairL01 = part(root, headPath + "/Hair/HairL01");
        this.hairL02 = part(root, headPath + "/Hair/HairL01/HairL02");
        this.hairR01 = part(root, headPath + "/Hair/HairR01");
        this.hairR02 = part(root, headPath + "/Hair/HairR01/HairR02");
        // Hat, rear hair and armor parts are resolved only for the Hibiki variant. Every method
        // that touches them is reached only behind a HIBIKI check.
        if (walkVariant == PlayableShipWalkPose.Variant.HIBIKI) {
            String rearRoot = headPath + "/HairMain/Hair01/";
            this.hibikiRearFirst = new ModelPart[]{
                    part(root, headPath + "/HairMain/Hair01"),
                    part(root, rearRoot + "Hair02a1"), part(root, rearRoot + "Hair02b1"),
                    part(root, rearRoot + "Hair02c1"), part(root, rearRoot + "Hair02d1"),
                    part(root, rearRoot + "Hair02e1")};
            this.hibikiRearTip = new ModelPart[]{
                    part(root, rearRoot + "Hair02a1/Hair02a2"), part(root, rearRoot + "Hair02b1/Hair02b2"),
                    part(root, rearRoot + "Hair02c1/Hair02c2"), part(root, rearRoot + "Hair02d1/Hair02d2"),
                    part(root, rearRoot + "Hair02e1/Hair02e2")};
            this.hibikiHatBase = part(root, headPath + "/HairMain/HatBase");
            // This is the same part as hibikiRearFirst[0]; it is kept separately so hat style 2
            // can hide it.
            this.hibikiHair01 = part(root, headPath + "/HairMain/Hair01");
            this.hibikiHair02f1 = part(root, headPath + "/HairMain/Hair02f1");
            this.hibikiAltHatBase = part(root, "GlowBodyMain/GlowHead/HatBase2");
            this.hibikiArmor = part(root, leftArmPath + "/ArmLeft02/EquipTL03");
        } else {
            // Empty arrays and null parts for other variants, so nothing here refers to
            // Hibiki-only geometry.
            this.hibikiRearFirst = new ModelPart[0];
            this.hibikiRearTip = new ModelPart[0];
            this.hibikiHatBase = null;
            this.hibikiHair01 = null;
            this.hibikiHair02f1 = null;
            this.hibikiAltHatBase = null;
            this.hibikiArmor = null;
        }
        // The rigging parts are resolved for all variants, so every subclass tree must contain
        // these equipment paths.
        this.rearRig = part(root, "BodyMain/EquipBase/EquipMain01/EquipMain03/EquipHead01");
        this.equipmentBase = part(root, "BodyMain/EquipBase");
        this.centerTurret = part(root, "BodyMain/EquipBase/EquipC01/EquipC02");
        this.leftSideCannon = part(root, "BodyMain/EquipBase/EquipC01/EquipC02/EquipC04a");
        this.rightSideCannon = part(root, "BodyMain/EquipBase/EquipC01/EquipC02/EquipC05a");
        this.walkVariant = walkVariant;
    }

    @Override
    public boolean poseDead(int scale) {
        if (legacy == null || !legacy.hasDeadPose(scale)) {
            return false;
        }
        scaleLevel = scale;
        transform = LegacyModelTransforms.forModel(getClass(), scale);
        livingOffset = null;
        sitOffset = null;
        // The body is reset first so the dead rotations replace, rather than add to, whatever the
        // previous frame left on the parts.
        LegacyExpressions.resetBodyPose(root, legacyParts);
        legacy.applyDeadPose(legacyParts, scale);
        modelY = 0F;
        deadOffset = legacy.deadOffset(scale);
        return true;
    }

    /**
     * Walks one child per path segment; for example "BodyMain/Butt" resolves
     * root.getChild("BodyMain").getChild("Butt").
     */
    private static ModelPart part(ModelPart root, String path) {
        ModelPart current = root;
        for (String name : path.split("/")) {
            current = current.getChild(name);
        }
        return current;
    }

    /**
     * The path is resolved again on every call rather than cached.
     */
    protected final void setVisible(String path, boolean visible) {
        part(root, path).visible = visible;
    }

    protected final ModelPart part(String path) {
        return part(root, path);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The scale and transform are refreshed every frame, so a change in the ship's scale level
        // shows up on the next frame.
        scaleLevel = entity.scaleLevel();
        displayedShip = entity instanceof PlayableShipEntity ship ? ship : null;
        transform = LegacyModelTransforms.forModel(getClass(), scaleLevel);
        // Out-of-fuel route with a fuel pose. The order is: reset the whole tree, apply visibility
        // states, apply expressions, apply the fuel pose, apply the hungry expression, then copy
        // rotations onto the glow parts. The fuel offset is stored in deadOffset so that
        // renderToBuffer translates by it.
        if (LegacyExpressions.outOfFuel(entity) && fuelPose != null && displayedShip != null) {
            root.resetPose();
            LegacyModelStates.apply(getClass(), legacyParts, displayedShip);
            LegacyExpressions.apply(getClass(), legacyParts, displayedShip);
            fuelPose.apply(LegacyPoseContext.from(entity, ageInTicks), limbSwing, limbSwingAmount,
                    ageInTicks, netHeadYaw, headPitch);
            LegacyExpressions.applyHungry(getClass(), legacyParts, displayedShip);
            legacy.syncGlowRotations(legacyParts);
            deadOffset = fuelPose.offset();
            sitOffset = null;
            livingOffset = null;
            modelY = 0F;
            return;
        }
        // Out of fuel but without a usable fuel pose, the dead pose is tried next. If poseDead
        // returns false, execution continues into the living routes below.
        if (LegacyExpressions.outOfFuel(entity) && poseDead(scaleLevel)) {
            LegacyModelStates.apply(getClass(), legacyParts, displayedShip);
            if (displayedShip != null && walkVariant == PlayableShipWalkPose.Variant.HIBIKI) {
                applyHibikiHatStyle(displayedShip.hatStyle());
            }
            return;
        }
        deadOffset = null;
        sitOffset = null;
        // A living pose that preserves the current pose keeps last frame's rotations; in every
        // other case the body is reset before posing.
        if (livingPose == null || !livingPose.preservesCurrent()) {
            LegacyExpressions.resetBodyPose(root, legacyParts);
        }
        LegacyModelStates.apply(getClass(), legacyParts, displayedShip);
        if (entity instanceof PlayableShipEntity playable) {
            // Rigging and, for Hibiki, the armor piece follow the ship's visibility toggles before
            // any pose runs.
            equipmentBase.visible = playable.isRiggingVisible();
            if (walkVariant == PlayableShipWalkPose.Variant.HIBIKI) {
                hibikiArmor.visible = playable.isArmorVisible();
            }
        }
        // Legacy living route. Once the living pose is applied it returns early, so none of the
        // procedural motion below is applied.
        if (livingPose != null) {
            if (displayedShip != null) {
                LegacyExpressions.apply(getClass(), legacyParts, displayedShip);
            }
            livingPose.apply(LegacyPoseContext.from(entity, ageInTicks),
                    limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            livingOffset = livingPose.offset();
            modelY = 0F;
            legacy.syncGlowRotations(legacyParts);
            return;
        }
        // Procedural route, used when the model has no legacy living pose. Steps run in order and
        // later poses overwrite or add to earlier ones: walk, then sprint, then ranged, then the
        // melee swing, then the hair and rigging motion.
        PlayableShipHeadPose headPose = PlayableShipHeadPose
                .fromLookDegrees(netHeadYaw, headPitch);
        if (displayedShip != null) {
            LegacyExpressions.apply(getClass(), legacyParts, displayedShip);
        }
        head.xRot = headPose.xRot();
        head.yRot = headPose.yRot();
        head.zRot = entity instanceof PlayableShipEntity ship ? ship.clientHeadTilt(ageInTicks) : 0F;
        PlayableShipWalkPose walkPose = PlayableShipWalkPose.calculate(
                walkVariant, limbSwing, limbSwingAmount, ageInTicks);
        leftArm.xRot = walkPose.leftArmX();
        leftArm.zRot = walkPose.leftArmZ();
        rightArm.xRot = walkPose.rightArmX();
        rightArm.zRot = walkPose.rightArmZ();
        // With rigging hidden, the arms are opened 0.1 radians further from the body: the left arm
        // gains 0.1 and the right arm loses 0.1 on Z.
        if (entity instanceof PlayableShipEntity playable && !playable.isRiggingVisible()) {
            leftArm.zRot += 0.1F;
            rightArm.zRot -= 0.1F;
        }
        leftLeg.xRot = walkPose.leftLegX();
        rightLeg.xRot = walkPose.rightLegX();
        PlayableShipSecondaryMotion secondaryMotion = PlayableShipSecondaryMotion.calculate(
                walkVariant, limbSwing, ageInTicks, entity.isInWater());
        modelY = secondaryMotion.modelY();
        ahoge.yRot = secondaryMotion.ahogeY();
        // The sprint pose replaces the walk values for the arms and body and adds to the head and
        // leg values.
        if (PlayableShipSprintPose.shouldApply(entity.isSprinting(), limbSwingAmount)) {
            applySprintPose(PlayableShipSprintPose.calculate(walkVariant, ageInTicks));
        }
        if (entity instanceof PlayableShipEntity playable
                && PlayableShipCombatPose.showsRangedPose(playable.rangedAttackPoseTicks())) {
            applyRangedPose(PlayableShipCombatPose.ranged(walkVariant));
        }
        // Positive synced melee ticks take priority; otherwise the progress comes from
        // EntityModel.attackTime. The swing is added on top of whatever arm pose came before.
        float meleeProgress = entity instanceof PlayableShipEntity playable && playable.meleeAttackPoseTicks() > 0
                ? PlayableShipCombatPose.syncedMeleeProgress(playable.meleeAttackPoseTicks())
                : attackTime;
        PlayableShipCombatPose.SwingDelta swing = PlayableShipCombatPose.swing(meleeProgress);
        rightArm.xRot += swing.xRot();
        rightArm.yRot += swing.yRot();
        rightArm.zRot += swing.zRot();
        // Hair and rigging read the head rotation after any sprint change to the head has been
        // applied.
        applySideHairMotion(PlayableShipSideHairMotion.calculate(
                walkVariant, limbSwing, ageInTicks, head.xRot, head.zRot));
        if (walkVariant == PlayableShipWalkPose.Variant.HIBIKI) {
            applyHibikiRearHairMotion(HibikiRearHairMotion.calculate(
                    limbSwing, ageInTicks, head.xRot, head.zRot));
        }
        applyRiggingMotion(PlayableShipRiggingMotion.calculate(
                limbSwing, ageInTicks, head.xRot, head.yRot));
        // Sit scenarios need legacy data. This check only runs when there is no living pose; the
        // sit pose overrides the procedural pose and supplies its own render offset.
        if (legacy != null && livingPose == null) {
            LegacySitPoses.Scenario sit = LegacySitPoses.select(
                    LegacyModelTransforms.legacyName(getClass()), entity);
            if (sit != null) {
                sitOffset = sit.apply(legacyParts);
                legacy.syncGlowRotations(legacyParts);
            }
        }
        // The glow overlay copies the final body and head rotations last, so it lines up with
        // every change made above.
        copyRotation(body, glowBody);
        copyRotation(head, glowHead);
    }

    private static void copyRotation(ModelPart source, ModelPart target) {
        target.xRot = source.xRot;
        target.yRot = source.yRot;
        target.zRot = source.zRot;
    }

    protected final boolean usesLegacyLivingPose() {
        return livingPose != null;
    }

    /**
     * Alternate entry that poses from a pose context instead of an entity. It returns false when
     * the model has no legacy living pose. Unlike setupAnim, it resets every part in the tree and
     * takes visibility from the ship visibility table using the context's state.
     */
    final boolean poseLiving(LegacyPoseContext context, float walkPosition, float walkSpeed,
            float ageInTicks, float netHeadYaw, float headPitch) {
        if (livingPose == null) {
            return false;
        }
        root.getAllParts().forEach(ModelPart::resetPose);
        LegacyModelStates.apply(
                ShipModelVisibilityTable.model(LegacyModelTransforms.legacyName(getClass())),
                legacyParts, context.state());
        livingPose.apply(context, walkPosition, walkSpeed, ageInTicks, netHeadYaw, headPitch);
        livingOffset = livingPose.offset();
        legacy.syncGlowRotations(legacyParts);
        return true;
    }

    final float[] livingOffset() {
        return livingOffset;
    }

    /**
     * Held items follow the living pose only while the last posing call left a living offset;
     * otherwise this returns null.
     */
    final LegacyLivingPose heldPose() {
        return livingOffset == null ? null : livingPose;
    }

    /**
     * The style number drives visibility. Example: style 0 shows Hair01 and Hair02f1 with both
     * hats hidden; style 1 adds HatBase; style 2 hides Hair01 and Hair02f1 and shows the alternate
     * hat tilted to -1.35. Styles 3 and 4 show Hair01 with the alternate hat, and only style 4
     * also moves that hat.
     */
    private void applyHibikiHatStyle(int style) {
        hibikiHatBase.visible = style == 1;
        hibikiHair01.visible = style != 2;
        hibikiHair02f1.visible = style == 0 || style == 1;
        hibikiAltHatBase.visible = style >= 2;
        if (style == 2) {
            hibikiAltHatBase.xRot = -1.35F;
            hibikiAltHatBase.z = 1.6F;
        } else if (style == 4) {
            hibikiAltHatBase.xRot = -0.7F;
            hibikiAltHatBase.y = -8.96F;
            hibikiAltHatBase.z = 0.96F;
        }
    }

    /**
     * Arm rotations are set outright. Body and butt change only when the pose asks for it, and the
     * leg delta is added so the walk swing remains.
     */
    private void applyRangedPose(PlayableShipCombatPose.RangedPose pose) {
        if (pose.changesBody()) {
            body.xRot = pose.bodyX();
            butt.xRot = pose.buttX();
        }
        leftArm.xRot = pose.leftArmX();
        leftArm.yRot = pose.leftArmY();
        leftArm.zRot = pose.leftArmZ();
        leftLowerArm.xRot = pose.leftLowerArmX();
        leftLowerArm.zRot = pose.leftLowerArmZ();
        rightArm.xRot = pose.rightArmX();
        rightArm.yRot = pose.rightArmY();
        rightArm.zRot = pose.rightArmZ();
        rightLowerArm.xRot = pose.rightLowerArmX();
        rightLowerArm.zRot = pose.rightLowerArmZ();
        leftLeg.xRot += pose.legXDelta();
        rightLeg.xRot += pose.legXDelta();
    }

    /**
     * Head and legs are changed by adding deltas; body, skirt and arms are set outright.
     */
    private void applySprintPose(PlayableShipSprintPose.Pose pose) {
        head.xRot += pose.headXDelta();
        body.xRot = pose.bodyX();
        skirt01.xRot = pose.skirt01X();
        skirt02.xRot = pose.skirt02X();
        leftArm.xRot = pose.leftArmX();
        leftArm.zRot = pose.leftArmZ();
        rightArm.xRot = pose.rightArmX();
        rightArm.zRot = pose.rightArmZ();
        leftLeg.xRot += pose.legXDelta();
        rightLeg.xRot += pose.legXDelta();
    }

    private void applySideHairMotion(PlayableShipSideHairMotion.Pose pose) {
        hairL01.xRot = pose.left01X();
        hairL01.zRot = pose.left01Z();
        hairL02.xRot = pose.left02X();
        hairL02.zRot = pose.left02Z();
        hairR01.xRot = pose.right01X();
        hairR01.zRot = pose.right01Z();
        hairR02.xRot = pose.right02X();
        hairR02.zRot = pose.right02Z();
    }

    /**
     * Pose arrays are read by index: firstX and firstZ cover all six root parts. Tips a to c swing
     * on X and tips d and e on Z, all from the single tipMotion array.
     */
    private void applyHibikiRearHairMotion(HibikiRearHairMotion.Pose pose) {
        for (int i = 0; i < hibikiRearFirst.length; i++) {
            hibikiRearFirst[i].xRot = pose.firstX()[i];
            hibikiRearFirst[i].zRot = pose.firstZ()[i];
        }
        hibikiRearTip[0].xRot = pose.tipMotion()[0];
        hibikiRearTip[1].xRot = pose.tipMotion()[1];
        hibikiRearTip[2].xRot = pose.tipMotion()[2];
        hibikiRearTip[3].zRot = pose.tipMotion()[3];
        hibikiRearTip[4].zRot = pose.tipMotion()[4];
    }

    /**
     * Both side cannons take the same X rotation, so they move together.
     */
    private void applyRiggingMotion(PlayableShipRiggingMotion motion) {
        rearRig.zRot = motion.rearRigZ();
        centerTurret.yRot = motion.centerTurretY();
        leftSideCannon.xRot = motion.sideCannonX();
        rightSideCannon.xRot = motion.sideCannonX();
    }

    @Override
    public boolean poseHeldItem(PoseStack pose, PlayableShipEntity ship, ItemStack stack, boolean offhand) {
        // Passes the held living pose, which may be null, so item placement can match the current
        // living pose.
        return LegacyHeldItems.pose(getClass(), legacyParts, pose, ship, stack, offhand, heldPose());
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        transform.apply(poseStack);
        poseStack.translate(0D, modelY, 0D);
        if (livingOffset != null) {
            livingPose.applyTransform(poseStack);
        }
        if (sitOffset != null) {
            poseStack.translate(sitOffset[0], sitOffset[1], sitOffset[2]);
        }
        if (deadOffset != null) {
            poseStack.translate(deadOffset[0], deadOffset[1], deadOffset[2]);
        }
        if (legacy != null) {
            legacy.render(root, poseStack, buffer, packedLight, packedOverlay, colour);
        } else {
            root.render(poseStack, buffer, packedLight, packedOverlay, colour);
        }
        poseStack.popPose();
    }
}
