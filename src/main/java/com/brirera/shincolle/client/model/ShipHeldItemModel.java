package com.brirera.shincolle.client.model;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemStack;

/** A ship model that moves the pose stack to the hand holding an item. */
public interface ShipHeldItemModel {
    /** Returns false, leaving the pose untouched, when the model has no hand placement for it. */
    boolean poseHeldItem(PoseStack pose, PlayableShipEntity ship, ItemStack stack, boolean left);
}
