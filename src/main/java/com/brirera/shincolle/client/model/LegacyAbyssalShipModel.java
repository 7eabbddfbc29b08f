/*
 * Poses and draws an abyssal ship model from its legacy part data. setupAnim chooses one state: an
 * out-of-fuel pose, a stored dead pose, or a living state. The living state is driven by a
 * living-pose helper, a mount motion, or a default swim bob with an optional sit pose. Each state
 * stores the offsets it needs in fields and clears the others, and renderToBuffer replays those
 * fields as pose-stack translations in a fixed order. setupAnim also refreshes the per-scale
 * transform, so it must run before renderToBuffer for the offsets to match the current entity.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Legacy abyssal ship model. Holds the {@link LegacyModelData} for its class and renders it through
 * the regular {@link ModelPart} tree.
 */
abstract class LegacyAbyssalShipModel<T extends ShipEntity> extends EntityModel<T> implements
        LegacyDeadPoseModel, ShipHeldItemModel {
    private final ModelPart root;
    private PlayableShipEntity displayedShip;
    private final float renderScale;
    /**
     * Starts at scale level 0 and is replaced on every setupAnim and dead pose; a null value makes
     * renderToBuffer fall back to uniform renderScale scaling.
     */
    private LegacyModelTransforms.Transform transform = LegacyModelTransforms.forModel(getClass(), 0);
    private final LegacyModelData legacy = LegacyModelData.forModel(getClass());
    /**
     * Part lists keyed by legacy part name, built from root in the constructor; null whenever the
     * class has no legacy model data.
     */
    private final Map<String, List<ModelPart>> legacyParts;
    private final LegacyFuelPose fuelPose;
    private final LegacyLivingPose livingPose;
    /**
     * At most one of the living and dead offsets is non-null after setupAnim, and renderToBuffer
     * translates by whichever is set.
     */
    private float[] livingOffset;
    private float[] deadOffset;
    private float[] sitOffset;
    private final LegacyMountMotion mountMotion;
    /** Vertical bob/hover offset for one frame. */
    private float motionOffsetY;

    protected LegacyAbyssalShipModel(ModelPart root) {
        this(root, 1.0F, null);
    }

    protected LegacyAbyssalShipModel(ModelPart root, float renderScale) {
        this(root, renderScale, null);
    }

    /**
     * @param mountMotion optional mount/bob motion, used when the model has no living pose.
     */
    protected LegacyAbyssalShipModel(ModelPart root, LegacyMountMotion mountMotion) {
        this(root, 1.0F, mountMotion);
    }

    protected LegacyAbyssalShipModel(ModelPart root, float renderScale, LegacyMountMotion mountMotion) {
        this.root = root;
        this.renderScale = renderScale;
        this.mountMotion = mountMotion;
        this.legacyParts = this.legacy == null ? null : this.legacy.index(root);
        this.fuelPose = LegacyExpressions.advanced(getClass())
                ? new LegacyFuelPose(LegacyModelTransforms.legacyName(getClass()), this.legacyParts)
                : null;
        this.livingPose = LegacyLivingPose.forModel(getClass(), this.legacyParts);
        applyNormalFace();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.displayedShip = entity instanceof PlayableShipEntity ship ? ship : null;
        int scaleLevel = entity == null ? 0 : entity.scaleLevel();
        this.transform = LegacyModelTransforms.forModel(getClass(), scaleLevel);

        // Out-of-fuel branch for models with an advanced fuel pose: it resets the parts, then
        // layers states, expressions, the fuel pose and the hungry expression in that order. The
        // fuel offset is stored as the dead offset and the other offsets are cleared.
        if (LegacyExpressions.outOfFuel(entity) && this.fuelPose != null && this.displayedShip != null) {
            this.root.resetPose();
            LegacyModelStates.apply(getClass(), this.legacyParts, this.displayedShip);
            LegacyExpressions.apply(getClass(), this.legacyParts, this.displayedShip);
            this.fuelPose.apply(LegacyPoseContext.from(entity, ageInTicks), limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            LegacyExpressions.applyHungry(getClass(), this.legacyParts, this.displayedShip);
            this.legacy.syncGlowRotations(this.legacyParts);
            this.deadOffset = this.fuelPose.offset();
            this.livingOffset = null;
            this.sitOffset = null;
            this.motionOffsetY = 0.0F;
            return;
        }

        // Otherwise an out-of-fuel ship uses the stored dead pose when one exists for this scale
        // level; poseDead has already posed the parts and set the offsets, so only model states
        // are layered on top.
        if (LegacyExpressions.outOfFuel(entity) && poseDead(scaleLevel)) {
            LegacyModelStates.apply(getClass(), this.legacyParts, this.displayedShip);
            this.sitOffset = null;
            this.motionOffsetY = 0.0F;
            return;
        }

        // Clear offsets left by an earlier state so a ship leaving the dead or fuel pose does not
        // keep its old translation.
        this.deadOffset = null;
        this.livingOffset = null;
        this.sitOffset = null;
        // A living pose that reports preservesCurrent skips the body reset and starts from the
        // previous frame's part rotations.
        if (this.livingPose == null || !this.livingPose.preservesCurrent()) {
            LegacyExpressions.resetBodyPose(this.root, this.legacyParts);
        }
        LegacyModelStates.apply(getClass(), this.legacyParts, this.displayedShip);
        this.motionOffsetY = 0.0F;
        if (entity instanceof PlayableShipEntity ship) {
            LegacyExpressions.apply(getClass(), this.legacyParts, ship);
        }
        if (this.livingPose != null) {
            this.livingPose.apply(LegacyPoseContext.from(entity, ageInTicks), limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Captured after apply; a non-null value also makes heldPose return the living pose.
            this.livingOffset = this.livingPose.offset();
        } else if (this.mountMotion != null && this.legacyParts != null) {
            // Model-specific mount/bob motion instead of the uniform bob.
            this.motionOffsetY = this.mountMotion.apply(this.legacyParts, new LegacyMountMotion.Input(
                    limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch,
                    entity != null && entity.isInWater(),
                    entity instanceof PlayableShipEntity s && s.isOrderedToWait(),
                    entity != null && entity.isSprinting(),
                    entity != null && entity.getPassengers().stream().anyMatch(Player.class::isInstance)));
        } else {
            // No living pose or mount motion: default swim bob.
            this.root.y = Mth.sin(ageInTicks * 0.1F) * 0.35F;
            // Sway scales with walking: limbSwing 0 and limbSwingAmount 1 give cos(0) × 0.06 =
            // 0.06 radians, and a still ship with amount 0 gets none.
            this.root.zRot = Mth.cos(limbSwing * 0.45F) * 0.06F * limbSwingAmount;
            // Model-specific sit pose, if any.
            if (this.legacy != null) {
                // Select a sit scenario by the model's legacy name and the entity; its offset is
                // kept for renderToBuffer only when one matches.
                LegacySitPoses.Scenario sit = LegacySitPoses.select(
                        LegacyModelTransforms.legacyName(getClass()), entity);
                if (sit != null) {
                    this.sitOffset = sit.apply(this.legacyParts);
                }
            }
        }
        if (this.legacy != null) {
            this.legacy.syncGlowRotations(this.legacyParts);
        }
    }

    /**
     * Show the base face and mouth and hide the alternate faces, mouths and flush parts;
     * setVisible ignores names this model lacks.
     */
    private void applyNormalFace() {
        if (this.legacyParts == null) {
            return;
        }
        setVisible("Face0", true);
        setVisible("Mouth0", true);
        for (String name : List.of("Face1", "Face2", "Face3", "Face4", "Mouth1", "Mouth2", "Flush0", "Flush1")) {
            setVisible(name, false);
        }
        // Every blink frame is a separate cube; only the eyes-open frame stays visible.
        for (int i = 0; i < 3; i++) {
            for (String prefix : List.of("Face0", "FaceL0", "FaceR0")) {
                // Builds names such as Face00, FaceL01 and FaceR02; only the three ending in 0
                // stay visible.
                setVisible(prefix + i, i == 0);
            }
        }
    }

    private void setVisible(String name, boolean visible) {
        List<ModelPart> parts = this.legacyParts.get(name);
        if (parts != null) {
            parts.forEach(part -> part.visible = visible);
        }
    }

    @Override
    public boolean poseDead(int scaleLevel) {
        // Returns false without touching the model when there is no legacy data or no dead pose
        // for this scale, so setupAnim continues to the living path.
        if (this.legacy != null && this.legacy.hasDeadPose(scaleLevel)) {
            this.transform = LegacyModelTransforms.forModel(getClass(), scaleLevel);
            LegacyExpressions.resetBodyPose(this.root, this.legacyParts);
            this.legacy.applyDeadPose(this.legacyParts, scaleLevel);
            this.deadOffset = this.legacy.deadOffset(scaleLevel);
            this.livingOffset = null;
            return true;
        }
        return false;
    }

    /**
     * Poses from a context outside setupAnim. It returns false without a living pose; otherwise it
     * resets every part, applies the visibility table found by legacy name for the context's
     * state, then applies the living pose and stores its offset. The transform is not refreshed
     * here.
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
        // Held items follow the living pose only when the last posing used it; in the fuel or dead
        // pose this is null.
        return this.livingOffset == null ? null : this.livingPose;
    }

    @Override
    public boolean poseHeldItem(PoseStack pose, PlayableShipEntity ship,
                                ItemStack stack, boolean left) {
        return LegacyHeldItems.pose(getClass(), this.legacyParts, pose, ship, stack, left,
                heldPose());
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        poseStack.pushPose();
        // The per-scale transform takes precedence; renderScale applies only when the model has no
        // transform.
        if (this.transform != null) {
            this.transform.apply(poseStack);
        } else {
            poseStack.scale(this.renderScale, this.renderScale, this.renderScale);
        }
        // The offsets are added in this order after the scaling above, so each is in scaled model
        // units.
        if (this.deadOffset != null) {
            poseStack.translate(this.deadOffset[0], this.deadOffset[1], this.deadOffset[2]);
        }
        if (this.livingOffset != null) {
            this.livingPose.applyTransform(poseStack);
        }
        if (this.motionOffsetY != 0.0F) {
            poseStack.translate(0.0F, this.motionOffsetY, 0.0F);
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
