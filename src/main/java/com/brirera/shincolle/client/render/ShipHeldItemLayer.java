/*
 * Draws the items a playable ship shows in its hands on top of the ship model. Drawing stops early
 * for other ship entities, when held items are hidden, while any ranged, bow or melee attack
 * animation is running, or when the parent model cannot anchor items. Otherwise each hand is
 * handled in turn: the model moves the pose stack to the hand, and the vanilla item renderer draws
 * the stack in the matching third-person context.
 */
package com.brirera.shincolle.client.render;

import com.brirera.shincolle.client.model.ShipHeldItemModel;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Held equipment layer. Item-bearing models provide the arm anchor; items are drawn with the ordinary
 * {@link ItemInHandRenderer}, and hidden while an attack pose is playing.
 */
final class ShipHeldItemLayer<T extends ShipEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * This is the shared vanilla item renderer, taken from the provider context by `ShipRenderer`.
     */
    private final ItemInHandRenderer items;

    ShipHeldItemLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer items) {
        super(parent);
        this.items = items;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity, float swing,
            float speed, float partialTick, float ageInTicks, float yaw, float pitch) {
        // Any of the three attack timers being above zero hides both hands at once, not just the
        // attacking one.
        if (!(entity instanceof PlayableShipEntity princess) || !princess.heldItemsVisible()
                || princess.rangedAttackPoseTicks() > 0 || princess.clientBowAttackFrame() > 0
                || princess.meleeAttackPoseTicks() > 0
                || !(getParentModel() instanceof ShipHeldItemModel pose)) {
            return;
        }
        // The right hand (`false`) is drawn first, then the left.
        for (boolean left : new boolean[]{false, true}) {
            ItemStack stack = princess.displayedHeldItem(left);
            if (stack.isEmpty()) {
                continue;
            }
            // Each hand gets its own push and pop, so the crouch lift and the hand transform never
            // carry over into the other hand.
            poseStack.pushPose();
            if (princess.isCrouching()) {
                // When crouching, the item is raised by 0.2 blocks.
                poseStack.translate(0.0, 0.2, 0.0);
            }
            // If the model declines to pose this item (returns `false`), nothing is drawn, but the
            // pose is still popped below.
            if (pose.poseHeldItem(poseStack, princess, stack, left)) {
                items.renderItem(princess, stack,
                        left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        left, poseStack, buffers, packedLight);
            }
            poseStack.popPose();
        }
    }
}
