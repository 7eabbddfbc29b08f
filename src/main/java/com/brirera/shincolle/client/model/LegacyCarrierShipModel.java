/*
 * Poses and draws a humanoid legacy ship model, resolving the head, arms, legs, body and glow
 * twins once by slash-separated child paths. setupAnim picks one state: an out-of-fuel pose, a
 * stored dead pose, or a living state. The living state uses either a living-pose helper or a
 * built-in walk, cruiser skill and ranged-attack pose, and may add a mounted pose and a sit pose.
 * Each state leaves its translation in the dead, living, mounted or sit offset fields, and
 * renderToBuffer replays the set ones after the transform and footing. poseDead, poseMounted and
 * poseLiving pose the model directly without setupAnim.
 */
package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.state.ShipModelVisibilityTable;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Shared base for legacy ship models with a named head, arms and legs. It renders the legacy model
 * part tree and only reads a few named part paths for the default walk and attack poses.
 */
abstract class LegacyCarrierShipModel<T extends ShipEntity> extends EntityModel<T>
        implements LegacyDeadPoseModel, ShipHeldItemModel, ShipMiscModel {
    private final ModelPart root;
    private PlayableShipEntity displayedShip;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart body;
    private final ModelPart glowBody;
    private final ModelPart glowHead;
    private final float renderScale;
    private LegacyModelTransforms.Transform transform = LegacyModelTransforms.forModel(getClass(), 0);
    /**
     * Vertical translation that renderToBuffer applies to bring the model to its feet when a
     * transform exists and no dead offset is set.
     */
    private final float footing = LegacyModelFooting.forModel(getClass());
    private final LegacyModelData legacy = LegacyModelData.forModel(getClass());
    private final Map<String, List<ModelPart>> legacyParts;
    private final LegacyLivingPose livingPose;
    private final LegacyFuelPose fuelPose;
    /**
     * Offsets written by the posing methods and replayed by renderToBuffer; each posing path
     * resets the offsets its state does not use.
     */
    private float[] livingOffset;
    private float[] deadOffset;
    private float[] mountedOffset;
    private float[] sitOffset;

    protected LegacyCarrierShipModel(ModelPart root,
                                     String headPath,
                                     String leftArmPath,
                                     String rightArmPath,
                                     String leftLegPath,
                                     String rightLegPath,
                                     PlayableShipWalkPose.Variant walkVariant,
                                     float renderScale) {
        this.root = root;
        this.renderScale = renderScale;
        this.legacyParts = this.legacy == null ? null : this.legacy.index(root);
        this.livingPose = LegacyLivingPose.forModel(getClass(), this.legacyParts);
        this.fuelPose = LegacyExpressions.advanced(getClass())
                ? new LegacyFuelPose(LegacyModelTransforms.legacyName(getClass()), this.legacyParts)
                : null;
        this.head = part(root, headPath);
        this.leftArm = part(root, leftArmPath);
        this.rightArm = part(root, rightArmPath);
        this.leftLeg = part(root, leftLegPath);
        this.rightLeg = part(root, rightLegPath);
        this.body = part(root, "BodyMain");
        this.glowBody = part(root, "GlowBodyMain");
        this.glowHead = part(root, glowPath(headPath));
    }

    /**
     * Prefixes every path segment with Glow, so "Head/Hair" becomes "GlowHead/GlowHair", matching
     * the glow twin's place in the tree.
     */
    private static String glowPath(String headPath) {
        StringBuilder glow = new StringBuilder();
        for (String name : headPath.split("/")) {
            if (glow.length() > 0) glow.append('/');
            glow.append("Glow").append(name);
        }
        return glow.toString();
    }

    protected final ModelPart part(String path) {
        return part(this.root, path);
    }

    /** Adds a model-specific cast/recoil animation on top of the shared ranged-attack pose. */
    protected void applyRangedPose(float elapsedTicks) {}

    /** Toggles the part at the given path without affecting its glow twin. */
    protected final void setVisible(String path, boolean visible) {
        part(this.root, path).visible = visible;
    }

    /**
     * Walks the path from root with one getChild call per segment; "BodyMain" is one step and
     * "BodyMain/Head" two.
     */
    private static ModelPart part(ModelPart root, String path) {
        ModelPart current = root;
        for (String name : path.split("/")) {
            current = current.getChild(name);
        }
        return current;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        this.displayedShip = entity instanceof PlayableShipEntity ship ? ship : null;
        int scaleLevel = entity == null ? 0 : entity.scaleLevel();
        this.transform = LegacyModelTransforms.forModel(getClass(), scaleLevel);

        // Out-of-fuel with an advanced fuel pose and a playable ship: it resets the parts, then
        // applies states, expressions, the fuel pose and the hungry expression in that order. The
        // fuel offset is stored as the dead offset and the other three offsets are cleared.
        if (LegacyExpressions.outOfFuel(entity) && this.fuelPose != null && this.displayedShip != null) {
            this.root.resetPose();
            LegacyModelStates.apply(getClass(), this.legacyParts, this.displayedShip);
            LegacyExpressions.apply(getClass(), this.legacyParts, this.displayedShip);
            this.fuelPose.apply(LegacyPoseContext.from(entity, ageInTicks), limbSwing, limbSwingAmount,
                    ageInTicks, netHeadYaw, headPitch);
            LegacyExpressions.applyHungry(getClass(), this.legacyParts, this.displayedShip);
            this.legacy.syncGlowRotations(this.legacyParts);
            this.deadOffset = this.fuelPose.offset();
            this.sitOffset = null;
            this.mountedOffset = null;
            this.livingOffset = null;
            return;
        }
        // Otherwise use the stored dead pose for this scale if there is one; poseDead has already
        // cleared the other offsets, so only model states are layered on.
        if (LegacyExpressions.outOfFuel(entity) && poseDead(scaleLevel)) {
            LegacyModelStates.apply(getClass(), this.legacyParts, this.displayedShip);
            return;
        }
        this.deadOffset = null;
        // Skip the reset only when the living pose reports preservesCurrent, so it starts from the
        // previous frame's rotations.
        if (this.livingPose == null || !this.livingPose.preservesCurrent()) {
            LegacyExpressions.resetBodyPose(this.root, this.legacyParts);
        }
        LegacyModelStates.apply(getClass(), this.legacyParts, this.displayedShip);
        this.livingOffset = null;
        if (this.livingPose != null) {
            if (this.displayedShip != null) {
                // With a living pose, expressions go on before it; without one they are applied
                // later, after the glow sync.
                LegacyExpressions.apply(getClass(), this.legacyParts, this.displayedShip);
            }
            this.livingPose.apply(LegacyPoseContext.from(entity, ageInTicks), limbSwing,
                    limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            this.livingOffset = this.livingPose.offset();
        } else {
            // The built-in pose adds to the reset rotations; degrees become radians, so a 90
            // degree head yaw adds about 1.571.
            this.head.yRot += netHeadYaw * ((float) Math.PI / 180F);
            this.head.xRot += headPitch * ((float) Math.PI / 180F);
            // Opposite arms and legs swing in counter-phase: limbSwing 0 with limbSwingAmount 0.5
            // gives cos(0) × 1.2 × 0.5 = 0.6. The left arm and right leg get +0.6 and the right
            // arm and left leg get -0.6.
            float stride = Mth.cos(limbSwing * 0.6662F) * 1.2F * limbSwingAmount;
            this.leftArm.xRot += stride;
            this.rightArm.xRot -= stride;
            this.leftLeg.xRot -= stride;
            this.rightLeg.xRot += stride;
            // Cruiser skill phases adjust the arms on top of the walk pose.
            if (entity instanceof CruiserSkillShipEntity cruiser && cruiser.skillPhase() > 0) {
                // Phase 1 raises both arms by a further 1.15 radians on top of the stride. Phase 2
                // swings the arms outward to ±1.35 around z and keeps the stride. Any later phase
                // sets x rotation to -1.55, discarding the stride.
                if (cruiser.skillPhase() == 1) {
                    this.leftArm.xRot -= 1.15F;
                    this.rightArm.xRot -= 1.15F;
                } else if (cruiser.skillPhase() == 2) {
                    this.leftArm.zRot = -1.35F;
                    this.rightArm.zRot = 1.35F;
                } else {
                    this.leftArm.xRot = -1.55F;
                    this.rightArm.xRot = -1.55F;
                }
            }
            // Ranged-attack pose; only playable ships track the attack pose ticks.
            if (entity instanceof PlayableShipEntity playable
                    && PlayableShipCombatPose.showsRangedPose(playable.rangedAttackPoseTicks())) {
                // Elapsed is 49 minus the pose ticks, plus the fractional part of ageInTicks for
                // motion between ticks; 40 pose ticks at ageInTicks 100.25 gives 9 + 0.25 = 9.25.
                float elapsed = 49 - playable.rangedAttackPoseTicks();
                applyRangedPose(elapsed + ageInTicks - Mth.floor(ageInTicks));
            }
        }
        this.mountedOffset = null;
        this.sitOffset = null;
        // The mounted pose applies only without a living pose, when seatedOnHimeMount is true and
        // the legacy data has a mounted pose for this scale.
        if (this.livingPose == null && entity != null && entity.seatedOnHimeMount() && this.legacy != null
                && this.legacy.hasMountedPose(scaleLevel)) {
            this.legacy.applyMountedPose(this.legacyParts, scaleLevel);
            this.mountedOffset = this.legacy.mountedOffset(scaleLevel);
        }

        // Copy rotations after all limb posing so the glow body and head overlays line up with
        // their sources.
        copyRotation(this.body, this.glowBody);
        copyRotation(this.head, this.glowHead);
        if (this.legacy != null) {
            this.legacy.syncGlowRotations(this.legacyParts);
        }
        if (entity instanceof PlayableShipEntity playable) {
            if (this.livingPose == null) {
                LegacyExpressions.apply(getClass(), this.legacyParts, playable);
            }
            if (this.livingPose != null && this.livingPose.damagedFace) {
                // The damaged face takes the tick count and the ship's UUID hash, so ships with
                // different UUIDs get different inputs at the same tick.
                LegacyExpressions.applyDamaged(this.legacyParts, playable.tickCount,
                        playable.getUUID().hashCode());
            }
        }
        // Model-specific sit pose, if any.
        if (this.legacy != null && this.livingPose == null) {
            LegacySitPoses.Scenario sit = LegacySitPoses.select(
                    LegacyModelTransforms.legacyName(getClass()), entity);
            if (sit != null) {
                // The sit pose moves parts after the earlier glow sync, so the glow rotations are
                // synced again.
                this.sitOffset = sit.apply(this.legacyParts);
                this.legacy.syncGlowRotations(this.legacyParts);
            }
        }
    }


    /**
     * Poses from a context without setupAnim. It returns false without a living pose; otherwise it
     * resets every part, applies the visibility table for the context's state, applies the living
     * pose and stores its offset. The transform is left unchanged.
     */
    final boolean poseLiving(LegacyPoseContext context, float walk, float amount,
                             float age, float yaw, float pitch) {
        if (this.livingPose == null) return false;
        this.root.getAllParts().forEach(ModelPart::resetPose);
        LegacyModelStates.apply(ShipModelVisibilityTable.model(
                LegacyModelTransforms.legacyName(getClass())), this.legacyParts, context.state());
        this.livingPose.apply(context, walk, amount, age, yaw, pitch);
        this.livingOffset = this.livingPose.offset();
        if (this.legacy != null) this.legacy.syncGlowRotations(this.legacyParts);
        return true;
    }


    final float[] livingOffset() {
        return this.livingOffset;
    }

    final LegacyLivingPose heldPose() {
        // Held items follow the living pose only while the last posing left a living offset, so
        // the dead, fuel and mounted states return null.
        return this.livingOffset == null ? null : this.livingPose;
    }

    /**
     * True when the living-pose helper drives setupAnim instead of the built-in walk, skill and
     * ranged poses.
     */
    protected final boolean usesLegacyLivingPose() {
        return this.livingPose != null;
    }

    @Override public final boolean renderTakoyaki() {
        // False whenever the last posing did not use the living pose, because livingOffset is set
        // only on that path.
        return this.livingOffset != null && this.livingPose.renderTakoyaki();
    }
    @Override public final float takoyakiY() { return this.livingPose.takoyakiY(); }

    @Override
    public boolean poseDead(int scaleLevel) {
        // Every part is reset before the stored dead pose goes on, not only the body; a false
        // return leaves the model untouched.
        if (this.legacy != null && this.legacy.hasDeadPose(scaleLevel)) {
            this.transform = LegacyModelTransforms.forModel(getClass(), scaleLevel);
            this.root.getAllParts().forEach(ModelPart::resetPose);
            this.legacy.applyDeadPose(this.legacyParts, scaleLevel);
            this.livingOffset = null;
            this.deadOffset = this.legacy.deadOffset(scaleLevel);
            this.mountedOffset = null;
            this.sitOffset = null;
            return true;
        }
        return false;
    }

    /**
     * Works like poseDead for the mounted pose: it refreshes the transform, resets every part,
     * clears the other offsets and stores the mounted offset. It returns false when this scale has
     * no mounted pose.
     */
    boolean poseMounted(int scaleLevel) {
        if (this.legacy != null && this.legacy.hasMountedPose(scaleLevel)) {
            this.transform = LegacyModelTransforms.forModel(getClass(), scaleLevel);
            this.root.getAllParts().forEach(ModelPart::resetPose);
            this.deadOffset = null;
            this.livingOffset = null;
            this.sitOffset = null;
            this.legacy.applyMountedPose(this.legacyParts, scaleLevel);
            this.mountedOffset = this.legacy.mountedOffset(scaleLevel);
            return true;
        }
        return false;
    }

    private static void copyRotation(ModelPart source, ModelPart target) {
        target.xRot = source.xRot;
        target.yRot = source.yRot;
        target.zRot = source.zRot;
    }

    @Override
    public boolean poseHeldItem(PoseStack pose, PlayableShipEntity ship,
                                ItemStack stack, boolean left) {
        return LegacyHeldItems.pose(getClass(), this.legacyParts, pose, ship, stack, left,
                heldPose());
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer,
                               int light, int overlay, int color) {
        poseStack.pushPose();
        if (this.transform != null) {
            this.transform.apply(poseStack);
        } else {
            // Fallback when no transform exists: uniform scaling, then a lift of 1.5 units in
            // scaled space, so a renderScale of 0.5 lifts by 0.75.
            poseStack.scale(this.renderScale, this.renderScale, this.renderScale);
            poseStack.translate(0.0D, 1.5D, 0.0D);
        }
        // Move the model to its feet unless a dead pose supplies its own offset.
        if (this.transform != null && this.deadOffset == null) poseStack.translate(0.0D, this.footing, 0.0D);
        if (this.livingOffset != null) {
            this.livingPose.applyTransform(poseStack);
        }
        // The remaining offsets are added in this order, each in the scaled model space set up
        // above.
        if (this.deadOffset != null) {
            poseStack.translate(this.deadOffset[0], this.deadOffset[1], this.deadOffset[2]);
        }
        if (this.mountedOffset != null) {
            poseStack.translate(this.mountedOffset[0], this.mountedOffset[1], this.mountedOffset[2]);
        }
        if (this.sitOffset != null) {
            poseStack.translate(this.sitOffset[0], this.sitOffset[1], this.sitOffset[2]);
        }
        if (this.legacy != null) {
            this.legacy.render(this.root, poseStack, consumer, light, overlay, color);
        } else {
            this.root.render(poseStack, consumer, light, overlay, color);
        }
        poseStack.popPose();
    }
}
